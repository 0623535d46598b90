/*
 * Runs a foreground service that shows a PetView in a floating overlay window. The window can be
 * dragged, and tapping it opens the app or the bound live URL. A main-thread refresh every 15
 * seconds picks the pet's live row from LiveNotificationService and PetStore and applies the
 * stored opacity. Starting the service with ACTION_STOP ends it, and so does missing overlay
 * permission. Otherwise the window is created only on the first start command, and onDestroy
 * removes it and stops the refresh.
 */
package top.landatia.lilianan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class PetOverlayService extends Service {
    static final String ACTION_STOP = "top.landatia.lilianan.STOP_OVERLAY";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager manager;
    private PetView pet;
    private WindowManager.LayoutParams parameters;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Low importance keeps the ongoing notification from making sound.
        notifications.createNotificationChannel(new NotificationChannel("pet_overlay", "李李与安安桌宠", NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // An explicit mutability flag is required for PendingIntents on Android 12 and later.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "pet_overlay")
                .setSmallIcon(android.R.drawable.ic_menu_myplaces)
                .setContentTitle("李李与安安正在陪伴")
                .setContentText("点开查看活跃值与直播状态")
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
        // From API 34 a foreground service must declare its type when starting.
        if (Build.VERSION.SDK_INT >= 34) startForeground(27, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(27, notification);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action is checked before the permission test, and START_NOT_STICKY keeps the
        // system from restarting a service that chose to stop.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }
        // Guards against adding a second window when the service receives repeated start commands.
        if (pet == null) showPet();
        return START_STICKY;
    }

    private void showPet() {
        manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        pet = new PetView(this);
        // Size is 148 by 160 dp in pixels; at density 2.0 the window is 296 by 320.
        int height = (int) (160 * getResources().getDisplayMetrics().density);
        int width = (int) (148 * getResources().getDisplayMetrics().density);
        // Not focusable, so keys and back presses still reach the app underneath; no-limits lets
        // the pet be dragged past the screen edges.
        parameters = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        parameters.gravity = Gravity.TOP | Gravity.LEFT;
        // With top-left gravity, x and y are measured from the top-left corner, so the pet starts
        // 30 px from the right edge at half the screen height.
        parameters.x = getResources().getDisplayMetrics().widthPixels - width - 30;
        parameters.y = getResources().getDisplayMetrics().heightPixels / 2;
        pet.setOnTouchListener(new View.OnTouchListener() {
            // These fields persist across the events of one gesture, and lastTap persists across
            // gestures to detect double taps.
            private int originalX; private int originalY; private float downX; private float downY; private boolean moved; private long lastTap;
            // Drag moves the pet; a single tap opens the app after a short delay, a double tap opens the bound live stream.
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Records raw screen coordinates and the window position at touch down;
                    // returning true is what makes move and up events arrive.
                    downX = event.getRawX(); downY = event.getRawY(); originalX = parameters.x; originalY = parameters.y; moved = false; return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int dx = (int) (event.getRawX() - downX), dy = (int) (event.getRawY() - downY);
                    // Once the summed distance passes 12 px, moved stays true for the gesture, so
                    // dx 8 and dy 5 (13) marks a drag and the release is not a tap.
                    moved |= Math.abs(dx) + Math.abs(dy) > 12; parameters.x = originalX + dx; parameters.y = originalY + dy;
                    try { manager.updateViewLayout(pet, parameters); } catch (Exception ignored) {} return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && !moved) {
                    long now = System.currentTimeMillis();
                    // A second tap within 350 ms is a double tap; resetting lastTap to 0 makes a
                    // third tap start fresh and cancels the pending single-tap action.
                    if (now - lastTap <= 350) {
                        lastTap = 0;
                        PetStore store = new PetStore(PetOverlayService.this);
                        // The live URL opens only while the binding is under 12 hours old and the
                        // URL is non-empty; otherwise the main screen opens.
                        Intent open = (store.liveSessionValid(now) && !store.liveUrl().isEmpty())
                                ? new Intent(Intent.ACTION_VIEW, Uri.parse(store.liveUrl()))
                                : new Intent(PetOverlayService.this, MainActivity.class);
                        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try { startActivity(open); } catch (Exception ignored) {}
                    } else {
                        lastTap = now;
                        // Each delayed action captures its own tap time and runs only if no later
                        // tap has changed lastTap, which is how a double tap suppresses it.
                        handler.postDelayed(() -> {
                            if (lastTap != now) return;
                            Intent open = new Intent(PetOverlayService.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(open);
                        }, 360);
                    }
                }
                return true;
            }
        });
        manager.addView(pet, parameters);
        handler.post(refresh);
    }

    private final Runnable refresh = new Runnable() { @Override public void run() {
        if (pet != null) {
            PetStore store = new PetStore(PetOverlayService.this);
            int liveRow = LiveNotificationService.notifiedLive(PetOverlayService.this);
            // Notification text wins first (10 or 11); the cat-play row 9 applies only when no
            // notification matched.
            if (liveRow == 0 && store.catPlayActive(System.currentTimeMillis())) liveRow = 9;
            // A valid binding with XHS playing overrides both; for example, a notice naming the
            // phone stream still gives 11 when the bound uid is the PC one.
            if (store.liveSessionValid(System.currentTimeMillis()) && LiveNotificationService.isXhsPlaying(PetOverlayService.this)) liveRow = PetStore.PHONE_UID.equals(store.liveUid()) ? 10 : 11;
            // Opacity is kept between 20 and 100 by setOpacity, so 90 becomes alpha 0.9.
            pet.setLiveRow(liveRow); pet.setAlpha(store.opacity() / 100f);
            // Rescheduling continues only while pet exists; onDestroy removes callbacks and clears
            // pet.
            handler.postDelayed(this, 15000);
        }
    }};

    @Override public void onDestroy() { handler.removeCallbacks(refresh); if (pet != null) { try { manager.removeView(pet); } catch (Exception ignored) {} pet = null; } super.onDestroy(); }

    @Override public IBinder onBind(Intent intent) { return null; }
}
