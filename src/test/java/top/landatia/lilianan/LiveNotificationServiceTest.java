/*
 * Robolectric tests of LiveNotificationService. They cover how notifiedLive reads notification
 * text, when Xhs counts as playing, what a newly connected listener does to the pet, and when its
 * pulse syncs to the cloud. Listeners are bound with Robolectric.setupService and unbound after
 * each test.
 */
package top.landatia.lilianan;

import static org.junit.Assert.*;
import static top.landatia.lilianan.LiveNotificationService.notifiedLive;
import static top.landatia.lilianan.TestSupport.*;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class LiveNotificationServiceTest {
    private final SharedPreferences prefs = app().getSharedPreferences("pet_state", Context.MODE_PRIVATE);

    @After public void tearDown() { unbindListener(); }

    /** Binds a new listener, lets its first pulse run, and unbinds it after any sync it started had time to finish. */
    private static void pulse() throws InterruptedException {
        LiveNotificationService listener = Robolectric.setupService(LiveNotificationService.class);
        listener.onListenerConnected(); Thread.sleep(5); idle(); Thread.sleep(500); listener.onListenerDisconnected();
    }

    @Test public void boundListenerReadsOnlyXhsNotificationsAndTicksWhileWatching() throws Exception {
        // With the phone uid bound and playXhs called, connecting the listener should move the pet
        // into the phone live state and start a watching carry.
        new PetStore(app()).setLive(PetStore.PHONE_UID, ""); playXhs();
        LiveNotificationService listener = Robolectric.setupService(LiveNotificationService.class);
        ((ShadowNotificationListenerService) Shadow.extract(listener)).addActiveNotification("com.other", 2, new Notification.Builder(app(), "x").setContentText("开播 27491214889").build());
        listener.onListenerConnected(); Thread.sleep(5); idle();
        assertTrue(LiveNotificationService.isConnected()); assertEquals(0, notifiedLive(app()));
        assertEquals("直播 · 手机游戏", new PetStore(app()).state()); assertTrue(new PetStore(app()).snapshot().optDouble("watchingRemainder") > 0);
        notice("李李开播了 27491214889"); assertEquals(10, notifiedLive(app()));
    }

    /**
     * The cases, traced in order: the nickname without a live keyword gives 0, and with the
     * keyword it gives 10. A keyword with both numbers still gives 10, because the phone side is
     * checked first. The keyword with only the second number gives 11, and an unknown name gives
     * 0.
     */
    @Test public void notifiedLiveNeedsAKeywordAndMatchesPhoneFirst() {
        prefs.edit().putString("phone_nick", "李李").putString("pc_nick", "").commit();
        notice("李李 27491214889"); assertEquals(0, notifiedLive(app()));
        notice("李李直播中"); assertEquals(10, notifiedLive(app()));
        notice("直播 94336658711 27491214889"); assertEquals(10, notifiedLive(app()));
        notice("开播 94336658711"); assertEquals(11, notifiedLive(app()));
        notice("安安开播了"); assertEquals(0, notifiedLive(app()));
    }

    @Test public void xhsPlaysOnlyWithListenerAccess() {
        assertFalse(LiveNotificationService.isXhsPlaying(app()));
        playXhs(); assertTrue(LiveNotificationService.isXhsPlaying(app()));
        // Clearing the enabled listeners removes access, and isXhsPlaying then reports false even
        // though Xhs was playing.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", ""); assertFalse(LiveNotificationService.isXhsPlaying(app()));
    }

    @Test public void pulseAutoSyncsOnlyWhenOnWithASessionFiveMinutesApart() throws Exception {
        startCloud(); PetStore store = new PetStore(app());
        // Auto sync is on but there is no session, so no sync happens.
        store.setAutoSync(true); pulse(); assertEquals(0, store.lastSyncMs());
        new CloudClient(app()).signIn("pulse" + System.nanoTime() + "@example.com", "pw");
        // There is a session but auto sync is off, so there is still no sync.
        store.setAutoSync(false); pulse(); assertEquals(0, store.lastSyncMs());
        // The last sync is put 200 seconds back, under the five-minute gap, so this pulse does not
        // sync.
        long recent = System.currentTimeMillis() - 200_000; prefs.edit().putLong("last_sync_ms", recent).commit();
        store.setAutoSync(true); pulse(); assertEquals(recent, store.lastSyncMs());
        // Moving it to 400 seconds back passes five minutes, so the pulse syncs and lastSyncMs
        // moves forward.
        prefs.edit().putLong("last_sync_ms", recent - 200_000).commit(); pulse(); assertTrue(store.lastSyncMs() > recent);
    }
}
