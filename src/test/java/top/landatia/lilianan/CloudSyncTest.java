/*
 * Robolectric tests of cloud sign-in and sync, driven through MainActivity's buttons, with
 * startCloud called before each test. They check that signing into the same account again on wiped
 * app data brings the pet back. They check that another account starts a fresh pet while a refused
 * or empty sign-in changes nothing. They also check that sync needs a session and keeps whichever
 * side has the newer update time.
 */
package top.landatia.lilianan;

import static org.junit.Assert.*;
import static top.landatia.lilianan.TestSupport.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @Before public void cloud() throws Exception { startCloud(); }

    /**
     * nanoTime makes each call give a different address.
     */
    private static String account(String name) { return name + System.nanoTime() + "@example.com"; }
    private static String signIn(MainActivity activity, String email, String password) throws InterruptedException { type(activity, "邮箱", email); type(activity, "密码", password); return clickAndWaitForToast(activity, "登录"); }

    @Test public void theSameAccountOnFreshAppDataGetsItsPetBack() throws Exception {
        String email = account("pet"); PetStore store = new PetStore(app());
        store.importCloud(new JSONObject("{activityValue:77}")); store.setTimer("云端计时", 0); store.setState("玩耍");
        MainActivity activity = launch();
        assertEquals("登录成功，已同步", signIn(activity, email, "pw"));
        assertTrue(status(activity).contains("活跃值：77")); assertTrue(status(activity).contains("账号：" + email)); assertFalse(status(activity).contains("从未同步"));
        // Clearing both files removes the token and the pet, as on a fresh install, so the pet can
        // only come back from the cloud copy.
        for (String name : new String[]{"pet_state", "cloud_session"}) app().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("登录成功，已同步", signIn(launch(), email, "pw"));
        store = new PetStore(app());
        assertEquals(77, store.activity()); assertEquals("云端计时", store.timerTitle()); assertTrue(store.snapshot().optJSONArray("stateEvents").toString().contains("玩耍"));
    }

    @Test public void anotherAccountStartsAFreshPetAndBadSignInsChangeNothing() throws Exception {
        String first = account("a"); MainActivity activity = launch();
        // The local pet is set to 40 after this sign-in's sync, so the later checks can see
        // whether anything overwrote it.
        signIn(activity, first, "pw"); new PetStore(app()).importCloud(new JSONObject("{activityValue:40}"));
        assertEquals("登录失败：HTTP 403", signIn(activity, first, "wrong"));
        // An empty password is refused with a toast and no cloud call.
        type(activity, "密码", ""); click(activity, "登录"); assertEquals("请填写邮箱和密码", ShadowToast.getTextOfLatestToast());
        assertEquals(40, new PetStore(app()).activity());
        String second = account("b"); signIn(activity, second, "pw");
        assertEquals(100, new PetStore(app()).activity()); assertEquals(second, new PetStore(app()).email());
    }

    @Test public void syncNeedsASessionAndTheNewerSideWins() throws Exception {
        MainActivity activity = launch(); click(activity, "立即同步"); assertEquals("请先登录云端账号", ShadowToast.getTextOfLatestToast());
        click(activity, "自动同步"); assertTrue(new PetStore(app()).autoSync());
        signIn(activity, account("s"), "pw"); CloudClient cloud = new CloudClient(app());
        // The remote copy is stamped a minute in the future, so the next sync treats it as newer
        // and takes its value of 55.
        JSONObject remote = cloud.download(); remote.put("activityValue", 55).put("updatedAtUtcTicks", PetStore.ticks(System.currentTimeMillis() + 60_000)); cloud.upload(remote);
        assertEquals("同步完成", clickAndWaitForToast(activity, "立即同步")); assertEquals(55, new PetStore(app()).activity());
        // Ticks of 1 make the remote copy older than the local one, so sync keeps 55 locally and
        // uploads it back.
        remote.put("activityValue", 12).put("updatedAtUtcTicks", 1); cloud.upload(remote);
        assertTrue(LiveNotificationService.sync(app())); assertEquals(55, new PetStore(app()).activity()); assertEquals(55, cloud.download().optInt("activityValue"));
    }
}
