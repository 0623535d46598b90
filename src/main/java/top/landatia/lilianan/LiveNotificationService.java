/*
 * Tracks notifications from the XHS package and whether that app has a playing media session, and
 * drives the pet's timekeeping while the listener is connected. Posting and removal events rebuild
 * one shared notice string that notifiedLive later searches. A main-thread pulse every 15 seconds
 * advances PetStore with whether a bound live session is being watched. In auto mode the pulse
 * also starts a cloud sync on a single background thread at most once per five minutes. The static
 * members let the overlay service read the same state without binding.
 */
package top.landatia.lilianan;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LiveNotificationService extends NotificationListenerService {
    static final String XHS = "com.xingin.xhs";
    /**
     * Static so isConnected and the overlay can read it; the pulse stops rescheduling itself once
     * this turns false.
     */
    private static volatile boolean connected;
    /**
     * Replaced whole by refreshNotices and cleared on disconnect, so notifiedLive never matches
     * text left over from a dead listener.
     */
    private static volatile String noticeText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Touched only on the main thread; it throttles attempts even when a sync fails, because
     * lastSyncMs moves only after success.
     */
    private long lastSyncAttempt;
    /**
     * Set before the task is queued and cleared in its finally block, so the pulse cannot queue a
     * second sync while one is pending.
     */
    private volatile boolean syncRunning;

    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            PetStore store = new PetStore(LiveNotificationService.this);
            // Counts as watching only while a bound session is under 12 hours old and an XHS media
            // session reports playing.
            boolean watchingLive = store.liveSessionValid(now) && isXhsPlaying(LiveNotificationService.this);
            store.advance(watchingLive, now);
            // Both five-minute gates are needed: if a sync at time t fails, lastSyncMs stays old,
            // but lastSyncAttempt still holds the next try until t + 300000.
            if (store.autoSync() && now - store.lastSyncMs() >= 300000 && now - lastSyncAttempt >= 300000 && !syncRunning) {
                lastSyncAttempt = now; syncInBackground();
            }
            // Rescheduling stops once disconnected; onListenerDisconnected also removes any
            // pending pulse.
            if (connected) handler.postDelayed(this, 15000);
        }
    };

    /**
     * finally clears syncRunning whether the sync ran, found no session or threw.
     */
    private void syncInBackground() { syncRunning = true; network.execute(() -> { try { sync(this); } catch (Exception ignored) {} finally { syncRunning = false; } }); }

    /**
     * The newer side wins by updatedAtUtcTicks. A strictly newer remote copy is imported;
     * otherwise local data is uploaded, which also happens when download returns null. With no
     * session it returns false; then, and on any exception, markSynced is skipped. The main
     * screen's sync calls it too.
     */
    static boolean sync(Context context) throws Exception { CloudClient cloud = new CloudClient(context); if (!cloud.hasSession()) return false; PetStore store = new PetStore(context); JSONObject remote = cloud.download(); if (remote != null && remote.optLong("updatedAtUtcTicks") > store.snapshot().optLong("updatedAtUtcTicks")) store.importCloud(remote); else cloud.upload(store.cloudData()); store.markSynced(); return true; }

    @Override public void onListenerConnected() {
        connected = true; refreshNotices();
        // Settles the gap since the last update as away time before the pulse resumes; removing
        // callbacks first keeps a reconnect from running two pulse chains.
        new PetStore(this).advance(false, System.currentTimeMillis()); handler.removeCallbacks(pulse); handler.post(pulse);
    }

    @Override public void onListenerDisconnected() {
        connected = false; noticeText = ""; handler.removeCallbacks(pulse);
        // Books the time since the last pulse as away, so later watching is not credited for it.
        new PetStore(this).advance(false, System.currentTimeMillis());
    }

    /**
     * shutdown lets an already queued sync finish but accepts no new ones.
     */
    @Override public void onDestroy() { handler.removeCallbacks(pulse); network.shutdown(); super.onDestroy(); }

    @Override public void onNotificationPosted(StatusBarNotification sbn) { if (XHS.equals(sbn.getPackageName())) refreshNotices(); }

    @Override public void onNotificationRemoved(StatusBarNotification sbn) { if (XHS.equals(sbn.getPackageName())) refreshNotices(); }

    private void refreshNotices() {
        StringBuilder text = new StringBuilder();
        // If listing throws, whatever text was gathered so far is still stored below.
        try { for (StatusBarNotification sbn : getActiveNotifications()) if (XHS.equals(sbn.getPackageName())) {
            Bundle extras = sbn.getNotification().extras;
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE), body = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (title != null) text.append(title).append(' ');
            if (body != null) text.append(body).append(' ');
        }} catch (Exception ignored) {}
        noticeText = text.toString();
    }

    static boolean hasPermission(Context context) {
        // The setting lists enabled listeners as package/class component names, so checking for
        // the package followed by a slash matches any listener of this app.
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return enabled != null && enabled.contains(context.getPackageName() + "/");
    }

    static boolean isConnected() { return connected; }

    static boolean isXhsPlaying(Context context) {
        if (!hasPermission(context)) return false;
        try { MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            // getActiveSessions needs notification listener access for the named component;
            // without it a SecurityException ends the search with false.
            for (MediaController controller : manager.getActiveSessions(new ComponentName(context, LiveNotificationService.class))) {
                if (!XHS.equals(controller.getPackageName())) continue;
                PlaybackState state = controller.getPlaybackState();
                if (state != null && state.getState() == PlaybackState.STATE_PLAYING) return true;
            }
        } catch (SecurityException ignored) {}
        return false;
    }

    // Live row from notification text: 10 for the phone stream, 11 for the PC stream, 0 for none.
    static int notifiedLive(Context context) {
        // Without either live keyword it returns 0 early, before reading preferences.
        String notices = noticeText; if (!notices.contains("直播") && !notices.contains("开播")) return 0;
        SharedPreferences prefs = context.getSharedPreferences("pet_state", Context.MODE_PRIVATE);
        String phone = prefs.getString("phone_nick", "");
        String pc = prefs.getString("pc_nick", "");
        // The phone stream is checked first, so text matching both streams gives 10; empty
        // nicknames are skipped because every string contains the empty string.
        if (notices.contains(PetStore.PHONE_UID) || (!phone.isEmpty() && notices.contains(phone))) return 10;
        if (notices.contains(PetStore.PC_UID) || (!pc.isEmpty() && notices.contains(pc))) return 11;
        return 0;
    }
}
