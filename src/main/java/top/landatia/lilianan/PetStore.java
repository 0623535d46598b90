/*
 * Keeps the pet's state as one JSON ledger string in the pet_state preferences. Live binding, cat
 * play, sync time, email, theme, opacity and the overlay flag are stored as separate preference
 * keys. Each instance loads the ledger when constructed, and mutators reload before changing it,
 * so they start from the latest saved copy, then write the whole ledger back with save. advance
 * turns elapsed wall time into activity gains or losses, per-state durations and a state label,
 * while setState logs each transition. cloudData and importCloud exchange the ledger with the
 * cloud using ticks timestamps.
 */
package top.landatia.lilianan;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class PetStore {
    /**
     * These uids are compared with the bound live uid and searched for in notification text; the
     * phone one maps to row 10 and the phone-game state.
     */
    static final String PHONE_UID = "27491214889";
    static final String PC_UID = "94336658711";

    private final SharedPreferences prefs;
    /**
     * Getters read this copy without reloading, so they show the state as of construction or the
     * last reload.
     */
    private JSONObject data;

    PetStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("pet_state", Context.MODE_PRIVATE);
        // Unparseable stored JSON falls back to an empty ledger, which the check below then seeds
        // with defaults.
        try { data = new JSONObject(prefs.getString("ledger", "{}")); } catch (Exception ignored) { data = new JSONObject(); }
        if (!data.has("activityValue")) {
            long now = System.currentTimeMillis();
            put("activityValue", 100); put("adoptedAtUtcTicks", ticks(now)); put("timerStartUtcTicks", ticks(now));
            put("timerTitle", "和李李安安相伴"); put("currentState", "平静"); put("lastUpdateMs", now);
            put("watchingRemainder", 0); put("awayRemainder", 0); put("workStudy", false);
            put("stateDurations", new JSONObject()); put("longestStateSeconds", new JSONObject()); put("stateEvents", new JSONArray());
            save();
        }
    }

    // .NET-style ticks: 100 ns units counted from 0001-01-01 UTC.
    static long ticks(long millis) { return 621355968000000000L + millis * 10000; }
    /**
     * Inverse of ticks, with integer division truncating: ticks(0) is 621355968000000000 and
     * millis of that is 0.
     */
    static long millis(long utcTicks) { return (utcTicks - 621355968000000000L) / 10000; }
    /**
     * On a parse failure the current in-memory ledger is kept.
     */
    private void reload() { try { data = new JSONObject(prefs.getString("ledger", "{}")); } catch (Exception ignored) {} }
    /**
     * Returns a deep copy made through text, so callers can edit it without touching the ledger.
     */
    synchronized JSONObject snapshot() { reload(); try { return new JSONObject(data.toString()); } catch (Exception e) { return new JSONObject(); } }
    synchronized int activity() { return data.optInt("activityValue", 100); }
    /**
     * Activity 90 and above gives 0, 70 to 89 gives 1, 50 to 69 gives 2, lower gives 3; for
     * example 75 maps to index 1 of moodName.
     */
    synchronized int mood() { int value = activity(); return value >= 90 ? 0 : value >= 70 ? 1 : value >= 50 ? 2 : 3; }
    synchronized String moodName() { return new String[]{"活跃", "平静", "疲惫", "哭哭"}[mood()]; }
    synchronized boolean workStudy() { return data.optBoolean("workStudy", false); }
    synchronized void setWorkStudy(boolean enabled) { reload(); put("workStudy", enabled); setState(enabled ? "工作学习 · " + moodName() : moodName()); save(); }
    synchronized String liveUid() { return prefs.getString("live_uid", ""); }
    synchronized String liveUrl() { return prefs.getString("live_url", ""); }
    synchronized boolean catPlayActive(long now) { return now < prefs.getLong("cat_play_until", 0); }
    /**
     * The five-minute cat-play deadline lives in preferences outside the ledger, so cloud sync
     * does not carry it.
     */
    synchronized void playWithCat() { reload(); prefs.edit().putLong("cat_play_until", System.currentTimeMillis() + 5 * 60 * 1000).apply(); setState("直播 · 和安安玩耍"); save(); }
    synchronized void setLive(String uid, String url) { reload(); prefs.edit().putString("live_uid", uid).putString("live_url", url).putLong("live_bound_at", System.currentTimeMillis()).apply(); save(); }
    synchronized void clearLive() { reload(); prefs.edit().remove("live_uid").remove("live_url").apply(); setState(workStudy() ? "工作学习 · " + moodName() : moodName()); save(); }
    /**
     * Bound at 08:00, a session stays valid until just before 20:00; an empty uid is never valid.
     */
    synchronized boolean liveSessionValid(long now) { return !liveUid().isEmpty() && now - prefs.getLong("live_bound_at", 0) < 12L * 60 * 60 * 1000; }
    synchronized String state() { return data.optString("currentState", "平静"); }

    synchronized int petDays() {
        long now = System.currentTimeMillis();
        // Days are counted inclusively by calendar date in the Asia/Shanghai zone: adopted
        // yesterday at 23:50 makes today day 2.
        Calendar current = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // A missing adoption time defaults to now and gives day 1; max also gives 1 for a future
        // adoption date.
        start.setTimeInMillis(millis(data.optLong("adoptedAtUtcTicks", ticks(now))));
        long currentStart = LocalDate.of(current.get(Calendar.YEAR), current.get(Calendar.MONTH) + 1, current.get(Calendar.DAY_OF_MONTH)).toEpochDay();
        long profileStart = LocalDate.of(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH)).toEpochDay();
        return (int) Math.max(1, currentStart - profileStart + 1);
    }

    synchronized String timerTitle() { return data.optString("timerTitle", "和李李安安相伴"); }
    synchronized long timerStartMs() { return millis(data.optLong("timerStartUtcTicks", ticks(System.currentTimeMillis()))); }
    /**
     * Titles are cut to 40 UTF-16 units.
     */
    synchronized void setTimer(String title, long startMillis) { reload(); put("timerTitle", title.length() > 40 ? title.substring(0, 40) : title); put("timerStartUtcTicks", ticks(startMillis)); save(); }
    /**
     * Sync mode is stored in the ledger, so it travels with cloud data; the default is manual.
     */
    synchronized boolean autoSync() { return "auto".equals(data.optString("syncMode", "manual")); }
    synchronized void setAutoSync(boolean enabled) { reload(); put("syncMode", enabled ? "auto" : "manual"); save(); }
    synchronized long lastSyncMs() { return prefs.getLong("last_sync_ms", 0); }
    synchronized void markSynced() { prefs.edit().putLong("last_sync_ms", System.currentTimeMillis()).apply(); }
    synchronized String email() { return prefs.getString("email", ""); }
    synchronized void setEmail(String value) { prefs.edit().putString("email", value).apply(); }

    synchronized void resetForAccount(String account) {
        // Clearing wipes every preference, including theme, opacity, overlay flag, live binding
        // and last sync time, before a fresh ledger is seeded and the account is stored as email.
        prefs.edit().clear().apply(); data = new JSONObject(); long now = System.currentTimeMillis();
        put("activityValue", 100); put("adoptedAtUtcTicks", ticks(now)); put("timerStartUtcTicks", ticks(now));
        put("timerTitle", "和李李安安相伴"); put("currentState", "平静"); put("lastUpdateMs", now);
        put("watchingRemainder", 0); put("awayRemainder", 0); put("stateDurations", new JSONObject());
        put("longestStateSeconds", new JSONObject()); put("stateEvents", new JSONArray()); setEmail(account); save();
    }

    synchronized String appearance() { return prefs.getString("theme", "浅紫"); }
    synchronized void setAppearance(String value) { prefs.edit().putString("theme", value).apply(); }
    synchronized int opacity() { return prefs.getInt("opacity", 90); }
    synchronized void setOpacity(int value) { prefs.edit().putInt("opacity", Math.max(20, Math.min(100, value))).apply(); }
    synchronized boolean overlayEnabled() { return prefs.getBoolean("overlay", false); }
    synchronized void setOverlayEnabled(boolean value) { prefs.edit().putBoolean("overlay", value).apply(); }

    // Watching adds 1 activity per 5 minutes (max 120); being away costs 2 per hour (min 0).
    synchronized void advance(boolean watchingLive, long now) {
        // A missing, non-positive or future lastUpdateMs becomes now, so a clock moving backwards
        // gives zero elapsed and an early return.
        reload(); long last = data.optLong("lastUpdateMs", now); if (last > now || last <= 0) last = now;
        double elapsed = Math.max(0d, (now - last) / 1000d); if (elapsed == 0d) return;
        // The whole interval counts as one kind, watching or away, according to the flag for this
        // call.
        int value = activity(); double watching = watchingLive ? elapsed : 0d; double away = elapsed - watching;
        double watchCarry = data.optDouble("watchingRemainder", 0d) + watching;
        double awayCarry = data.optDouble("awayRemainder", 0d) + away;
        // Example: carry 280 plus 60 seconds is 340, giving 1 point and leaving 40; activity never
        // exceeds 120.
        if (watchCarry >= 300d) { int gain = (int) (watchCarry / 300d); value = Math.min(120, value + gain); watchCarry -= gain * 300d; }
        // Example: 7300 away seconds make 2 full hours, costing 4 points and leaving 100 seconds.
        if (awayCarry >= 3600d) { int hours = (int) (awayCarry / 3600d); int loss = hours * 2; value = Math.max(0, value - loss); awayCarry -= hours * 3600d; }
        // Remainders are zeroed at the caps so time spent at 120 or 0 banks no progress.
        put("activityValue", value); put("watchingRemainder", value >= 120 ? 0d : watchCarry); put("awayRemainder", value == 0 ? 0d : awayCarry);
        put("awaySecondsTotal", data.optDouble("awaySecondsTotal", 0d) + away);
        String state = state(); JSONObject durations = data.optJSONObject("stateDurations"), longest = data.optJSONObject("longestStateSeconds");
        if (durations == null) durations = new JSONObject(); if (longest == null) longest = new JSONObject();
        // Elapsed time is credited to the state that was current during the interval, before the
        // new state is chosen below.
        put(durations, state, durations.optDouble(state, 0d) + elapsed); double current = data.optDouble("currentStateSeconds", 0d) + elapsed;
        put("currentStateSeconds", current); put(longest, state, Math.max(longest.optDouble(state, 0d), current));
        put("stateDurations", durations); put("longestStateSeconds", longest); put("lastUpdateMs", now); put("updatedAtUtcTicks", ticks(now));
        // Priority is watching live, then cat play, then work-study, then plain mood.
        String nextState = watchingLive ? (PHONE_UID.equals(liveUid()) ? "直播 · 手机游戏" : "直播 · 电脑游戏") : catPlayActive(now) ? "直播 · 和安安玩耍" : workStudy() ? "工作学习 · " + moodName() : moodName(); setState(nextState); save();
    }

    synchronized void setState(String nextState) {
        // An unchanged label returns early, so counters and the event log move only on real
        // changes.
        if (nextState.equals(state())) return; put("currentState", nextState); put("currentStateSeconds", 0);
        put("stateChangeCount", data.optLong("stateChangeCount", 0) + 1); JSONArray events = data.optJSONArray("stateEvents");
        if (events == null) events = new JSONArray(); JSONObject event = new JSONObject(); put(event, "state", nextState); put(event, "atUtcTicks", ticks(System.currentTimeMillis()));
        // Only the newest 120 events are kept.
        events.put(event); if (events.length() > 120) { JSONArray kept = new JSONArray(); for (int i = events.length() - 120; i < events.length(); i++) kept.put(events.opt(i)); events = kept; }
        put("stateEvents", events); put("updatedAtUtcTicks", ticks(System.currentTimeMillis())); save();
    }

    /**
     * petDays and syncMode are added, and updatedAtUtcTicks is set to now, so an upload is stamped
     * newer than the remote copy it replaces.
     */
    synchronized JSONObject cloudData() { JSONObject value = snapshot(); put(value, "petDays", petDays()); put(value, "syncMode", autoSync() ? "auto" : "manual"); put(value, "updatedAtUtcTicks", ticks(System.currentTimeMillis())); return value; }

    synchronized void importCloud(JSONObject value) {
        // Only listed keys are copied, so preference-only keys such as the live binding stay
        // untouched; keys missing remotely keep their local values.
        if (value == null) return; reload(); String[] keys = {"activityValue","workStudy","watchingRemainder","awayRemainder","adoptedAtUtcTicks","timerTitle","timerStartUtcTicks","currentState","currentStateSeconds","stateDurations","longestStateSeconds","stateEvents","stateChangeCount","awaySecondsTotal","offlineSecondsTotal","syncMode","updatedAtUtcTicks"};
        // Resetting lastUpdateMs to now keeps the next advance from counting time from before the
        // import.
        for (String key : keys) if (value.has(key)) put(key, value.opt(key)); put("lastUpdateMs", System.currentTimeMillis()); save();
    }

    /**
     * apply writes in the background, but later reads through the same preferences in this process
     * see the new value at once.
     */
    private synchronized void save() { prefs.edit().putString("ledger", data.toString()).apply(); }
    private void put(String key, Object value) { put(data, key, value); }
    /**
     * JSONException, for example on a non-finite double, is swallowed and the key left as it was.
     */
    private static void put(JSONObject object, String key, Object value) { try { object.put(key, value); } catch (Exception ignored) {} }
}
