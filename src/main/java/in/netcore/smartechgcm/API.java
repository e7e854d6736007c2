/*
 * Builds the JSON request bodies this SDK sends for register, deregister, login, logout, profile
 * updates, notification delivered/open/reply, and app events. Each builder first calls
 * loadAppInfo, which overwrites the shared static fields with fresh app, device and
 * saved-preference values. It then writes ids, a cts stamp and the advertising id from getAdId,
 * and most builders append campaign attribution through checkAttribution before closing the
 * object. The static fields are shared by every builder and thread, so a builder's output reflects
 * whatever loadAppInfo and getAdId last stored.
 */
package in.netcore.smartechgcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class API {

    protected static final String TAG = "API";

    /**
     * Mutable class-wide state, refreshed by loadAppInfo on each builder call; the empty-string
     * defaults matter because the builders test mLat and mLng against "" before writing them.
     */
    protected static String mApplicationId="", mOsType = "", mPushId = "", mIdentity = "";
    protected static String mOsVersion = "", mAppName = "", mAppVersion = "", mSdkVersion = "";
    protected static String mLat = "", mLng = "", lastIdentity = "";
    /**
     * The three action constants label which notification event a body reports; mAdId caches the
     * last advertising id fetched by getAdId and starts as "" until a fetch succeeds.
     */
    protected static String mDaction = "delivered", mOaction = "open", mRaction = "replied", mAdId = "";

    /**
     * The caller supplies all ids here, unlike deliveredJson and openJson, which take theirs from
     * saved preferences; this is the only builder that sends both the new token and the old one
     * read from DbAdapter.
     */
    static JSONStringer registerJson(Context context, String app_id, String push_id, String identity, String token, String eventid, String tx, String sessionid) throws Exception {

        loadAppInfo(context);
        // cts is the local time written as six two-digit fields with no separators, so it is a
        // 12-digit number that Long.valueOf parses without overflow; it is sent as a number, not a
        // string.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String date = format.format(new Date());
        Long cts = Long.valueOf(date);
        String adId = getAdId(context);
        String oldToken = new DbAdapter(context).getOldToken();
        JSONStringer object = new JSONStringer().object();
        object = object.key("appid").value(app_id);
        object = object.key("pushid").value(push_id);
        object = object.key("eventid").value(eventid);
        object = object.key("sessionid").value(sessionid);
        object = object.key("identity").value(identity);
        object = object.key("tx").value(tx);
        object = object.key("token").value(token);
        object = object.key("oldToken").value(oldToken);
        object = object.key("adid").value(adId);
        object = object.key("ostype").value(mOsType);
        object = object.key("make").value(Build.MANUFACTURER);
        object = object.key("model").value(Build.MODEL);
        object = object.key("osversion").value(mOsVersion);
        object = object.key("appname").value(mAppName);
        object = object.key("appversion").value(mAppVersion);
        object = object.key("sdkversion").value(mSdkVersion);
        object = object.key("cts").value(cts);

        // An empty saved coordinate becomes null so JSONStringer writes a JSON null rather than
        // "". The next loadAppInfo call resets the field to "", so this does not carry over
        // between calls.
        if (mLat.equals("")) {
            mLat = null;
        }
        if (mLng.equals("")) {
            mLng = null;
        }
        object = object.key("lat").value(mLat);
        object = object.key("lng").value(mLng);

        // Must run before endObject, because it adds keys to the still-open object.
        object = checkAttribution(context, object);
        object = object.endObject();

        return object;
    }

    /**
     * Carries no identity or token, only the app, push and session ids plus the shared device
     * fields and attribution.
     */
    static JSONStringer deregisterJson(Context context, String app_id, String push_id, String event_id, String tx, String sessionid) throws Exception {


        loadAppInfo(context);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String date = format.format(new Date());
        Long cts = Long.valueOf(date);
        String adId = getAdId(context);
        JSONStringer object = new JSONStringer().object();
        object = object.key("eventid").value(event_id);
        object = object.key("appid").value(app_id);
        object = object.key("pushid").value(push_id);
        object = object.key("cts").value(cts);
        object = object.key("sessionid").value(sessionid);
        object = object.key("tx").value(tx);

        object = object.key("ostype").value(mOsType);
        object = object.key("adid").value(adId);
        object = object.key("make").value(Build.MANUFACTURER);
        object = object.key("model").value(Build.MODEL);
        object = object.key("osversion").value(mOsVersion);
        object = object.key("appname").value(mAppName);
        object = object.key("appversion").value(mAppVersion);
        object = object.key("sdkversion").value(mSdkVersion);

        if (mLat.equals("")) {
            mLat = null;
        }
        if (mLng.equals("")) {
            mLng = null;
        }
        object = object.key("lat").value(mLat);
        object = object.key("lng").value(mLng);

        object = checkAttribution(context, object);
        object = object.endObject();
        return object;
    }

    /**
     * Same device and attribution fields as registerJson but with no token; the key order differs,
     * which JSON consumers ignore.
     */
    static JSONStringer loginJson(Context context, String app_id, String push_id, String identity, String tx, String sessionid, String eventid) throws Exception {

        loadAppInfo(context);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String date = format.format(new Date());
        Long cts = Long.valueOf(date);
        String adId = getAdId(context);
        JSONStringer object = new JSONStringer().object();
        object = object.key("eventid").value(eventid);
        object = object.key("appid").value(app_id);
        object = object.key("pushid").value(push_id);
        object = object.key("identity").value(identity);

        object = object.key("ostype").value(mOsType);
        object = object.key("adid").value(adId);
        object = object.key("make").value(Build.MANUFACTURER);
        object = object.key("model").value(Build.MODEL);
        object = object.key("osversion").value(mOsVersion);
        object = object.key("appname").value(mAppName);
        object = object.key("appversion").value(mAppVersion);
        object = object.key("sdkversion").value(mSdkVersion);
        object = object.key("cts").value(cts);

        if (mLat.equals("")) {
            mLat = null;
        }
        if (mLng.equals("")) {
            mLng = null;
        }
        object = object.key("lat").value(mLat);
        object = object.key("lng").value(mLng);
        object = object.key("sessionid").value(sessionid);
        object = object.key("tx").value(tx);

        object = checkAttribution(context, object);
        object = object.endObject();
        return object;
    }

    /**
     * Same keys as loginJson in a different order.
     */
    static JSONStringer logoutJson(Context context, String app_id, String push_id, String identity, String tx, String sessionid, String eventid) throws Exception {
        loadAppInfo(context);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String date = format.format(new Date());
        Long cts = Long.valueOf(date);
        String adId = getAdId(context);
        JSONStringer object = new JSONStringer().object();
        object = object.key("eventid").value(eventid);
        object = object.key("appid").value(app_id);
        object = object.key("pushid").value(push_id);
        object = object.key("identity").value(identity);
        object = object.key("adid").value(adId);
        object = object.key("cts").value(cts);
        object = object.key("sessionid").value(sessionid);
        object = object.key("tx").value(tx);

        if (mLat.equals("")) {
            mLat = null;
        }
        if (mLng.equals("")) {
            mLng = null;
        }
        object = object.key("lat").value(mLat);
        object = object.key("lng").value(mLng);

        object = object.key("ostype").value(mOsType);
        object = object.key("make").value(Build.MANUFACTURER);
        object = object.key("model").value(Build.MODEL);
        object = object.key("osversion").value(mOsVersion);
        object = object.key("appname").value(mAppName);
        object = object.key("appversion").value(mAppVersion);
        object = object.key("sdkversion").value(mSdkVersion);

        object = checkAttribution(context, object);
        object = object.endObject();

        return object;
    }

    /**
     * Unlike the other builders, this one sends no cts and no attribution; profileDetails is
     * nested as a JSON object value, not as a string.
     */
    static JSONStringer profileJson(Context context, String app_id, String push_id, String identity, JSONObject profileDetails) throws Exception {

        loadAppInfo(context);
        String adId = getAdId(context);
        JSONStringer object = new JSONStringer().object();
        object = object.key("appid").value(app_id);
        object = object.key("pushid").value(push_id);
        object = object.key("adid").value(adId);
        object = object.key("identity").value(identity);
        object = object.key("profileDetails").value(profileDetails);

        object = object.endObject();
        return object;
    }

    // Load App Info
    static void loadAppInfo(Context context) {
        // Sets every shared field the builders read. If the package lookup fails, mAppVersion
        // keeps whatever value it held before.
        mAppName = SmartechEngage.getApplicationName(context);
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mAppVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, e.toString());
        }

        // Ids, identity and coordinates come from "NetcorePrefsFile", while checkAttribution reads
        // a separate "MyPref" file; a missing key reads as "".
        SharedPreferences mPreferences = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        mApplicationId = (mPreferences.getString("app_id", ""));

        mPushId = mPreferences.getString("pushId", "");
        mIdentity = mPreferences.getString("identity", "");

        mOsType = "Android";
        mOsVersion = String.valueOf(Build.VERSION.RELEASE);
        mSdkVersion = "2.2.8";

        mLat = mPreferences.getString("user_latitude", "");
        mLng = mPreferences.getString("user_longitude", "");
    }

    /**
     * Takes appid, pushid and identity from the values loadAppInfo just loaded, so only the
     * notification's trid comes from the caller.
     */
    static JSONStringer deliveredJson(Context context, String trid) throws Exception {

        loadAppInfo(context);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String date = format.format(new Date());
        Long cts = Long.valueOf(date);
        // Sends the current token from DbAdapter; repliedJson sends no token at all.
        String token = new DbAdapter(context).getNewToken();
        String adId = getAdId(context);
        JSONStringer object = new JSONStringer().object();
        object = object.key("cts").value(cts);
        object = object.key("appid").value(mApplicationId);
        object = object.key("pushid").value(mPushId);
        object = object.key("identity").value(mIdentity);
        object = object.key("trid").value(trid);
        object = object.key("ostype").value(mOsType);
        object = object.key("token").value(token);
        object = object.key("adid").value(adId);
        object = object.key("make").value(Build.MANUFACTURER);
        object = object.key("model").value(Build.MODEL);
        object = object.key("osversion").value(mOsVersion);
        object = object.key("appname").value(mAppName);
        object = object.key("appversion").value(mAppVersion);
        object = object.key("sdkversion").value(mSdkVersion);
        // No ""-to-null step here, so an unset coordinate is sent as an empty string, unlike the
        // lifecycle builders.
        object = object.key("lat").value(mLat);
        object = object.key("lng").value(mLng);
        // "delivered"; openJson and repliedJson build the same shape with "open" and "replied".
        object = object.key("action").value(mDaction);

        object = checkAttribution(context, object);
        object = object.endObject();

        return object;
    }

    /**
     * Identical to deliveredJson except that the action value is mOaction.
     */
    static JSONStringer openJson(Context context, String trid) throws Exception {

        loadAppInfo(context);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String date = format.format(new Date());
        Long cts = Long.valueOf(date);
        String token = new DbAdapter(context).getNewToken();
        String adId = getAdId(context);
        JSONStringer object = new JSONStringer().object();
        object = object.key("cts").value(cts);
        object = object.key("appid").value(mApplicationId);
        object = object.key("pushid").value(mPushId);
        object = object.key("identity").value(mIdentity);
        object = object.key("trid").value(trid);
        object = object.key("ostype").value(mOsType);
        object = object.key("token").value(token);
        object = object.key("adid").value(adId);
        object = object.key("make").value(Build.MANUFACTURER);
        object = object.key("model").value(Build.MODEL);
        object = object.key("osversion").value(mOsVersion);
        object = object.key("appname").value(mAppName);
        object = object.key("appversion").value(mAppVersion);
        object = object.key("sdkversion").value(mSdkVersion);
        object = object.key("lat").value(mLat);
        object = object.key("lng").value(mLng);
        object = object.key("action").value(mOaction);

        object = checkAttribution(context, object);
        object = object.endObject();

        return object;
    }

    /**
     * Adds the reply text under "actionReply", fetches no token and skips checkAttribution, so no
     * attribution keys appear in reply bodies.
     */
    static JSONStringer repliedJson(Context context, String trid, String actionTaken) throws Exception {
        loadAppInfo(context);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String date = format.format(new Date());
        Long cts = Long.valueOf(date);
        String adId = getAdId(context);
        JSONStringer object = new JSONStringer().object();
        object = object.key("cts").value(cts);
        object = object.key("appid").value(mApplicationId);
        object = object.key("pushid").value(mPushId);
        object = object.key("identity").value(mIdentity);
        object = object.key("trid").value(trid);
        object = object.key("ostype").value(mOsType);
        object = object.key("adid").value(adId);
        object = object.key("make").value(Build.MANUFACTURER);
        object = object.key("model").value(Build.MODEL);
        object = object.key("osversion").value(mOsVersion);
        object = object.key("appname").value(mAppName);
        object = object.key("appversion").value(mAppVersion);
        object = object.key("sdkversion").value(mSdkVersion);
        object = object.key("lat").value(mLat);
        object = object.key("lng").value(mLng);
        object = object.key("action").value(mRaction);
        object = object.key("actionReply").value(actionTaken);

        object = object.endObject();
        return object;
    }

    /**
     * identity must not be null, since equals is called on it; an empty identity is sent as JSON
     * null. payload must be a JSONObject that is either empty or holds a "payload" array.
     */
    static JSONStringer appEventTracking(Context context, String eventid, String tx, String sessionid, String identity, JSONObject payload) throws Exception {

        loadAppInfo(context);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String date = format.format(new Date());
        Long cts = Long.valueOf(date);
        String adId = getAdId(context);
        JSONStringer object = new JSONStringer().object();
        object = object.key("eventid").value(eventid);
        object = object.key("cts").value(cts);

        object = object.key("appid").value(mApplicationId);
        // eventid and cts are written a second time; JSONStringer does not reject repeated keys,
        // so both copies appear in the output.
        object = object.key("eventid").value(eventid);
        object = object.key("cts").value(cts);
        object = object.key("pushid").value(mPushId);

        if (identity.equals("")) {
            identity = null;
        }
        object = object.key("identity").value(identity);
        object = object.key("ostype").value(mOsType);

        object = object.key("adid").value(adId);
        object = object.key("make").value(Build.MANUFACTURER);
        object = object.key("model").value(Build.MODEL);
        object = object.key("osversion").value(mOsVersion);
        object = object.key("appname").value(mAppName);
        object = object.key("appversion").value(mAppVersion);
        object = object.key("sdkversion").value(mSdkVersion);

        if (mLat.equals("")) {
            mLat = null;
        }
        if (mLng.equals("")) {
            mLng = null;
        }
        object = object.key("lat").value(mLat);
        object = object.key("lng").value(mLng);

        object = object.key("tx").value(tx);
        object = object.key("sessionid").value(sessionid);

        // An empty JSONObject prints as "{}", two characters, so this skips it. Anything longer
        // must contain a "payload" array, or getJSONArray throws a JSONException that propagates
        // out through throws Exception.
        if(!(payload.toString().length() <= 2)){
            object = object.key("payload").value(payload.getJSONArray("payload"));
        }

        object = checkAttribution(context, object);
        object = object.endObject();

        return object;
    }

    static void loadLastIdentity(String identity) {
        lastIdentity = identity;
    }

    /**
     * Appends the saved campaign query parameters to an open object, but only within one hour of
     * the saved session time, and returns the same stringer so callers can keep chaining.
     */
    private static JSONStringer checkAttribution(Context context, JSONStringer object) {

        SharedPreferences preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // The attribution parameters are stored as a whole URI string, and the query string is
        // parsed out of it.
        Uri uri = Uri.parse(preferences.getString("attributionParams", ""));
        // With the default 0 the elapsed time equals the current epoch milliseconds, far above one
        // hour, so nothing is added when no session was ever saved.
        long attributionSession = preferences.getLong("attributionSession", 0L);

        Set<String> attrilist;
        attrilist = uri.getQueryParameterNames();

        try {

            // 3600000 ms is 60 minutes. For example, a session saved 59 minutes ago adds its
            // parameters, and one saved 61 minutes ago adds none.
            if ((System.currentTimeMillis() - attributionSession) < 3600000) {

                // The three __stm_ keys are renamed to short codes, __sta is dropped, and every
                // other parameter is copied under its own name, so a query key that matches a body
                // key already written would appear twice.
                for (String key : attrilist) {
                    if (key.equals("__stm_id")) {
                        object = object.key("atci").value(uri.getQueryParameter(key));
                    } else if (key.equals("__stm_medium")) {
                        object = object.key("atcm").value(uri.getQueryParameter(key));
                    } else if (key.equals("__stm_source")) {
                        object = object.key("atcs").value(uri.getQueryParameter(key));
                    } else if (!key.equals("__sta")) {
                        object = object.key(key).value(uri.getQueryParameter(key));
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
        return object;
    }
    /**
     * Off the main thread, as in the body builders, the id is fetched before mAdId is returned. The
     * main thread may not wait on Play services, so there the fetch runs on a background thread and
     * this returns the cached mAdId at once.
     */
    public static String getAdId(Context mContext){

        // Writes the shared mAdId from whichever thread runs it, including the AsyncTask pool when
        // called from the main thread.
        Runnable fetch = new Runnable() {
            @Override
            public void run() {

                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    // A real id replaces the cache; a null or empty id stores null, so later
                    // bodies send adid as JSON null until a fetch returns a real id.
                    if(!(adInfo.getId() == null || adInfo.getId().equals(""))) {
                        mAdId = adInfo.getId();
                    }
                    else {
                        mAdId = null;
                        Log.e(TAG,"run: unable to fetch Ad id : null");
                    }
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException exception) {
                    Log.e(TAG,"run: unable to fetch Ad id : " + exception.getMessage());
                }
            }
        };
        // On the main thread the first call in a process returns the initial "" because the
        // background fetch has not finished; later calls return the last value it stored.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(fetch);
        } else {
            fetch.run();
        }
        return mAdId;
    }
}
