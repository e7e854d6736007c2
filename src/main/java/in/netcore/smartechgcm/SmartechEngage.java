package in.netcore.smartechgcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;

/**
 * One engine per process: the app's label, the platform's default user agent, and the lifecycle
 * state that NetcoreSDK's callbacks set.
 *
 * Stand-in part: the flags that track sets feed an in-app engagement, a popup chosen by rules for
 * the fired event. Nothing in this library holds rules, a store or a view for it, so this class
 * only keeps the pending event and its flags, and clears them when activityResumed takes them.
 */
public class SmartechEngage {

    private static SmartechEngage instance;

    public static int activityCount = 0;

    private static boolean appForeground = false;
    private static boolean ruleFlag = false, firstEventFire = false, launchEventFire = false, popUpFlag = false;
    private static int eventFire = 0;
    private static String payload = "";

    private Activity currentActivity;

    private SmartechEngage() {
    }

    public static synchronized SmartechEngage getInstance(Context context) {
        if (instance == null) {
            instance = new SmartechEngage();
        }
        return instance;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(applicationInfo));
    }

    public static String getDefaultUserAgentString(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public void activityCreated(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Takes the pending event: the flags and payload that track set are cleared here.
     */
    public synchronized void activityResumed(Activity activity) {
        currentActivity = activity;
        ruleFlag = false;
        firstEventFire = false;
        launchEventFire = false;
        popUpFlag = false;
        eventFire = 0;
        payload = "";
    }

    public void activityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public static void setAppForeground(boolean foreground) {
        appForeground = foreground;
    }

    public static void setRuleFlag(boolean flag) {
        ruleFlag = flag;
    }

    public static void setFirstEventFire(boolean flag) {
        firstEventFire = flag;
    }

    public static void setLaunchEventFire(boolean flag) {
        launchEventFire = flag;
    }

    public static void setPopUPFlag(boolean flag) {
        popUpFlag = flag;
    }

    public static void setEventFire(int eventId) {
        eventFire = eventId;
    }

    public static void setpayload(String eventPayload) {
        payload = eventPayload;
    }
}
