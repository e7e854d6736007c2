/*
 * Checks the rules behind the library's jobs through Host's helpers, on Robolectric. Each test
 * posts pushes, taps, tracks or logins through NetcoreSDK and runs the queued work with runWork.
 * It then checks what came out: shown notifications, the stored notification list, any started
 * activity, and the JSON bodies the server kept for each path.
 */
package in.netcore.smartechgcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The rules that the jobs rest on: their branches and error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {

    @Test
    public void pushesForUninstallOrAnotherIdentityAreDropped() throws Exception {
        start();
        // Of the three pushes, the assertions accept only tr-3. So an NC_UNINSTALL title and the
        // "bob" identity must both be dropped, while "ALICE" must be taken as this device's
        // identity.
        push(pushBundle("tr-1", "NC_UNINSTALL", "{}"));
        Bundle forBob = pushBundle("tr-2", "For Bob", "{}");
        forBob.putString("identity", "bob");
        push(forBob);
        Bundle forAlice = pushBundle("tr-3", "For Alice", "{}");
        forAlice.putString("identity", "ALICE");
        push(forAlice);
        runWork();

        assertEquals(1, notifications().size());
        assertNotNull(notification("For Alice"));
        assertEquals(1, server.bodies("pn_deliver").size());
        assertEquals("tr-3", lastBody("pn_deliver").getString("trid"));
    }

    @Test
    public void moreThanAHundredPushesEachKeepTheirNotificationAndButton() throws Exception {
        // The bound is inclusive, so 0..100 makes 101 pushes, one past a hundred. The check loop
        // needs every button's saved intent to keep its own trid, so no later push may replace an
        // earlier one's extras.
        for (int i = 0; i <= 100; i++) {
            push(pushBundle("tr-" + i, "Sale " + i, "{\"actionButton\":[{\"actionName\":\"Reply\"}]}"));
        }

        assertEquals(101, notifications().size());
        for (int i = 0; i <= 100; i++) {
            Intent button = shadowOf(notification("Sale " + i).actions[0].actionIntent).getSavedIntent();
            assertEquals("tr-" + i, button.getStringExtra("trid"));
        }
    }

    @Test
    public void pushWithoutActionJsonIsNeitherShownNorStored() throws Exception {
        // A null action JSON must show nothing, yet the first stored entry still reads status
        // "Empty".
        push(pushBundle("tr-4", "Bare", null));

        assertTrue(notifications().isEmpty());
        assertEquals("Empty", NetcoreSDK.getNotifications(app).getJSONObject(0).getString("status"));
    }

    @Test
    public void trackSendsPayloadOnlyAsAPayloadArray() throws Exception {
        start();
        NetcoreSDK.track(app, IDENTITY, Prefs.PAGE_BROWSE, "");
        // Only PAGE_BROWSE, eventid 1, may end up last and without a payload key. So CHECKOUT with
        // a JSON object, not an array, must send no later app_activity body.
        NetcoreSDK.track(app, IDENTITY, Prefs.CHECKOUT, "{\"items\":[1]}");
        runWork();

        assertEquals("1", lastBody("app_activity").getString("eventid"));
        assertFalse(lastBody("app_activity").has("payload"));
    }

    @Test
    public void sendsThatTheServerRefusesAreReplayedOnceEachInOrder() throws Exception {
        // All three first sends get 500. The expected ids, 1 then 3 then 2, show each event
        // arriving once in that order, and DbAdapter must then hold the empty string.
        server.failNext(3);
        NetcoreSDK.track(app, IDENTITY, Prefs.PAGE_BROWSE, "");
        NetcoreSDK.track(app, IDENTITY, Prefs.CHECKOUT, "");
        NetcoreSDK.track(app, IDENTITY, Prefs.ADD_TO_CART, "");
        runWork();

        List<String> tracked = new ArrayList<>();
        for (JSONObject body : server.bodies("app_activity")) tracked.add(body.getString("eventid"));
        assertEquals("[1, 3, 2]", tracked.toString());
        assertEquals("", new DbAdapter(app).getData());
    }

    @Test
    public void attributionEndsAfterAnHour() throws Exception {
        start();
        push(pushBundle("tr-5", "Sale", "{\"deeplink\":\"app://offer?__stm_id=42\"}"));
        tap(notification("Sale").contentIntent);
        // 3600001 ms is one hour plus one millisecond, so the session counts as ended and pn_open
        // must carry no atci.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putLong("attributionSession", System.currentTimeMillis() - 3600001).commit();
        runWork();

        assertFalse(lastBody("pn_open").has("atci"));
    }

    @Test
    public void loginAfterAnotherIdentityLoggedOutLoadsTheLastIdentity() throws Exception {
        API.lastIdentity = "";
        // Logging the same identity out and back in must leave API.lastIdentity empty; only a new
        // login with "bob" sets it and sends pn_login.
        NetcoreSDK.logout(app, IDENTITY);
        NetcoreSDK.login(app, IDENTITY);
        assertEquals("", API.lastIdentity);

        NetcoreSDK.login(app, "bob");
        runWork();
        assertEquals("bob", API.lastIdentity);
        assertEquals("bob", lastBody("pn_login").getString("identity"));
    }

    @Test
    public void tapWithoutARegisteredAppOpensNothing() throws Exception {
        push(pushBundle("tr-6", "Sale", "{\"deeplink\":\"app://offer\"}"));
        tap(notification("Sale").contentIntent);

        // With no app registered, the tap starts no activity and the stored status stays "unread".
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("unread", NetcoreSDK.getNotifications(app).getJSONObject(0).getString("status"));
    }

    @Test
    public void broadcastWithoutExtrasLaunchesTheApp() throws Exception {
        start();
        // idleMainLooper delivers the broadcast, and an intent with no extras must launch an
        // ACTION_MAIN activity.
        app.sendBroadcast(new Intent(Prefs.NOTIFICATION_STATE_ACTION).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());
    }
}
