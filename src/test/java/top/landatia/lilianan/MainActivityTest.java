/*
 * Robolectric tests that launch MainActivity and drive it by label. They check the default status
 * text, the overlay switch with and without the overlay permission, the notification access
 * button, work-study and cat play, stream binding and nicknames, the companion timer, the theme
 * colour and the opacity bar. Each check reads the result back from a new PetStore, from pet_state
 * or from the status text.
 */
package top.landatia.lilianan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.landatia.lilianan.TestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launcherOpensTheMainScreen() {
        String status = status(launch());
        // These are the defaults on fresh data: activity 100, the timer at zero, nothing bound, no
        // access and no account.
        for (String part : new String[]{"活跃值：100", "心情：活跃", "当前状态：平静", "相伴天数：1 天", "和李李安安相伴：0 天 0 小时 0 分", "直播绑定：未绑定", "通知使用权：未开启，监听未连接", "账号：未登录", "上次同步：从未同步"})
            assertTrue(part + " in " + status, status.contains(part));
    }

    @Test public void overlaySwitchAsksForPermissionThenStartsAndStopsThePet() {
        MainActivity activity = launch(); Switch overlay = find(activity, "悬浮桌宠");
        // Without the overlay permission, the click opens the permission page and both the switch
        // and the stored setting stay off.
        click(activity, "悬浮桌宠");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).getNextStartedActivity().getAction());
        assertFalse(overlay.isChecked()); assertFalse(new PetStore(app()).overlayEnabled());
        // With the permission granted, the same click saves the setting and starts the overlay
        // service.
        ShadowSettings.setCanDrawOverlays(true); click(activity, "悬浮桌宠");
        assertTrue(overlay.isChecked()); assertTrue(new PetStore(app()).overlayEnabled());
        assertEquals(PetOverlayService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // A new launch with the setting on starts the service again from onCreate.
        launch(); assertEquals(PetOverlayService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Clicking the first activity's switch again turns the pet off by sending ACTION_STOP.
        click(activity, "悬浮桌宠");
        assertFalse(new PetStore(app()).overlayEnabled()); assertEquals(PetOverlayService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test public void notificationAccessButtonShowsUntilGranted() {
        MainActivity activity = launch(); click(activity, "开启通知使用权");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // Writing this package's listener into enabled_notification_listeners grants access, and
        // the next launch hides the button.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", app().getPackageName() + "/" + LiveNotificationService.class.getName());
        activity = launch();
        assertEquals(View.GONE, find(activity, "开启通知使用权").getVisibility()); assertTrue(status(activity).contains("通知使用权：已开启"));
    }

    @Test public void workStudyAndCatPlayChangeTheState() {
        MainActivity activity = launch();
        click(activity, "工作学习模式"); assertTrue(new PetStore(app()).workStudy()); assertTrue(status(activity).contains("当前状态：工作学习 · 活跃"));
        // 299 seconds after the click is still inside the five-minute cat play, so catPlayActive
        // must hold.
        click(activity, "和安安玩耍"); assertTrue(new PetStore(app()).catPlayActive(System.currentTimeMillis() + 299_000));
        // Cat play outranks work-study in the status line.
        assertTrue(status(activity).contains("当前状态：直播 · 和安安玩耍"));
        click(activity, "工作学习模式"); assertFalse(new PetStore(app()).workStudy());
    }

    @Test public void bindsAndUnbindsStreamsAndKeepsNicknames() {
        MainActivity activity = launch(); type(activity, "直播间链接", "https://live.example/phone");
        click(activity, "绑定手机直播");
        PetStore store = new PetStore(app());
        assertEquals(PetStore.PHONE_UID, store.liveUid()); assertEquals("https://live.example/phone", store.liveUrl());
        // A binding made just now reads as valid.
        assertTrue(status(activity).contains("直播绑定：手机直播 https://live.example/phone（绑定有效）"));
        click(activity, "绑定电脑直播"); assertEquals(PetStore.PC_UID, new PetStore(app()).liveUid());
        click(activity, "解除绑定"); assertEquals("", new PetStore(app()).liveUid()); assertTrue(status(activity).contains("直播绑定：未绑定"));
        type(activity, "手机直播主播昵称", "李李"); type(activity, "电脑直播主播昵称", "安安"); click(activity, "保存主播昵称");
        assertEquals("李李", app().getSharedPreferences("pet_state", Context.MODE_PRIVATE).getString("phone_nick", ""));
        assertEquals("安安", app().getSharedPreferences("pet_state", Context.MODE_PRIVATE).getString("pc_nick", ""));
    }

    @Test public void setsTheCompanionTimerAndRefusesABadDate() {
        MainActivity activity = launch(); LocalDate start = LocalDate.now(ZoneId.of("Asia/Shanghai")).minusDays(3);
        // A start three Shanghai days back should show 3 days in the status.
        type(activity, "计时标题", "一起看直播"); type(activity, "开始日期", start.toString()); click(activity, "保存计时");
        PetStore store = new PetStore(app());
        assertEquals("一起看直播", store.timerTitle()); assertEquals(start.atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli(), store.timerStartMs());
        assertTrue(status(activity).contains("一起看直播：3 天"));
        // An unparseable date leaves both the title and the start unchanged.
        type(activity, "计时标题", "别的"); type(activity, "开始日期", "3月1日"); click(activity, "保存计时");
        assertEquals("日期格式应为 yyyy-MM-dd", ShadowToast.getTextOfLatestToast()); assertEquals("一起看直播", new PetStore(app()).timerTitle());
    }

    @Test public void appearanceColoursTheScreenAndOpacityIsKept() {
        // The label shows the default 90%. Its parent is the column, and the column's parent is
        // the ScrollView that carries the background.
        MainActivity activity = launch(); View label = find(activity, "桌宠不透明度：90%"); ViewGroup column = (ViewGroup) label.getParent();
        int lilac = ((ColorDrawable) ((View) column.getParent()).getBackground()).getColor();
        click(activity, "浅蓝"); assertEquals("浅蓝", new PetStore(app()).appearance());
        assertNotEquals(lilac, ((ColorDrawable) ((View) column.getParent()).getBackground()).getColor());
        // The seek bar is the view right after the label, in the order onCreate adds them.
        SeekBar opacity = (SeekBar) column.getChildAt(column.indexOfChild(label) + 1);
        // The listener is called with fromUser true, the only case that writes the store.
        shadowOf(opacity).getOnSeekBarChangeListener().onProgressChanged(opacity, 40, true);
        assertEquals(40, new PetStore(app()).opacity()); assertEquals("桌宠不透明度：40%", ((TextView) label).getText().toString());
    }
}
