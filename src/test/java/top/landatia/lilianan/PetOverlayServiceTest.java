/*
 * Robolectric tests of PetOverlayService and its PetView window. They check that the service stops
 * without the overlay permission, runs in the foreground with one window until stopped, moves on
 * drag, tells one tap from two, and picks the drawn row and opacity from the pet's state. Windows
 * are read from the shadow window manager, and time is moved on the main looper.
 */
package top.landatia.lilianan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.landatia.lilianan.TestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetOverlayServiceTest {
    private static List<View> windows() { return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews(); }
    /**
     * Grants the overlay permission first, since without it the service stops with no window.
     */
    private static ServiceController<PetOverlayService> start() { ShadowSettings.setCanDrawOverlays(true); return Robolectric.buildService(PetOverlayService.class).create().startCommand(0, 1); }
    private static void touch(View pet, int action, float x, float y) { pet.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)); }
    /**
     * A tap is a down and an up at the same point, with no move between them.
     */
    private static void tap(View pet) { touch(pet, MotionEvent.ACTION_DOWN, 50, 50); touch(pet, MotionEvent.ACTION_UP, 50, 50); }
    /**
     * Advances the main looper's clock so that delayed work comes due and runs.
     */
    private static void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @After public void tearDown() { unbindListener(); }

    @Test public void withoutOverlayPermissionItStopsWithNoWindow() {
        PetOverlayService service = Robolectric.buildService(PetOverlayService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf()); assertTrue(windows().isEmpty());
    }

    @Test public void runsInTheForegroundWithOneWindowUntilStopped() {
        // A second start command must not add a second window.
        ServiceController<PetOverlayService> controller = start().startCommand(0, 2);
        assertEquals(27, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("李李与安安正在陪伴", shadowOf(controller.get()).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals(1, windows().size());
        // ACTION_STOP makes the service stop itself; the window goes only when the service is
        // destroyed.
        controller.withIntent(new Intent(PetOverlayService.ACTION_STOP)).startCommand(0, 3); assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy(); assertTrue(windows().isEmpty());
    }

    @Test public void dragMovesThePetAndATapOpensTheMainScreen() {
        start(); View pet = windows().get(0); WindowManager.LayoutParams parameters = (WindowManager.LayoutParams) pet.getLayoutParams(); int x = parameters.x, y = parameters.y;
        touch(pet, MotionEvent.ACTION_DOWN, 50, 50); touch(pet, MotionEvent.ACTION_MOVE, 110, 80); touch(pet, MotionEvent.ACTION_UP, 110, 80);
        // The window moves by the finger's offset: going from (50,50) to (110,80) adds 60 to x and
        // 30 to y.
        assertEquals(x + 60, ((WindowManager.LayoutParams) pet.getLayoutParams()).x); assertEquals(y + 30, ((WindowManager.LayoutParams) pet.getLayoutParams()).y);
        // A drag is not a tap, so nothing opens even after the wait.
        idleFor(400); assertNull(shadowOf(app()).getNextStartedActivity());
        // A single tap opens the main screen only after 400 ms, once no second tap has come.
        tap(pet); assertNull(shadowOf(app()).getNextStartedActivity());
        idleFor(400); assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void doubleTapOpensTheBoundStreamWhileTheBindingHolds() throws Exception {
        new PetStore(app()).setLive(PetStore.PHONE_UID, "https://live.example/phone"); start(); View pet = windows().get(0);
        tap(pet); tap(pet);
        Intent open = shadowOf(app()).getNextStartedActivity();
        // Two quick taps open the bound link at once with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, open.getAction()); assertEquals("https://live.example/phone", open.getDataString());
        // The double tap also cancels the pending single-tap launch.
        idleFor(400); assertNull(shadowOf(app()).getNextStartedActivity());
        // Setting the bind time to 1 expires the binding, so a double tap then falls back to the
        // main screen.
        app().getSharedPreferences("pet_state", Context.MODE_PRIVATE).edit().putLong("live_bound_at", 1).commit(); Thread.sleep(400);
        tap(pet); tap(pet); assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void refreshPicksTheLiveRowAndOpacity() throws Exception {
        PetStore store = new PetStore(app()); store.setOpacity(40); start(); PetView pet = (PetView) windows().get(0); Bitmap frame = Bitmap.createBitmap(192, 208, Bitmap.Config.ARGB_8888);
        // Opacity 40 gives alpha 0.4, and the starting pet draws a row below 9.
        assertEquals(0.4f, pet.getAlpha(), 0.001); assertTrue(drawnRow(pet, frame) < 9);
        // Each state change shows after 15 seconds of looper time: cat play draws row 9, a live
        // notice row 11, and a phone binding with Xhs playing row 10.
        store.playWithCat(); idleFor(15000); assertEquals(9, drawnRow(pet, frame));
        notice("李李正在直播 94336658711"); idleFor(15000); assertEquals(11, drawnRow(pet, frame));
        store.setLive(PetStore.PHONE_UID, ""); playXhs(); idleFor(15000); assertEquals(10, drawnRow(pet, frame));
    }
}
