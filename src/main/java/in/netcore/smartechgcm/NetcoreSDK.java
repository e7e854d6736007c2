/*
 * Stores user and event details in shared preferences, then enqueues a work intent to the
 * Registration JobIntentService, which gets those details back as extras. Each public call
 * (register, login, logout, profile, track, deregister) first writes its fields, such as
 * "identity", "eventid" and a "tx" timestamp, into the settings file. A send helper then reads the
 * same keys back into the intent, so the write must come before the send. Only the register action
 * is sent when the stored "expiredFlag" is 1. register(Application, ...) also hooks activity
 * lifecycle callbacks once per process, tracks the current activity and fires a launch event.
 */
package in.netcore.smartechgcm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings ({"unused"})
public class NetcoreSDK {
    private static final String TAG = "NetcoreSDK";
    // Set by register(Application, ...) and sent as the "appid" extra. While applicationId is
    // empty or null, the private register logs an error and enqueues nothing.
    public static String applicationId = "", senderId = "";
    private static final String APP_ID = "com.netcore.sdk.ApplicationId";
    // Lives for the process, so a second register call still rewrites the stored app id but
    // returns before adding lifecycle callbacks again.
    private static boolean registered = false;
    // Every intent this class enqueues uses this one job id with the Registration service.
    private static int jobId = 1000;

    // Set when an activity starts and cleared when that same activity is destroyed; track passes
    // it to linkEngage, so it can be null there.
    public static Activity currentActivity1 = null;

    /**
     * This method will enable life-cycle callbacks for the application
     * and register the user
     *
     * @param application The Application Object
     * @param app_id      Application Id
     * @param sender_id   Sender ID from Google Console
     * @param identity    User Identity
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static synchronized void register(final Application application, String app_id, String sender_id, String identity) {
        // The app id is also kept in "MyPref" because track reads it from there rather than from
        // the static field.
        SharedPreferences pref = application.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("applicationId", app_id);
        editor.commit();
        applicationId = app_id;
        senderId = sender_id;

        Log.d(TAG, "NetcoreSDK getAdId " + API.getAdId(application.getBaseContext()));
        //Check if developer hasn't provided application/context object
        if (application == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.d(TAG, "Application instance is null/system API is too old");
            return;
        }
        //Check if the lifecycle callbacks are already registered once
        if (registered) {
            Log.d(TAG, "Lifecycle callbacks have already been registered");
            return;
        }
        //Create an instance of SmartechEngage (if not already available)
        //and get it's instance. This way, you do not have to initialize the object everywhere in code
        final SmartechEngage smt;
        // getInstance can throw when credentials or permissions are missing; returning before the
        // flag is set lets a later call try again.
        try {
            smt = SmartechEngage.getInstance(application.getApplicationContext());
        } catch (Exception e) {
            Log.d(TAG, "Credentials not available/permissions not satisfied. Refer to the SDK documentation for more details");
            return;
        }
        //Set to true, since lifecycle callbacks will be registered with this invocation
        registered = true;

        //Register for dependency activity life cycle changes
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                try {
                    smt.activityCreated(activity);
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Marks the started activity as current and the app as in the foreground, outside
                // the try block used by the other callbacks.
                setCurrentActivity1(activity);
                SmartechEngage.setAppForeground(true);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The count goes up on each resume and is cleared to zero on any destroy, so it
                // counts resumes since the last destroy.
                try {
                    //Increase activity count for current activity
                    SmartechEngage.activityCount++;
                    smt.activityResumed(activity);
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                try {
                    smt.activityPaused(activity);
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                //Reset activity count to zero
                SmartechEngage.activityCount = 0;
                // A destroyed activity is not kept for track to hand on; the next start sets one.
                if (getCurrentActivity1() == activity) {
                    setCurrentActivity1(null);
                }
            }
        });
        // The registration intent is enqueued before the launch event; both use the application
        // context and not the activity.
        register(application.getApplicationContext(), identity, Prefs.SIGNUP_REGISTER);
        launch(application.getApplicationContext(), identity, "");
    }

    // Hands an activity to the engage instance as if it had resumed; any error, including one from
    // a null activity, is swallowed.
    private static void linkEngage(Context context, Activity thisActivity) {
        try {
            SmartechEngage smt = SmartechEngage.getInstance(context);
            smt.activityResumed(thisActivity);
        } catch (Throwable ignored) {
        }
    }

    // Builds an intent aimed at the SmartechEngage class but enqueues it as work for the
    // Registration service.
    private static void sendidle(Context context, String action) {
        Intent intent = new Intent(context, SmartechEngage.class);
        intent.setAction(action);
        JobIntentService.enqueueWork(context, Registration.class, jobId, intent);
    }

    public static Activity getCurrentActivity1() {
        return currentActivity1;
    }

    public static void setCurrentActivity1(Activity act) {
        currentActivity1 = act;
    }

    // Refreshes location first, then writes the registration fields and enqueues the register
    // action. The session id is the current time in milliseconds and is written only here, so
    // later track and login intents reuse the id of the most recent registration.
    private static synchronized void register(Context context, String identity, int eventid) {
        new Registration().updateLocation(context);
        SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        long sessionid = System.currentTimeMillis();
        // A null or empty app id skips all writes and the intent, so nothing reaches the service.
        if (!(applicationId == null || applicationId.equalsIgnoreCase(""))) {
            editor.putString("app_id", applicationId);
            editor.putString("sender_id", senderId);

            SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor ueditor = pref.edit();
            // The user agent goes to "MyPref", separate from the settings file the intent is built
            // from.
            ueditor.putString("userAgent", SmartechEngage.getDefaultUserAgentString(context));
            ueditor.commit();

            editor.putString("registeredapppkg", context.getPackageName());
            // Records the runtime class of the given context, which is the application context
            // when called from register(Application, ...).
            editor.putString("registeredappclass", context.getClass().toString());
            editor.putString("identity", identity);
            editor.putString("eventid", String.valueOf(eventid));
            editor.putString("sessionid", String.valueOf(sessionid));
            editor.putString("tx", String.valueOf(System.currentTimeMillis()));
            editor.apply();
            sendRegistrationIntent(context, "com.netcore.registration.register");
        } else {
            Log.e(TAG, "Configuration invalid");
            Log.d(TAG, "Invalid Configuration, Please make sure you have included meta-tag  <meta-data\n" +
                    "android:name=\"com.netcore.sdk.ApplicationId\"\n" +
                    "android:value=\"@string/app_id\" /> app id within application tag in manifest");
        }
    }

    /**
     * This method will deregister the user
     *
     * @param identity The user identity
     * @param eventid  The event id sent with the deregistration
     */
    public static synchronized void deregister(Context context, String identity, int eventid) {
        // Writes without checking the app id; the deregister action is dropped by
        // sendRegistrationIntent when expiredFlag is 1.
        SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_id", applicationId);
        editor.putString("sender_id", senderId);
        editor.putString("identity", identity);
        editor.putString("eventid", String.valueOf(eventid));
        editor.putString("tx", String.valueOf(System.currentTimeMillis()));
        editor.apply();
        sendRegistrationIntent(context, "com.netcore.registration.deregister");
    }

    /**
     * This method will login the user by passing a string identity
     *
     * @param identity The user identity
     */
    public static synchronized void login(Context context, String identity) {
        // Order matters: the fields are stored and Identity is updated before sendLoginIntent
        // reads the stored identity back and compares it with the "MyPref" identity.
        new Registration().updateLocation(context);
        SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_id", applicationId);
        editor.putString("tx", String.valueOf(System.currentTimeMillis()));
        editor.putString("identity", identity);
        editor.putString("eventid", String.valueOf(Prefs.LOGIN));
        editor.apply();
        Identity.getInstance().login(context, identity);
        sendLoginIntent(context, "com.netcore.registration.login");
    }

    private static synchronized void launch(Context context, String identity, String payload) {
        // A missing "firstrun" key reads as true. Example: on the first run FIRST_LAUNCH is
        // tracked and the key becomes false; every later run tracks APP_LAUNCH.
        boolean isfirstrun = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("firstrun", true);
        if (isfirstrun) {
            NetcoreSDK.track(context, identity, Prefs.FIRST_LAUNCH, "");
            // commit writes synchronously, so the false value is on disk before any later launch
            // reads it.
            context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
        } else {
            NetcoreSDK.track(context, identity, Prefs.APP_LAUNCH, "");
        }

    }

    // Stores the profile as its JSON string; no eventid or tx is written, so the profile intent
    // carries only app id, push id, identity and details.
    public static synchronized void profile(Context context, String identity, JSONObject profileDetails) {
        SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_id", applicationId);
        editor.putString("identity", identity);
        editor.putString("profileDetails", profileDetails.toString());
        editor.apply();
        sendProfileIntent(context, "com.netcore.analytics.profilePush");
    }

    /**
     * This method will logout the current user
     */
    public static synchronized void logout(Context context, String identity) {
        // Stores the logged-out identity with flag true in "MyPref". A later login to a different
        // identity sees this and takes the other branch in sendLoginIntent.
        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor peditor = pref.edit();
        peditor.putString("identity", identity);
        peditor.putBoolean("flag", true);
        peditor.commit();
        SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_id", applicationId);
        editor.putString("tx", String.valueOf(System.currentTimeMillis()));
        editor.putString("identity", identity);
        editor.putString("eventid", String.valueOf(Prefs.LOGOUT));
        editor.apply();
        Identity.getInstance().logout(context);
        sendRegistrationIntent(context, "com.netcore.registration.logout");
    }

    // Re-sends the register action with whatever fields were last stored; this action is not
    // blocked by the expired flag.
    static synchronized void refresh(Context context) {
        sendRegistrationIntent(context, "com.netcore.registration.register");
    }

    /**
     * This method is used to track any event
     *
     * @param identity The user identity
     * @param eventid  The event id
     * @param payload  The event payload
     */
    public static synchronized void track(Context context, String identity, int eventid, String payload) {
        // Engage flags are set before linkEngage runs, so the resume handling sees this event id
        // and payload. A FIRST_LAUNCH event also stores the identity with flag false in "MyPref".
        new Registration().updateLocation(context);
        if (eventid == Prefs.FIRST_LAUNCH) {
            SmartechEngage.setRuleFlag(true);
            SmartechEngage.setFirstEventFire(true);
            SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("flag", false);
            editor.putString("identity", identity);
            editor.commit();
        }
        if (eventid == Prefs.APP_LAUNCH) {
            SmartechEngage.setLaunchEventFire(true);
        }
        SmartechEngage.setRuleFlag(true);
        SmartechEngage.setPopUPFlag(true);
        SmartechEngage.setEventFire(eventid);
        SmartechEngage.setpayload(payload);


        // Passes the current activity, which is null if none has started or the last one was
        // destroyed.
        linkEngage(context, getCurrentActivity1());
        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Read from "MyPref" with an empty default, so it holds whatever register last stored
        // there rather than the static field.
        String application_Id = pref.getString("applicationId", "");
        SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_id", application_Id);
        editor.putString("eventid", String.valueOf(eventid));
        editor.putString("tx", String.valueOf(System.currentTimeMillis()));
        editor.putString("identity", identity);
        editor.putString("payload", payload);
        editor.apply();
        sendAppEventTrackingIntent(context, "com.netcore.analytics.eventTracking");
    }

    // Forwards the received bundle as a delivered event, subject to the expired flag.
    protected static void onDelivered(Context context, Bundle data) {
        sendNotificationIntent(context, Notification.DELIVERED_ACTION, null, data, null, null);
    }

    // After enqueuing the opened event, the row whose "trid" matches the bundle is marked read in
    // the local database.
    public static void onOpened(Context context, Bundle data, String deeplink) {
        sendNotificationIntent(context, Notification.OPENED_ACTION, null, data, deeplink, null);
        DbAdapter dba = new DbAdapter(context);
        dba.updateStatusToRead(data.getString("trid"));
    }

    // Sends the reply text with its trid; the reply case ignores the expired flag.
    protected static void onActionTaken(Context context, String trid, String actionReply) {
        sendNotificationIntent(context, Notification.REPLY_ACTION, trid, null, null, actionReply);
    }

    // Builds the event intent entirely from stored settings, so it reflects the last values track
    // wrote; a missing identity becomes a null extra.
    private static void sendAppEventTrackingIntent(Context context, String action) {
        if (checkExpiredFlag(context) != 1) {
            SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
            Intent intent = new Intent(context, Registration.class);
            intent.putExtra("appid", NetcoreSDK.applicationId);
            intent.putExtra("pushid", Identity.getInstance().getPushId(context));
            intent.putExtra("identity", settings.getString("identity", null));
            intent.putExtra("eventid", settings.getString("eventid", ""));
            intent.putExtra("tx", settings.getString("tx", ""));
            intent.putExtra("sessionid", settings.getString("sessionid", ""));
            intent.putExtra("payload", settings.getString("payload", ""));
            intent.setAction(action);
            JobIntentService.enqueueWork(context, Registration.class, jobId, intent);
        }
    }

    private static void sendNotificationIntent(Context context, String action, String trid, Bundle data, String deepLink, String actionReply) {
        // An action outside the three known constants enqueues nothing.
        switch (action) {
            case Notification.DELIVERED_ACTION:
                if (checkExpiredFlag(context) != 1) {
                    Intent intent = new Intent(context, Registration.class);
                    intent.putExtra(Notification.NOTIF_BUNDLE_DATA, data);
                    intent.setAction(action);
                    JobIntentService.enqueueWork(context, Registration.class, jobId, intent);
                }
                break;
            case Notification.OPENED_ACTION:
                if (checkExpiredFlag(context) != 1) {
                    SharedPreferences prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The deep link and the open time are kept in "MyPref" as attribution data
                    // before the opened intent is enqueued.
                    editor.putString("attributionParams", Uri.parse(deepLink).toString());
                    editor.putLong("attributionSession", System.currentTimeMillis());
                    editor.commit();

                    Intent intent = new Intent(context, Registration.class);
                    intent.putExtra(Notification.NOTIF_BUNDLE_DATA, data);
                    intent.setAction(action);
                    JobIntentService.enqueueWork(context, Registration.class, jobId, intent);
                }
                break;
            // Reply intents are enqueued regardless of expiredFlag.
            case Notification.REPLY_ACTION:
                Intent intent = new Intent(context, Registration.class);
                intent.putExtra("trid", trid);
                intent.putExtra("actionReply", actionReply);
                intent.setAction(action);
                JobIntentService.enqueueWork(context, Registration.class, jobId, intent);
                break;
            default:
                break;
        }
    }

    private static void sendRegistrationIntent(Context context, String action) {
        // Example: with expiredFlag 1, a logout or deregister action enqueues nothing, but the
        // register action is still enqueued.
        if (action.equals("com.netcore.registration.register") || (checkExpiredFlag(context) != 1)) {
            SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
            Intent intent = new Intent(context, Registration.class);
            intent.putExtra("appid", NetcoreSDK.applicationId);
            intent.putExtra("pushid", Identity.getInstance().getPushId(context));
            intent.putExtra("identity", settings.getString("identity", null));
            intent.putExtra("eventid", settings.getString("eventid", ""));
            intent.putExtra("tx", settings.getString("tx", ""));
            intent.putExtra("sessionid", settings.getString("sessionid", ""));
            intent.putExtra("payload", settings.getString("payload", ""));
            intent.setAction(action);
            JobIntentService.enqueueWork(context, Registration.class, jobId, intent);
        }
    }

    // The stored identity is compared with the "MyPref" identity. If they differ and flag is true
    // (set by logout), API.loadLastIdentity is given the new identity. Both branches add the same
    // push id.
    private static void sendLoginIntent(Context context, String action) {
        if (checkExpiredFlag(context) != 1) {
            SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
            SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            String lastidentity = pref.getString("identity", null);
            Boolean flag = pref.getBoolean("flag", false);
            Intent intent = new Intent(context, Registration.class);
            intent.putExtra("appid", NetcoreSDK.applicationId);
            intent.putExtra("identity", settings.getString("identity", null));
            intent.putExtra("eventid", settings.getString("eventid", ""));
            intent.putExtra("tx", settings.getString("tx", ""));
            intent.putExtra("sessionid", settings.getString("sessionid", ""));
            intent.putExtra("payload", settings.getString("payload", ""));
            if (!settings.getString("identity", null).equals(lastidentity) && flag) {
                intent.putExtra("pushid", Identity.getInstance().getPushId(context));
                API.loadLastIdentity(settings.getString("identity", null));
            } else {
                intent.putExtra("pushid", Identity.getInstance().getPushId(context));
            }
            intent.setAction(action);
            JobIntentService.enqueueWork(context, Registration.class, jobId, intent);
        }
    }

    // Sends only app id, push id, identity and the stored profile JSON, all read from settings.
    private static void sendProfileIntent(Context context, String action) {
        if (checkExpiredFlag(context) != 1) {
            SharedPreferences settings = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
            Intent intent = new Intent(context, Registration.class);
            intent.putExtra("appid", NetcoreSDK.applicationId);
            intent.putExtra("pushid", Identity.getInstance().getPushId(context));
            intent.putExtra("identity", settings.getString("identity", null));
            intent.putExtra("profileDetails", settings.getString("profileDetails", ""));
            intent.setAction(action);
            JobIntentService.enqueueWork(context, Registration.class, jobId, intent);
        }
    }

    // Returns the stored int, 0 when absent; only the value 1 stops sending.
    private static int checkExpiredFlag(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("expiredFlag", 0);
    }

    // Reads the stored notifications from the local database as a JSON array.
    public static JSONArray getNotifications(Context context) {
        DbAdapter db = new DbAdapter(context);
        return db.getNotifications();
    }

    public static void setPushIcon(Context context, int icon_id) {
        SharedPreferences spIcon = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor spIconEditor = spIcon.edit();
        spIconEditor.putInt("icon_id", icon_id);
        spIconEditor.apply();
    }

    // Falls back to the app's own icon when no icon was set. Example: after setPushIcon(ctx, 42)
    // this returns 42.
    public static int getPushIcon(Context context) {
        SharedPreferences spIcon = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        return spIcon.getInt("icon_id", context.getApplicationInfo().icon);
    }

    // Hands a data bundle to a new messaging service instance and returns its result.
    private static boolean handleNotification(Context context, Bundle s) {
        GoogleMessagingService gcm = new GoogleMessagingService();
        return gcm.handleDataMessage(context, s);
    }
}
