package in.netcore.smartechgcm.example;

import static in.netcore.smartechgcm.example.ExampleApp.IDENTITY;

import android.app.Notification;
import android.os.Bundle;

import in.netcore.smartechgcm.GCMInstanceId;
import in.netcore.smartechgcm.Host;
import in.netcore.smartechgcm.NetcoreSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the app, GCM, the user and the OS in turn, with the library's server stand-in
 * printing each body that it receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun extends Host {

    @Test
    public void run() throws Exception {
        // The app: ExampleApp.onCreate has registered; now the user logs in, shops and fills a profile.
        NetcoreSDK.login(app, IDENTITY);
        NetcoreSDK.track(app, IDENTITY, 2, "{\"payload\":[{\"sku\":\"SKU-7\",\"price\":499}]}");
        NetcoreSDK.profile(app, IDENTITY, new JSONObject().put("name", "Alice").put("city", "Pune"));

        // GCM: a push with a picture and an action button, a carousel push, a token refresh.
        push(pushBundle("tr-100", "Summer sale", "{\"deeplink\":\"example://sale?__stm_medium=push&__stm_source=gcm&__stm_id=77\","
                + "\"image\":\"" + PICTURE_URL + "\",\"actionButton\":[{\"actionName\":\"Shop now\",\"actionDeeplink\":\"example://shop\"}]}"));
        push(pushBundle("tr-101", "New arrivals", "{\"deeplink\":\"example://new\",\"carousel\":["
                + "{\"imgUrl\":\"" + PICTURE_URL + "\",\"imgTitle\":\"Shoes\",\"imgMsg\":\"From 999\",\"imgDeeplink\":\"example://shoes\"},"
                + "{\"imgUrl\":\"" + PICTURE_URL + "\",\"imgTitle\":\"Bags\",\"imgMsg\":\"From 1499\",\"imgDeeplink\":\"example://bags\"},"
                + "{\"imgUrl\":\"http://localhost:1/unreachable.png\",\"imgTitle\":\"Hats\",\"imgMsg\":\"From 299\"}]}"));
        Robolectric.setupService(GCMInstanceId.class).onTokenRefresh();

        // The user taps the sale notification, then its action button.
        Notification sale = notification("Summer sale");
        tap(sale.contentIntent);
        tap(sale.actions[0].actionIntent);

        // The app again, then the OS runs the work that the library queued.
        NetcoreSDK.logout(app, IDENTITY);
        NetcoreSDK.deregister(app, IDENTITY, 24);
        System.out.println("\n== The server receives:");
        runWork();
        System.out.println("\n== The app's Push got: " + ((ExampleApp) app).pushData);
        System.out.println("\n== Inbox: " + NetcoreSDK.getNotifications(app).toString(2));

        // The app last: the server's register reply did not say panelStatus 1, so sends stop.
        int received = server.events().size();
        NetcoreSDK.track(app, IDENTITY, 1, "");
        runWork();
        System.out.println("\n== Last track: " + (server.events().size() == received ? "not sent (panel expired)" : "sent"));
    }
}
