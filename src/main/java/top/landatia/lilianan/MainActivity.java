/*
 * Builds the app's one screen as a vertical column of views made in code. Each control writes a
 * setting through PetStore, or writes the nickname keys of pet_state directly, and then calls
 * refresh. refresh reads a new PetStore and redraws the status text, switches, seek bar and
 * background colour from it. onCreate must create every view before refresh runs from onResume,
 * since refresh touches them all. Sign-in and manual sync run as Callables on a single-thread
 * executor, and inBackground turns their result or exception into a toast and a refresh back on
 * the UI thread.
 */
package top.landatia.lilianan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher activity and the app's only screen: it shows the pet's ledger and reaches the
 * settings, the live binding, the timer and the cloud account. Views are built in code.
 */
public final class MainActivity extends Activity {
    /**
     * Theme names and colours are parallel arrays. refresh finds the stored appearance's index in
     * THEMES and paints the background with the colour at that index, so both arrays must keep the
     * same order and length.
     */
    private static final String[] THEMES = {"浅紫", "浅粉", "浅蓝", "薄荷"};
    private static final int[] THEME_COLORS = {0xFFEDE7F6, 0xFFFCE4EC, 0xFFE3F2FD, 0xFFE0F2F1};
    /**
     * One worker thread runs the cloud calls one after another, so a sync started by a second tap
     * waits for the first to finish; onDestroy shuts it down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private PetStore store;
    private ScrollView root;
    private TextView status, opacityLabel;
    private Switch overlay, workStudy, autoSync;
    private SeekBar opacity;
    private Button notificationAccess;
    private EditText url, phoneNick, pcNick, timerTitle, timerDate, email, password;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The padding is 16 dp turned into pixels, for example 32 px at density 2.
        store = new PetStore(this); int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); column.setPadding(pad, pad, pad, pad);
        status = new TextView(this); status.setTextSize(16); column.addView(status);
        // The listener runs on click, after the switch has flipped, so isChecked is the state the
        // user just asked for.
        overlay = toggle(column, "悬浮桌宠", v -> setOverlay(overlay.isChecked()));
        opacityLabel = new TextView(this); column.addView(opacityLabel);
        // The bar covers 20 to 100 percent opacity.
        opacity = new SeekBar(this); opacity.setMin(20); opacity.setMax(100); column.addView(opacity);
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // refresh calls setProgress, which calls this back with fromUser false; the guard
            // keeps that call from writing the store and refreshing again.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) { if (fromUser) { store.setOpacity(value); refresh(); } }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        // Each button saves its theme name, and refresh turns that name into a colour.
        LinearLayout themes = row(column); for (String theme : THEMES) button(themes, theme, v -> { store.setAppearance(theme); refresh(); });
        notificationAccess = button(column, "开启通知使用权", v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        workStudy = toggle(column, "工作学习模式", v -> { store.setWorkStudy(workStudy.isChecked()); refresh(); });
        button(column, "和安安玩耍 5 分钟", v -> { store.playWithCat(); refresh(); });
        url = field(column, "直播间链接", store.liveUrl());
        // Both bind buttons save the link field's current text with the chosen uid; unbinding
        // calls clearLive.
        LinearLayout live = row(column); button(live, "绑定手机直播", v -> bind(PetStore.PHONE_UID)); button(live, "绑定电脑直播", v -> bind(PetStore.PC_UID)); button(live, "解除绑定", v -> { store.clearLive(); refresh(); });
        // LiveNotificationService.notifiedLive matches these nicknames in XHS notification text.
        SharedPreferences nicknames = getSharedPreferences("pet_state", MODE_PRIVATE);
        // The nickname fields read and write pet_state directly rather than through PetStore.
        phoneNick = field(column, "手机直播主播昵称", nicknames.getString("phone_nick", "")); pcNick = field(column, "电脑直播主播昵称", nicknames.getString("pc_nick", ""));
        button(column, "保存主播昵称", v -> { nicknames.edit().putString("phone_nick", text(phoneNick)).putString("pc_nick", text(pcNick)).apply(); toast("昵称已保存"); });
        // The start date is shown as a Shanghai calendar day, so saveTimer can parse the same text
        // back.
        timerTitle = field(column, "计时标题", store.timerTitle()); timerDate = field(column, "开始日期 yyyy-MM-dd", format(store.timerStartMs(), "yyyy-MM-dd"));
        button(column, "保存计时", v -> saveTimer());
        // The password field always starts empty and masks its text, while the email field starts
        // with the stored address.
        email = field(column, "邮箱", store.email()); password = field(column, "密码", ""); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout account = row(column); button(account, "登录", v -> signIn()); button(account, "立即同步", v -> syncNow());
        autoSync = toggle(column, "自动同步（每 5 分钟）", v -> { store.setAutoSync(autoSync.isChecked()); refresh(); });
        root = new ScrollView(this); root.addView(column); setContentView(root);
        // The floating pet comes back when the app opens with it switched on.
        if (store.overlayEnabled() && Settings.canDrawOverlays(this)) startForegroundService(new Intent(this, PetOverlayService.class));
    }

    /**
     * Refreshing on every resume picks up what the services or the settings pages changed while
     * the screen was hidden.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    @Override protected void onDestroy() { network.shutdown(); super.onDestroy(); }

    /**
     * A new PetStore each time, since the services write the ledger through their own instances.
     */
    private void refresh() {
        // Elapsed minutes are clamped at zero, so a start in the future shows 0 days 0 hours 0
        // minutes. For example, 1530 minutes shows as 1 day, 1 hour, 30 minutes through the /1440,
        // /60 %24 and %60 below.
        store = new PetStore(this); long now = System.currentTimeMillis(), minutes = Math.max(0, now - store.timerStartMs()) / 60000, lastSync = store.lastSyncMs(); String uid = store.liveUid(); boolean access = LiveNotificationService.hasPermission(this);
        // A phone or PC uid is shown by name and any other uid as it is. The link follows, and
        // liveSessionValid(now) decides whether it reads as valid or expired.
        String live = uid.isEmpty() ? "未绑定" : (PetStore.PHONE_UID.equals(uid) ? "手机直播 " : PetStore.PC_UID.equals(uid) ? "电脑直播 " : uid + " ") + store.liveUrl() + (store.liveSessionValid(now) ? "（绑定有效）" : "（绑定已过期）");
        status.setText("活跃值：" + store.activity() + "　心情：" + store.moodName() + "\n当前状态：" + store.state() + "\n相伴天数：" + store.petDays() + " 天"
                + "\n" + store.timerTitle() + "：" + minutes / 1440 + " 天 " + minutes / 60 % 24 + " 小时 " + minutes % 60 + " 分" + "\n直播绑定：" + live
                + "\n通知使用权：" + (access ? "已开启" : "未开启") + "，监听" + (LiveNotificationService.isConnected() ? "已连接" : "未连接")
                + "\n账号：" + (store.email().isEmpty() ? "未登录" : store.email()) + "\n上次同步：" + (lastSync == 0 ? "从未同步" : format(lastSync, "yyyy-MM-dd HH:mm")));
        // setChecked does not fire the click listeners, so restoring the switches here writes
        // nothing back.
        overlay.setChecked(store.overlayEnabled()); workStudy.setChecked(store.workStudy()); autoSync.setChecked(store.autoSync());
        opacity.setProgress(store.opacity()); opacityLabel.setText("桌宠不透明度：" + store.opacity() + "%");
        // The access button is hidden once LiveNotificationService.hasPermission reports access.
        notificationAccess.setVisibility(access ? View.GONE : View.VISIBLE);
        // An appearance not in THEMES gives indexOf -1, which Math.max turns into the first
        // colour.
        root.setBackgroundColor(THEME_COLORS[Math.max(0, Arrays.asList(THEMES).indexOf(store.appearance()))]);
    }

    /**
     * Switching on without the overlay permission opens its settings page and leaves the switch off.
     */
    private void setOverlay(boolean on) {
        // The click has already flipped the switch on; because the store still says off, the
        // refresh at the end flips it back.
        if (on && !Settings.canDrawOverlays(this)) startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        else if (on) { store.setOverlayEnabled(true); startForegroundService(new Intent(this, PetOverlayService.class)); }
        else { store.setOverlayEnabled(false); startService(new Intent(this, PetOverlayService.class).setAction(PetOverlayService.ACTION_STOP)); }
        // Every branch ends here, so the switch always matches the stored setting.
        refresh();
    }

    /**
     * The link is trimmed, and an empty field still binds, with an empty link.
     */
    private void bind(String uid) { store.setLive(uid, text(url)); refresh(); }

    /**
     * The start date is a calendar day in Asia/Shanghai, as petDays counts them.
     */
    private void saveTimer() {
        // LocalDate.parse accepts only ISO yyyy-MM-dd. Any other text throws before setTimer runs,
        // so neither the title nor the date is saved and the screen is not refreshed.
        try { store.setTimer(text(timerTitle), LocalDate.parse(text(timerDate)).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()); refresh(); }
        catch (DateTimeParseException e) { toast("日期格式应为 yyyy-MM-dd"); }
    }

    /**
     * Another account than the one signed in before starts a fresh pet; the same one, or a first
     * sign-in, keeps it. Then the pet syncs.
     */
    private void signIn() {
        // The email is trimmed, but the password is taken exactly as typed.
        String account = text(email), secret = password.getText().toString();
        if (account.isEmpty() || secret.isEmpty()) { toast("请填写邮箱和密码"); return; }
        inBackground(() -> {
            // A refused or failed sign-in returns early, before the pet is touched, so the earlier
            // pet stays as it was.
            try { new CloudClient(this).signIn(account, secret); } catch (IOException e) { return "登录失败：" + e.getMessage(); }
            // A fresh PetStore is read on this thread. resetForAccount runs only when a different
            // email was stored; otherwise the email is just saved.
            PetStore pet = new PetStore(this); if (!pet.email().isEmpty() && !pet.email().equals(account)) pet.resetForAccount(account); else pet.setEmail(account);
            // Any exception thrown by sync reaches inBackground, which turns it into the failure
            // message.
            LiveNotificationService.sync(this); return "登录成功，已同步";
        });
    }

    private void syncNow() {
        // The session check runs on the main thread and only reads the stored token; the network
        // call waits for the worker.
        if (!new CloudClient(this).hasSession()) { toast("请先登录云端账号"); return; }
        // When sync returns false, the user is told to sign in.
        inBackground(() -> LiveNotificationService.sync(this) ? "同步完成" : "请先登录云端账号");
    }

    /**
     * Runs a cloud call off the main thread, then shows its message and refreshes the screen.
     */
    private void inBackground(Callable<String> task) {
        // Any exception from the task, runtime ones included, becomes a failure message. The copy
        // into shown is needed because the lambda can only capture an effectively final variable.
        network.execute(() -> { String message; try { message = task.call(); } catch (Exception e) { message = "同步失败：" + e.getMessage(); } String shown = message; runOnUiThread(() -> { toast(shown); refresh(); }); });
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    private static String text(EditText field) { return field.getText().toString().trim(); }
    /**
     * A new formatter is made on each call, with Locale.CHINA and the Shanghai zone, so dates read
     * the same whatever the device's zone.
     */
    private static String format(long millis, String pattern) { SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA); format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai")); return format.format(new Date(millis)); }
    private Switch toggle(LinearLayout parent, String label, View.OnClickListener listener) { Switch view = new Switch(this); view.setText(label); view.setOnClickListener(listener); parent.addView(view); return view; }
    /**
     * A LinearLayout starts horizontal, so a row lays its children side by side.
     */
    private LinearLayout row(LinearLayout parent) { LinearLayout view = new LinearLayout(this); parent.addView(view); return view; }
    private EditText field(LinearLayout parent, String hint, String value) { EditText view = new EditText(this); view.setHint(hint); view.setSingleLine(true); view.setText(value); parent.addView(view); return view; }

    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(this); view.setText(label); view.setOnClickListener(listener);
        // In a horizontal row each button gets zero width and weight 1, so the row's buttons split
        // its width equally. In the vertical column a button fills the whole width.
        parent.addView(view, parent.getOrientation() == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1) : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
