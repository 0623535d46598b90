package top.landatia.lilianan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests: the launcher start, finding views by their text, the cloud stand-in, the drawn sprite row. */
final class TestSupport {
    private TestSupport() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first view, depth first, whose text or hint starts with the given text. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, String text) {
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(text) || String.valueOf(((TextView) view).getHint()).startsWith(text))) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }
    static <T extends View> T find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }
    static void click(Activity activity, String text) { find(activity, text).performClick(); idle(); }
    static void type(Activity activity, String hint, String value) { ((EditText) find(activity, hint)).setText(value); }
    static String status(Activity activity) { return ((TextView) find(activity, "活跃值")).getText().toString(); }

    /** Clicks, then waits for the toast that the screen's background cloud call shows. */
    static String clickAndWaitForToast(Activity activity, String text) throws InterruptedException {
        ShadowToast.reset(); click(activity, text);
        for (int i = 0; i < 200; i++) { idle(); if (ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast(); Thread.sleep(50); }
        fail("no message after " + text); return null;
    }

    /** Gives the app notification access and a playing XHS media session. */
    static void playXhs() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", app().getPackageName() + "/" + LiveNotificationService.class.getName());
        MediaController controller = new MediaController(app(), new MediaSession(app(), "xhs").getSessionToken());
        ShadowMediaController media = Shadow.extract(controller); media.setPackageName(LiveNotificationService.XHS);
        media.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        ((ShadowMediaSessionManager) Shadow.extract(app().getSystemService(MediaSessionManager.class))).addController(controller);
    }

    /** Posts one XHS notification with this text to the listener, as the system does. */
    static void notice(String text) {
        LiveNotificationService listener = Robolectric.setupService(LiveNotificationService.class); ShadowNotificationListenerService.reset();
        ((ShadowNotificationListenerService) Shadow.extract(listener)).addActiveNotification(LiveNotificationService.XHS, 1, new Notification.Builder(app(), "xhs").setContentTitle("小红书").setContentText(text).build());
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
    }

    /** The listener keeps its notice text and connection in statics: unbinding clears them for the next test. */
    static void unbindListener() { Robolectric.setupService(LiveNotificationService.class).onListenerDisconnected(); }

    /** Starts stubs/CloudServer.java on the port that cloud_url names, unless it already answers. */
    static void startCloud() throws Exception {
        int port = new java.net.URL(app().getString(R.string.cloud_url)).getPort();
        if (answers(port)) return;
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudServer.java", String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/cloud-stand-in.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !answers(port); i++) Thread.sleep(100);
    }
    private static boolean answers(int port) { try (Socket socket = new Socket("localhost", port)) { return true; } catch (Exception e) { return false; } }

    /** Draws one frame of the view at one cell's size and tells which sprite row's colour is at its centre (-1 for none). */
    static int drawnRow(PetView view, Bitmap frame) throws Exception {
        view.layout(0, 0, 192, 208); frame.eraseColor(0); view.onDraw(new Canvas(frame));
        try (InputStream input = app().getAssets().open("spritesheet.png")) { Bitmap sheet = BitmapFactory.decodeStream(input);
            for (int row = 0; row < 17; row++) if (sheet.getPixel(96, row * 208 + 104) == frame.getPixel(96, 104)) return row; }
        return -1;
    }
}
