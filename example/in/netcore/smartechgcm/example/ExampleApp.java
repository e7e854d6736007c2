/*
 * Starts the library from Application.onCreate: it registers with an app id, sender and identity,
 * sets the notification tap target and icon, then collects each push's data string into pushData.
 */
package in.netcore.smartechgcm.example;

import android.app.Activity;
import android.app.Application;

import in.netcore.smartechgcm.NetcoreSDK;
import in.netcore.smartechgcm.Notification;
import in.netcore.smartechgcm.R;

import java.util.ArrayList;
import java.util.List;

/** An app that embeds the library: it starts it from onCreate and hands in its Push. */
public class ExampleApp extends Application {

    public static final String IDENTITY = "alice@example.com";
    final List<String> pushData = new ArrayList<>();

    public static class MainActivity extends Activity {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetcoreSDK.register(this, "example-app-id", "example-sender", IDENTITY);
        Notification.setNotification(this, MainActivity.class, R.drawable.ic_cast_dark);
        NetcoreSDK.setPushIcon(this, R.drawable.ic_cast_dark);
        // Each push's data string is appended here, and ExampleRun prints the list at the end.
        Notification.setPush(pushData::add);
    }
}
