/*
 * Checks which sprite row PetView draws: a set live row wins, then work-study mode, then rows
 * chosen from the store's activity value, and a repeated draw shows a new frame. drawnRow finds
 * the row by matching the frame's centre colour against the sprite sheet.
 */
package top.landatia.lilianan;

import static org.junit.Assert.*;
import static top.landatia.lilianan.TestSupport.*;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetViewTest {
    @Test public void drawsTheLiveRowElseWorkStudyElseTheMoodsRowsAndAdvancesFrames() throws Exception {
        PetView view = new PetView(app()); PetStore store = new PetStore(app()); Bitmap frame = Bitmap.createBitmap(192, 208, Bitmap.Config.ARGB_8888);
        view.setLiveRow(10); assertEquals(10, drawnRow(view, frame));
        // The second draw of row 10 must differ from this copy, proving the frame advanced.
        Bitmap first = frame.copy(Bitmap.Config.ARGB_8888, false); assertEquals(10, drawnRow(view, frame)); assertFalse(first.sameAs(frame));
        // Live row 0 means none, so the store decides.
        view.setLiveRow(0); store.importCloud(new JSONObject("{activityValue:60}")); store.setWorkStudy(true);
        assertEquals(13 + 2, drawnRow(view, frame));
        // Activity 60 may draw either row.
        store.setWorkStudy(false); int row = drawnRow(view, frame); assertTrue("row " + row, row == 5 || row == 6);
        store.importCloud(new JSONObject("{activityValue:30}")); assertEquals(12, drawnRow(view, frame));
    }
}
