package in.netcore.smartechgcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import server.StandInServer;

/**
 * What the app and Android do around the library, for the tests and the example: the server
 * stand-in that Prefs.SERVER_URL points at, a picture server, the app's launcher activity, the
 * OS running the queued work, GCM handing in pushes, and the user tapping.
 */
public abstract class Host {

    public static final String APP_ID = "app-1", SENDER_ID = "sender-1", IDENTITY = "alice";
    public static StandInServer server = startServer();
    /** Serves a PNG as application/octet-stream: on the JVM, image/* would not reach BitmapFactory. */
    public static final String PICTURE_URL = startPictureServer();

    protected final Application app = RuntimeEnvironment.getApplication();

    private static StandInServer startServer() {
        try {
            StandInServer standIn = new StandInServer(0);
            System.setProperty("netcore.server.url", standIn.url());
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String startPictureServer() {
        try {
            byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_cast_dark.png"));
            HttpServer pictures = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            pictures.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            });
            pictures.start();
            return "http://localhost:" + pictures.getAddress().getPort() + "/picture.png";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The host app: its icon, and its launcher activity that a tap without a deeplink opens. */
    @Before
    public void installApp() {
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.BLUE));
        ComponentName launcher = new ComponentName(app, "in.netcore.host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @After
    public void endProcess() throws Exception {
        ShadowWorkScheduler.queued.clear();
        restartProcess();
        server.clear();
    }

    /** A new process: the library's registered state does not live on. */
    public static void restartProcess() throws Exception {
        Field registered = NetcoreSDK.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.set(null, false);
    }

    /** The app starts the library as its Application.onCreate does. */
    public void start() {
        NetcoreSDK.register(app, APP_ID, SENDER_ID, IDENTITY);
    }

    public static JSONObject lastBody(String path) {
        List<JSONObject> bodies = server.bodies(path);
        return bodies.isEmpty() ? null : bodies.get(bodies.size() - 1);
    }

    public static void runWork() {
        ShadowWorkScheduler.runQueuedWork();
    }

    /** GCM delivers a push to the listener that the manifest declares. */
    public void push(Bundle push) {
        Robolectric.setupService(GoogleMessagingService.class).onMessageReceived("sender-1", push);
    }

    public static Bundle pushBundle(String trid, String title, String action) {
        Bundle push = new Bundle();
        push.putString("trid", trid);
        push.putString("title", title);
        push.putString("msgtext", "Message of " + title);
        push.putString("data", "{\"offer\":\"" + trid + "\"}");
        push.putString("action", action);
        return push;
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The posted notification with this title, or null. */
    public Notification notification(String title) {
        for (Notification posted : notifications()) {
            if (title.equals(posted.extras.getString(Notification.EXTRA_TITLE))) return posted;
        }
        return null;
    }

    /** The user taps: the PendingIntent is sent and the main looper delivers it. */
    public static void tap(android.app.PendingIntent target) throws Exception {
        target.send();
        ShadowLooper.idleMainLooper();
    }
}
