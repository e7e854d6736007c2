/*
 * Holds the action names and extra key that NetcoreSDK uses for notification intents. The app can
 * store its notification target class and icon, and can register one Push callback. sendData
 * forwards links to that callback.
 */
package in.netcore.smartechgcm;

import android.content.Context;
import android.content.SharedPreferences;

public class Notification {
    protected final static String DELIVERED_ACTION = "com.netcore.notification.delivered";
    protected final static String NOTIF_BUNDLE_DATA = "com.netcore.notification.intent.data";
    protected final static String OPENED_ACTION = "com.netcore.notification.opened";
    protected final static String REPLY_ACTION = "com.netcore.notification.replied";
    private static Push netcorePush = null;

    /**
     * Stores the package name, full class name and icon id in the settings file that NetcoreSDK
     * also uses, replacing values register wrote.
     */
    public static synchronized void setNotification(Context context, Class<?> cls, int iconID) {
        SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String cname = cls.getPackage().getName();
        String fclass = cls.getName();
        editor.putString("registeredapppkg", cname);
        editor.putString("registeredappclass", fclass);
        editor.putInt("icon_id", iconID);
        editor.apply();
    }

    /**
     * The app hands in the Push that receives each push's "data".
     */
    public static synchronized void setPush(Push push) {
        netcorePush = push;
    }

    /**
     * If no Push has been set, the link is dropped without any error.
     */
    static synchronized void sendData(String link) {
        if (netcorePush != null)
            netcorePush.onDataReceived(link);
    }
}
