/*
 * Runs each library job end to end under Robolectric. A test starts the library as an app would
 * and drives it through public calls and through Host's pushes, taps and token refreshes. It then
 * runs the queued work and reads the bodies that the local server received. Bodies reach the
 * server only when runWork runs the queued work, so assertions on server bodies come after it.
 * Host's After hook clears the queued work, the registered flag and the recorded events between
 * tests, and the server and picture URL are static and shared by all tests.
 */
package in.netcore.smartechgcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** One short test for each job, through the library as an app and Android join it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Host {

    /**
     * A push action with a deeplink, a picture from the local picture server and one action button
     * named Reply; several tests reuse it and find the notification by its title.
     */
    static final String BUTTON = "{\"deeplink\":\"app://offer\",\"image\":\"" + PICTURE_URL + "\","
            + "\"actionButton\":[{\"actionName\":\"Reply\",\"actionDeeplink\":\"app://reply\"}]}";

    /**
     * Calls start twice: the second call sends no register and adds no second lifecycle hook, so
     * building one activity raises activityCount from 0 to exactly 1.
     */
    @Test
    public void registerSendsTokenAppNameAndUserAgentAndHooksLifecycleOnce() throws Exception {
        start();
        start();
        runWork();

        // Both starts are queued before runWork, so a second register would show up here as a
        // count of 2.
        assertEquals(1, server.bodies("pn_register").size());
        JSONObject body = lastBody("pn_register");
        assertEquals(APP_ID, body.getString("appid"));
        assertEquals("25", body.getString("eventid"));
        assertEquals(new DbAdapter(app).getNewToken(), body.getString("token"));
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(), body.getString("appname"));
        // The user agent is checked on the first recorded event rather than in a body.
        assertEquals(WebSettings.getDefaultUserAgent(app), server.events().get(0).userAgent);
        assertEquals(1, app.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE).getInt("expiredFlag", 0));

        // Reset so the count reflects only the activity built below; a doubled hook would give 2.
        SmartechEngage.activityCount = 0;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(activity, NetcoreSDK.getCurrentActivity1());
        assertEquals(1, SmartechEngage.activityCount);
    }

    /**
     * restartProcess clears only the registered flag, so the second start counts as a later launch
     * of the same install: the first app_activity body has event 20 and the second has 21.
     */
    @Test
    public void firstLaunchTracks20AndLaterLaunches21() throws Exception {
        start();
        restartProcess();
        start();
        runWork();

        List<JSONObject> launches = server.bodies("app_activity");
        assertEquals("20", launches.get(0).getString("eventid"));
        assertEquals("21", launches.get(1).getString("eventid"));
    }

    @Test
    public void trackSendsEventAndPayload() throws Exception {
        start();
        // Prefs.ADD_TO_CART arrives as event id 2, and the payload array from the JSON string sits
        // at the top of the body; the offer text holds %, & and +, so any step that altered them
        // would fail the last assertion.
        NetcoreSDK.track(app, IDENTITY, Prefs.ADD_TO_CART, "{\"payload\":[{\"sku\":\"A1\",\"offer\":\"5% off & 2+1\"}]}");
        runWork();

        JSONObject body = lastBody("app_activity");
        assertEquals("2", body.getString("eventid"));
        assertEquals(IDENTITY, body.getString("identity"));
        assertEquals("A1", body.getJSONArray("payload").getJSONObject(0).getString("sku"));
        assertEquals("5% off & 2+1", body.getJSONArray("payload").getJSONObject(0).getString("offer"));
    }

    /**
     * The body carries the identity passed to login, not the one used at register.
     */
    @Test
    public void loginSendsEvent22() throws Exception {
        start();
        NetcoreSDK.login(app, "bob");
        runWork();

        assertEquals("22", lastBody("pn_login").getString("eventid"));
        assertEquals("bob", lastBody("pn_login").getString("identity"));
    }

    @Test
    public void logoutSendsEvent23() throws Exception {
        start();
        NetcoreSDK.logout(app, IDENTITY);
        runWork();

        assertEquals("23", lastBody("pn_logout").getString("eventid"));
        assertEquals(IDENTITY, lastBody("pn_logout").getString("identity"));
    }

    @Test
    public void profileSendsDetails() throws Exception {
        start();
        // profileDetails carries the JSONObject passed in.
        NetcoreSDK.profile(app, IDENTITY, new JSONObject().put("city", "Pune"));
        runWork();

        assertEquals("Pune", lastBody("profilePush").getJSONObject("profileDetails").getString("city"));
    }

    /**
     * deregister drops the token, so refresh registers again with a new one and reports the
     * dropped one: the second register's oldToken equals the first register's token.
     */
    @Test
    public void deregisterDeletesTokenSoTheNextRegisterGetsANewOne() throws Exception {
        start();
        NetcoreSDK.deregister(app, IDENTITY, Prefs.APP_UNINSTALL);
        NetcoreSDK.refresh(app);
        runWork();

        assertEquals("24", lastBody("pn_deregister").getString("eventid"));
        List<JSONObject> registers = server.bodies("pn_register");
        assertNotEquals(registers.get(0).getString("token"), registers.get(1).getString("token"));
        assertEquals(registers.get(0).getString("token"), registers.get(1).getString("oldToken"));
    }

    /**
     * Two deregister and refresh rounds make three registers; the store's new token matches the
     * third and its old token the second, so the old token moves forward each round instead of
     * staying at the first.
     */
    @Test
    public void tokensMoveOnAfterEachChange() throws Exception {
        start();
        NetcoreSDK.deregister(app, IDENTITY, Prefs.APP_UNINSTALL);
        NetcoreSDK.refresh(app);
        NetcoreSDK.deregister(app, IDENTITY, Prefs.APP_UNINSTALL);
        NetcoreSDK.refresh(app);
        runWork();

        List<JSONObject> registers = server.bodies("pn_register");
        DbAdapter store = new DbAdapter(app);
        assertEquals(registers.get(2).getString("token"), store.getNewToken());
        assertEquals(registers.get(1).getString("token"), store.getOldToken());
    }

    /**
     * One push leads to four results: a big-picture notification with the Reply action, a
     * pn_deliver body, an inbox row whose message contains the trid, and the push's data string
     * handed to the app's Push.
     */
    @Test
    public void pushShowsPictureAndButtonsReportsDeliveryStoresItAndHandsDataToTheApp() throws Exception {
        List<String> received = new ArrayList<>();
        // Set before the push arrives so that its data string is captured.
        Notification.setPush(received::add);
        start();
        push(pushBundle("tr-1", "Sale", BUTTON));
        runWork();

        android.app.Notification shown = notification("Sale");
        assertNotNull(shown.extras.get(android.app.Notification.EXTRA_PICTURE));
        assertEquals("Reply", shown.actions[0].title.toString());
        assertEquals("tr-1", lastBody("pn_deliver").getString("trid"));
        assertTrue(NetcoreSDK.getNotifications(app).getJSONObject(0).getString("message").contains("tr-1"));
        // received holds the raw data string built by pushBundle, which toString shows inside
        // brackets.
        assertEquals("[{\"offer\":\"tr-1\"}]", received.toString());
    }

    /**
     * Three pages cover the cases: a picture that loads, one whose host refuses the connection,
     * and one without imgDeeplink.
     */
    @Test
    public void carouselShowsEachItemAndATapOpensThatItem() throws Exception {
        start();
        push(pushBundle("tr-2", "Carousel", "{\"deeplink\":\"app://all\",\"carousel\":["
                + "{\"imgUrl\":\"" + PICTURE_URL + "\",\"imgTitle\":\"One\",\"imgDeeplink\":\"app://one\"},"
                + "{\"imgUrl\":\"http://localhost:1/gone.png\",\"imgTitle\":\"Two\",\"imgDeeplink\":\"app://two\"},"
                + "{\"imgUrl\":\"" + PICTURE_URL + "\",\"imgTitle\":\"Three\"}]}"));

        // No runWork is needed here, because the carousel is posted while the push is handled.
        assertEquals(1, notifications().size());
        // Applying the RemoteViews builds real views, so the flipper's children can be counted and
        // clicked.
        View expanded = notification("Carousel").bigContentView.apply(app, new FrameLayout(app));
        ViewFlipper flipper = expanded.findViewById(R.id.carousel_flipper);
        assertEquals(3, flipper.getChildCount());
        assertNotNull(((ImageView) flipper.getChildAt(0).findViewById(R.id.carousel_item_image)).getDrawable());
        // Port 1 on localhost refuses the fetch, so page two is still shown but has no drawable.
        assertNull(((ImageView) flipper.getChildAt(1).findViewById(R.id.carousel_item_image)).getDrawable());

        flipper.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("app://two", shadowOf(app).getNextStartedActivity().getDataString());
        flipper.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("app://all", shadowOf(app).getNextStartedActivity().getDataString());
        // The open is reported through queued work, so pn_open appears only after runWork.
        runWork();
        assertEquals("tr-2", lastBody("pn_open").getString("trid"));
    }

    /**
     * A tap on the body reports pn_open with the trid, marks the inbox row read, saves the
     * deeplink as attributionParams in MyPref and starts an ACTION_VIEW activity for it.
     */
    @Test
    public void tapReportsOpenMarksReadKeepsAttributionAndOpensDeeplink() throws Exception {
        start();
        push(pushBundle("tr-3", "Sale", BUTTON));
        tap(notification("Sale").contentIntent);
        runWork();

        assertEquals("tr-3", lastBody("pn_open").getString("trid"));
        assertEquals("read", NetcoreSDK.getNotifications(app).getJSONObject(0).getString("status"));
        assertEquals("app://offer", app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("attributionParams", ""));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("app://offer", opened.getDataString());
    }

    @Test
    public void actionButtonOpensItsDeeplinkCancelsAndReportsTheAction() throws Exception {
        start();
        push(pushBundle("tr-4", "Sale", BUTTON));
        tap(notification("Sale").actions[0].actionIntent);
        runWork();

        assertEquals("app://reply", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(notifications().isEmpty());
        assertEquals("tr-4", lastBody("pn_reply").getString("trid"));
        assertEquals("Reply", lastBody("pn_reply").getString("actionReply"));
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        start();
        runWork();
        // Dropping the first register leaves only the one that the refresh service triggers.
        server.clear();
        Robolectric.setupService(GCMInstanceId.class).onTokenRefresh();
        runWork();

        assertEquals(new DbAdapter(app).getNewToken(), lastBody("pn_register").getString("token"));
    }

    /**
     * Before any push, the inbox holds one placeholder row with status Empty; after one push, it
     * holds just that push, unread, with the push stored as JSON text in message.
     */
    @Test
    public void inboxListsPushesWithTheirStatus() throws Exception {
        assertEquals("Empty", NetcoreSDK.getNotifications(app).getJSONObject(0).getString("status"));
        push(pushBundle("tr-5", "Sale", BUTTON));

        JSONArray inbox = NetcoreSDK.getNotifications(app);
        assertEquals(1, inbox.length());
        assertEquals("unread", inbox.getJSONObject(0).getString("status"));
        assertEquals("Sale", new JSONObject(inbox.getJSONObject(0).getString("message")).getString("title"));
    }

    /**
     * setNotification sets both the tap target and the icon, and the later setPushIcon decides the
     * small icon; with an empty action there is no deeplink, so the tap starts the launcher
     * activity that Host installs, seen as ACTION_MAIN.
     */
    @Test
    public void pushIconAndTargetAreUsed() throws Exception {
        Notification.setNotification(app, JobsTest.class, android.R.drawable.star_on);
        assertEquals(android.R.drawable.star_on, NetcoreSDK.getPushIcon(app));
        NetcoreSDK.setPushIcon(app, R.drawable.ic_cast_dark);
        push(pushBundle("tr-6", "Sale", "{}"));

        android.app.Notification shown = notification("Sale");
        assertEquals(R.drawable.ic_cast_dark, shown.getSmallIcon().getResId());
        tap(shown.contentIntent);
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * With the server stopped, the first track fails and its body is stored; the next track
     * replays it first, so event 1 comes before event 3 and the store ends empty.
     */
    @Test
    public void failedSendIsQueuedAndReplayedBeforeTheNextEvent() throws Exception {
        int port = new URL(server.url()).getPort();
        server.stop();
        NetcoreSDK.track(app, IDENTITY, Prefs.PAGE_BROWSE, "");
        runWork();
        // The failed body is kept in the store as text, found here by its path.
        assertTrue(new DbAdapter(app).getData().contains("app_activity"));

        // The same port is needed because the server URL was fixed in a system property when Host
        // started.
        server = new StandInServer(port);
        NetcoreSDK.track(app, IDENTITY, Prefs.CHECKOUT, "");
        runWork();
        List<JSONObject> tracked = server.bodies("app_activity");
        assertEquals("1", tracked.get(0).getString("eventid"));
        assertEquals("3", tracked.get(1).getString("eventid"));
        assertEquals("", new DbAdapter(app).getData());
    }

    /**
     * With permission granted but no fix yet, lat is null in the body; later the first fix is
     * kept, and the fix at 1,2 that follows does not replace 19.07,72.87 in the login body.
     */
    @Test
    public void oneLocationFixGoesIntoEveryBody() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NetcoreSDK.track(app, IDENTITY, Prefs.PAGE_BROWSE, "");
        runWork();
        assertTrue(lastBody("app_activity").isNull("lat"));

        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.simulateLocation(fix(19.07, 72.87));
        // Idling the main looper delivers the first fix to the library's listener.
        ShadowLooper.idleMainLooper();
        gps.simulateLocation(fix(1, 2));
        NetcoreSDK.login(app, IDENTITY);
        runWork();
        // The coordinates arrive as strings in the body.
        assertEquals("19.07", lastBody("pn_login").getString("lat"));
        assertEquals("72.87", lastBody("pn_login").getString("lng"));
    }

    /**
     * A GPS-provider Location with only latitude and longitude set.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * From the opened deeplink, __stm_medium, __stm_source and __stm_id come back as atcm, atcs
     * and atci, and other keys such as coupon pass through by name. __sta is not copied, and the
     * open report itself carries atci too.
     */
    @Test
    public void attributionFromTheOpenedDeeplinkGoesIntoBodies() throws Exception {
        start();
        push(pushBundle("tr-7", "Sale", "{\"deeplink\":\"app://offer?__stm_medium=push&__stm_source=gcm&__stm_id=42&__sta=x&coupon=Z\"}"));
        tap(notification("Sale").contentIntent);
        NetcoreSDK.track(app, IDENTITY, Prefs.PAGE_BROWSE, "");
        runWork();

        JSONObject body = lastBody("app_activity");
        assertEquals("push", body.getString("atcm"));
        assertEquals("gcm", body.getString("atcs"));
        assertEquals("42", body.getString("atci"));
        assertEquals("Z", body.getString("coupon"));
        assertFalse(body.has("__sta"));
        assertEquals("42", lastBody("pn_open").getString("atci"));
    }

    /**
     * After register, every send below is dropped except the action button's pn_reply and the
     * refresh's pn_register, in that order. Tracks, login, logout, profile, deregister, the body
     * tap's open and the later push's delivery all send nothing.
     */
    @Test
    public void expiredPanelStopsSendsButRegisterAndReply() throws Exception {
        start();
        push(pushBundle("tr-8", "Sale", BUTTON));
        runWork();
        // Clearing leaves only the events caused by the calls below.
        server.clear();

        NetcoreSDK.track(app, IDENTITY, Prefs.PAGE_BROWSE, "");
        NetcoreSDK.login(app, IDENTITY);
        NetcoreSDK.logout(app, IDENTITY);
        NetcoreSDK.profile(app, IDENTITY, new JSONObject());
        NetcoreSDK.deregister(app, IDENTITY, Prefs.APP_UNINSTALL);
        tap(notification("Sale").contentIntent);
        tap(notification("Sale").actions[0].actionIntent);
        push(pushBundle("tr-9", "Later", BUTTON));
        NetcoreSDK.refresh(app);
        runWork();

        List<String> paths = new ArrayList<>();
        for (StandInServer.Event event : server.events()) paths.add(event.path);
        assertEquals("[pn_reply, pn_register]", paths.toString());
    }

    /**
     * With no shadow for AdvertisingIdClient, adid is sent as an empty string in both register and
     * launch bodies.
     */
    @Test
    public void adIdStaysEmptyWithoutPlayServices() throws Exception {
        start();
        runWork();

        assertEquals("", lastBody("pn_register").getString("adid"));
        assertEquals("", lastBody("app_activity").getString("adid"));
    }

    /** Play services on the host: they answer over a binder, so an id takes a moment to come. */
    @Implements(value = AdvertisingIdClient.class, isInAndroidSdk = false)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws InterruptedException {
            // Answers only after a delay, so the first body carries ad-1 only if the library waits
            // for the id before sending.
            Thread.sleep(100);
            return new AdvertisingIdClient.Info("ad-1", false);
        }
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void adIdFromPlayServicesIsInTheFirstBody() throws Exception {
        // Resets the static id so that this test's lookup decides the value sent.
        API.mAdId = "";
        NetcoreSDK.track(app, IDENTITY, Prefs.PAGE_BROWSE, "");
        runWork();

        assertEquals("ad-1", lastBody("app_activity").getString("adid"));
    }

    /**
     * GogglemessagingService takes a push the same way as GoogleMessagingService: it posts with
     * the push icon, hands the data to the app and reports both delivery and open.
     */
    @Test
    public void olderListenerShowsReportsAndOpens() throws Exception {
        List<String> received = new ArrayList<>();
        Notification.setPush(received::add);
        start();
        Robolectric.setupService(GogglemessagingService.class).onMessageReceived(SENDER_ID, pushBundle("tr-10", "Old", "{}"));
        android.app.Notification shown = notification("Old");
        assertEquals(R.drawable.ic_cast_dark, shown.getSmallIcon().getResId());
        tap(shown.contentIntent);
        runWork();

        assertEquals("[{\"offer\":\"tr-10\"}]", received.toString());
        assertEquals("tr-10", lastBody("pn_deliver").getString("trid"));
        assertEquals("tr-10", lastBody("pn_open").getString("trid"));
    }
}
