/*
 * Robolectric tests of PetStore built on ledger JSON written into pet_state. They cover how
 * advance moves activity with watching and away carries, the bounds of 0 and 120, the state
 * priority, and the mood thresholds. They also cover the cap on state events, the twelve-hour live
 * binding, Shanghai pet days, importCloud and resetForAccount.
 */
package top.landatia.lilianan;

import static org.junit.Assert.*;
import static top.landatia.lilianan.TestSupport.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PetStoreTest {
    /**
     * A fixed epoch-millisecond instant, so advance sees exact elapsed times.
     */
    private static final long T = 1_800_000_000_000L;
    private final SharedPreferences prefs = app().getSharedPreferences("pet_state", Context.MODE_PRIVATE);

    /**
     * Writes the ledger text first, so the new PetStore starts from it.
     */
    private PetStore store(String ledger) { prefs.edit().putString("ledger", ledger).commit(); return new PetStore(app()); }
    private JSONObject ledger(PetStore store) { return store.snapshot(); }

    @Test public void watchingGainsAndAwayLosesWithTheirCarries() {
        PetStore store = store("{activityValue:100,lastUpdateMs:" + T + ",watchingRemainder:100,awayRemainder:0,currentState:'平静'}");
        store.setLive(PetStore.PHONE_UID, "https://live.example/1");
        // 650 seconds of watching plus the 100 carried makes 750. The expected two points with 150
        // left fit one point per 300 seconds.
        store.advance(true, T + 650_000);
        assertEquals(102, store.activity()); assertEquals(150, ledger(store).optDouble("watchingRemainder"), 0);
        // The 650 seconds are counted for the state held before the advance.
        assertEquals("直播 · 手机游戏", store.state()); assertEquals(650, ledger(store).optJSONObject("stateDurations").optDouble("平静"), 0);
        store.advance(false, T + 650_000 + 5_400_000);
        // 5400 seconds away take the 102 back to 100 and leave 1800, which fits one point lost per
        // 1800 seconds.
        assertEquals(100, store.activity()); assertEquals(1800, ledger(store).optDouble("awayRemainder"), 0);
        assertEquals(5400, ledger(store).optJSONObject("stateDurations").optDouble("直播 · 手机游戏"), 0);
    }

    @Test public void boundsDropTheCarryAndAFutureUpdateChangesNothing() {
        PetStore store = store("{activityValue:119,lastUpdateMs:" + T + "}");
        store.advance(true, T + 1_000_000);
        // 1000 seconds of watching would pass 120, so activity stops at 120 and the carry is
        // dropped.
        assertEquals(120, store.activity()); assertEquals(0, ledger(store).optDouble("watchingRemainder"), 0);
        store = store("{activityValue:1,lastUpdateMs:" + T + "}");
        // 7300 seconds away from 1 reach 0, and the carry is dropped there too.
        store.advance(false, T + 7_300_000);
        assertEquals(0, store.activity()); assertEquals(0, ledger(store).optDouble("awayRemainder"), 0);
        String future = "{activityValue:80,lastUpdateMs:" + (T + 1000) + "}";
        // An update time later than now leaves the stored ledger text unchanged.
        store(future).advance(false, T); assertEquals(future, prefs.getString("ledger", ""));
    }

    @Test public void statePriorityIsLiveThenCatPlayThenWorkStudyThenMood() {
        long now = System.currentTimeMillis(); PetStore store = store("{activityValue:100,lastUpdateMs:" + (now - 60_000) + "}");
        store.setWorkStudy(true); store.playWithCat(); store.setLive(PetStore.PC_UID, "");
        // With watching true, the bound PC stream wins over both cat play and work-study.
        store.advance(true, now); assertEquals("直播 · 电脑游戏", store.state());
        // Without watching, the cat play started moments ago comes next.
        store.advance(false, now + 1000); assertEquals("直播 · 和安安玩耍", store.state());
        // Six minutes later the cat play is over and work-study shows.
        store.advance(false, now + 6 * 60_000); assertEquals("工作学习 · 活跃", store.state());
        store.setWorkStudy(false); assertEquals("活跃", store.state());
    }

    @Test public void moodThresholds() {
        // Pairs of activity and expected mood: 90 and up gives 0, 70 to 89 gives 1, 50 to 69 gives
        // 2, and 49 gives 3.
        int[][] cases = {{90, 0}, {89, 1}, {70, 1}, {69, 2}, {50, 2}, {49, 3}};
        for (int[] c : cases) assertEquals("activity " + c[0], c[1], store("{activityValue:" + c[0] + "}").mood());
        assertEquals("哭哭", store("{activityValue:10}").moodName());
    }

    @Test public void setStateSkipsTheSameStateAndKeepsTheNewest120Events() {
        PetStore store = store("{activityValue:100,currentState:'平静'}");
        // Setting the current state again adds neither an event nor a count.
        store.setState("平静"); assertEquals(0, ledger(store).optInt("stateChangeCount"));
        for (int i = 0; i < 130; i++) store.setState("状态" + i);
        JSONObject ledger = ledger(store);
        assertEquals(130, ledger.optInt("stateChangeCount")); assertEquals(120, ledger.optJSONArray("stateEvents").length());
        // The count keeps all 130 changes, but only the newest 120 events stay, so the first one
        // left is the eleventh.
        assertEquals("状态10", ledger.optJSONArray("stateEvents").optJSONObject(0).optString("state"));
    }

    @Test public void liveBindingLastsTwelveHours() {
        PetStore store = new PetStore(app()); store.setLive(PetStore.PHONE_UID, "u");
        long bound = prefs.getLong("live_bound_at", 0);
        // The binding holds until one millisecond before twelve hours and ends at exactly twelve.
        assertTrue(store.liveSessionValid(bound + 12 * 3_600_000L - 1)); assertFalse(store.liveSessionValid(bound + 12 * 3_600_000L));
        store.clearLive(); assertFalse(store.liveSessionValid(bound));
    }

    @Test public void petDaysCountsShanghaiCalendarDaysFromOne() {
        long today = LocalDate.now(ZoneId.of("Asia/Shanghai")).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        // Today counts as day 1, one millisecond before today's midnight as day 2, and an adoption
        // in the future still as day 1.
        assertEquals(1, store("{activityValue:100,adoptedAtUtcTicks:" + PetStore.ticks(today) + "}").petDays());
        assertEquals(2, store("{activityValue:100,adoptedAtUtcTicks:" + PetStore.ticks(today - 1) + "}").petDays());
        assertEquals(1, store("{activityValue:100,adoptedAtUtcTicks:" + PetStore.ticks(today + 5 * 86_400_000L) + "}").petDays());
    }

    @Test public void importCloudTakesOnlyItsKeysAndRestartsTheClock() throws Exception {
        PetStore store = new PetStore(app()); long before = System.currentTimeMillis();
        // Unknown keys are dropped, and lastUpdateMs is reset to now rather than taken from the
        // cloud.
        store.importCloud(new JSONObject("{activityValue:42,timerTitle:'云端',lastUpdateMs:5,foreign:1}"));
        JSONObject ledger = ledger(store);
        assertEquals(42, store.activity()); assertEquals("云端", store.timerTitle()); assertFalse(ledger.has("foreign"));
        assertTrue(ledger.optLong("lastUpdateMs") >= before); assertEquals("平静", store.state());
    }

    @Test public void resetForAccountWipesPetStateButKeepsTheEmail() {
        PetStore store = store("{activityValue:30}");
        store.setAppearance("浅蓝"); store.setOverlayEnabled(true); store.setLive(PetStore.PHONE_UID, "u"); prefs.edit().putString("phone_nick", "安安").commit();
        // The reset clears activity, appearance, overlay, binding and nicknames, and stores the
        // new email.
        store.resetForAccount("b@example.com");
        assertEquals(100, store.activity()); assertEquals("浅紫", store.appearance()); assertFalse(store.overlayEnabled());
        assertEquals("", store.liveUid()); assertFalse(prefs.contains("phone_nick")); assertEquals("b@example.com", store.email());
    }
}
