/*
 * Draws one cell of a sprite sheet, scaled to fit and centered, then schedules another draw 480 ms
 * later. Each draw picks a sheet row: a nonzero live row, else a work/study row offset by mood,
 * else a random daily row for the mood, held for a while. Changing rows restarts the frame
 * counter.
 */
package top.landatia.lilianan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.io.InputStream;
import java.util.Random;

final class PetView extends View {
    /**
     * Row choices per mood, so the mood must index one of these four entries.
     */
    private static final int[][] DAILY_ROWS = new int[][]{
            {1, 2, 3, 4},
            {0, 7, 8},
            {5, 6},
            {12}
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Frame count for each sheet row, indexed by row.
     */
    private final int[] frames = new int[]{6, 8, 8, 4, 5, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    private final Random random = new Random();
    private Bitmap sprites;
    private int frame;
    private int lastLive;
    /**
     * -1 means no row shown yet, so the first daily draw always chooses afresh.
     */
    private int lastRow = -1;
    private int lastMood = -1;
    private long nextActionAt;

    PetView(Context context) {
        super(context);
        try (InputStream input = context.getAssets().open("spritesheet.png")) {
            sprites = BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setLiveRow(int liveRow) {
        lastLive = liveRow;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sprites == null) return;
        PetStore store = new PetStore(getContext());
        int mood = store.mood(), row;
        if (lastLive != 0) row = lastLive;
        else if (store.workStudy()) row = 13 + mood;
        else {
            long now = System.currentTimeMillis();
            int[] options = DAILY_ROWS[mood];
            // Keep the current action only while the mood is unchanged, its hold time is unexpired
            // and the row is still one of this mood's options.
            boolean keepPlan = lastRow >= 0 && lastMood == mood && now < nextActionAt && contains(options, lastRow);
            if (keepPlan) row = lastRow;
            else {
                row = options[random.nextInt(options.length)];
                // hold the chosen action for 8 to 16 seconds
                nextActionAt = now + (8 + random.nextInt(9)) * 1000L;
            }
        }
        lastMood = mood;
        if (row != lastRow) {
            frame = 0;
            lastRow = row;
        }
        int col = frame % frames[row];
        // Cells are 192 by 208 pixels; for example, row 2, column 3 spans x 576 to 768 and y 416
        // to 624.
        Rect source = new Rect(col * 192, row * 208, (col + 1) * 192, (row + 1) * 208);
        // For example, a 384 by 832 view gives scale min(2, 4) = 2, so a 384 by 416 image is drawn
        // at y 208 to 624.
        float scale = Math.min(getWidth() / 192.0F, getHeight() / 208.0F);
        int width = Math.round(192.0F * scale), height = Math.round(208.0F * scale);
        Rect destination = new Rect((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        canvas.drawBitmap(sprites, source, destination, paint);
        frame = (frame + 1) % frames[row];
        postInvalidateDelayed(480);
    }

    private boolean contains(int[] values, int value) {
        for (int item : values) {
            if (item == value) return true;
        }
        return false;
    }
}
