/*
 * Runs background work items for push messaging: each intent's action picks one handler, which
 * reads the intent extras, builds a JSON body through API and POSTs it with sendToServer to an
 * endpoint from Prefs. Requests that fail or get a non-200 reply are stored in a DbAdapter queue,
 * and appEventTracking replays that queue through lostActivity before sending a new event when a
 * network is up. register also obtains a GCM token, stores it, and sets an expiry flag from the
 * server reply. A separate location path, started by updateLocation, uses Google Play Services
 * when present and LocationManager otherwise, and writes the first fix it gets to shared
 * preferences.
 */
package in.netcore.smartechgcm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One object serves as the work handler and as the listener for both location sources, so the
 * location fields below carry state from updateLocation into the callbacks that later fire on this
 * same instance.
 */
public class Registration extends JobIntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Set only in useNativeLocationAPI, which also registers the native listener, so it is
     * non-null whenever updatePrefs is called from a native fix.
     */
    LocationManager locationManager;
    String availableProvider = "";
    LocationRequest locationRequest;
    /**
     * Built in updateLocation; onConnected requests fused updates through it and updatePrefs
     * disconnects it after the first fused fix.
     */
    GoogleApiClient googleApiClient;

    /**
     * Both are assigned at the start of updateLocation and written by updatePrefs, so no location
     * callback may run before updateLocation has.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    PendingResult<LocationSettingsResult> pendingResult;
    LocationSettingsRequest.Builder locSettingsBuilder;
    final static String TAG = "Registration";


    /**
     * Intent actions that onHandleWork dispatches on; the delivered and opened actions are
     * compared there as inline literals instead. PROFILE_PUSH here is an action name, while
     * Prefs.PROFILE_PUSH is the endpoint URL.
     */
    protected final static String LOGOUT_ACTION = "com.netcore.registration.logout", REGISTER_ACTION = "com.netcore.registration.register", LOGIN_ACTION = "com.netcore.registration.login",
            DEREGISTER_ACTION = "com.netcore.registration.deregister", APP_EVENT_TRACK = "com.netcore.analytics.eventTracking", PROFILE_PUSH = "com.netcore.analytics.profilePush",
            REPLY_ACTION = "com.netcore.notification.replied";


    /**
     * Persistent queue of failed requests: sendToServer inserts into it, and lostActivity deletes
     * and resends its entries. It is created with this service as its context when the service
     * object is constructed.
     */
    DbAdapter helper = new DbAdapter(this);
    /**
     * Units follow the APIs they feed: intervals and minimum time in milliseconds, minimum
     * distance in meters. Zero for both native minimums asks for updates as often as the provider
     * supplies them.
     */
    final static long
            MIN_TIME_INTERVAL = 0,
            MIN_DISTANCE_INTERVAL = 0,
            INTERVAL = 5000,
            FASTEST_INTERVAL = 1000;
    final static int REQUEST_CHECK_SETTINGS = 100;

    /**
     * JobIntentService delivers work items one at a time on a background thread. The checks are
     * separate ifs, but every action string is distinct, so at most one handler runs per intent;
     * an unknown or missing action does nothing.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(REGISTER_ACTION)) {
                register(intent);
            }
            if (intent.getAction().equals(DEREGISTER_ACTION)) {
                deregister(intent);
            }

            if (intent.getAction().equals(LOGIN_ACTION)) {
                login(intent);
            }

            if (intent.getAction().equals(LOGOUT_ACTION)) {
                logout(intent);
            }

            if (intent.getAction().equals("com.netcore.notification.delivered")) {
                isDelivered(intent);
            }

            if (intent.getAction().equals("com.netcore.notification.opened")) {
                isOpened(intent);
            }

            if (intent.getAction().equals(APP_EVENT_TRACK)) {
                appEventTracking(intent);
            }

            if (intent.getAction().equals(PROFILE_PUSH)) {
                profilePush(intent);
            }

            if (intent.getAction().equals(REPLY_ACTION)) {
                isReplied(intent);
            }
        }
    }

    /**
     * Token fetch, local storage and the server call share one try, so any step that throws stops
     * the later ones and is only logged.
     */
    private void register(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Uses scope "GCM" with the configured sender id; getToken blocks on the network and
            // must stay off the main thread, which onHandleWork is.
            String token = instanceID.getToken(NetcoreSDK.senderId, "GCM", null /* default */);

            DbAdapter db = new DbAdapter(this);
            // The token is stored before the server call, so it is kept locally even when
            // registration with the server fails.
            db.updateToken(token);

            Log.i(TAG, "GCM Registration done");
            String appId = intent.getStringExtra(Prefs.NC_APP_ID);
            String pushId = intent.getStringExtra(Prefs.NC_PUSH_ID);
            String identity = intent.getStringExtra(Prefs.NC_IDENTITY);
            String evtId = intent.getStringExtra(Prefs.NC_EVENT_ID);
            String tx = intent.getStringExtra(Prefs.NC_TX_ID);
            String sessionId = intent.getStringExtra(Prefs.NC_SESSION_ID);

            JSONStringer jsonStringer = API.registerJson(this, appId, pushId, identity, token, evtId, tx, sessionId);
            String response = sendToServer(Prefs.REGISTER_URL, jsonStringer.toString());
            JSONObject object = new JSONObject(response);
            // Reads panelStatus, defaulting to 0 when absent. A failed POST returns "", which is
            // not valid JSON, so the constructor above throws and the flag below keeps its old
            // value.
            int clientStatus = object.optInt(Prefs.NC_PANEL_STATUS, 0);

            SharedPreferences mPrefs = getSharedPreferences(Prefs.PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
            // Stores the inverse: panelStatus 1 gives expiredFlag 0, while 0, 2 or a missing key
            // gives 1. commit writes synchronously before the work item ends.
            mPrefsEditor.putInt(Prefs.PREFS_EXPIRED_FLAG, clientStatus == 1 ? 0 : 1).commit();
        } catch (Exception e) {
            Log.d(TAG, "Failed to register", e);
        }
    }

    /**
     * deleteToken runs first; if it throws, the server is not told and nothing is queued.
     */
    private void deregister(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            instanceID.deleteToken(NetcoreSDK.senderId, "GCM");
            Log.i(TAG, "GCM DeRegistration done");
            String appId = intent.getStringExtra(Prefs.NC_APP_ID);
            String pushId = intent.getStringExtra(Prefs.NC_PUSH_ID);
            String evtId = intent.getStringExtra(Prefs.NC_EVENT_ID);
            String tx = intent.getStringExtra(Prefs.NC_TX_ID);
            String sessionId = intent.getStringExtra(Prefs.NC_SESSION_ID);
            JSONStringer jsonStringer = API.deregisterJson(this, appId, pushId, evtId, tx, sessionId);
            // The reply is ignored; a failed request is still queued inside sendToServer.
            sendToServer(Prefs.DEREGISTER_URL, jsonStringer.toString());
        } catch (Exception e) {
            Log.d(TAG, "Failed to deregister", e);
        }
    }


    private void isDelivered(Intent intent) {
        try {
            // The transaction id comes from the bundle stored under the notification data extra; a
            // bundle without "trid" sends an empty id.
            Bundle mData = intent.hasExtra("com.netcore.notification.intent.data") ? intent.getBundleExtra("com.netcore.notification.intent.data") : null;
            if (mData != null) {
                String trid = mData.containsKey("trid") ? mData.getString("trid") : "";
                JSONStringer jsonStringer = API.deliveredJson(this, trid);
                sendToServer(Prefs.DELIVERY_URL, jsonStringer.toString());
            } else {
                Log.d(TAG, "Failed to send Delivery status");
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to send Delivery status ", e);
        }
    }

    /**
     * Same flow as isDelivered, differing only in the JSON builder and the endpoint.
     */
    private void isOpened(Intent intent) {
        try {
            Bundle mData = intent.hasExtra("com.netcore.notification.intent.data") ? intent.getBundleExtra("com.netcore.notification.intent.data") : null;
            if (mData != null) {
                String trid = mData.containsKey("trid") ? mData.getString("trid") : "";
                JSONStringer jsonStringer = API.openJson(this, trid);
                sendToServer(Prefs.OPENED_URL, jsonStringer.toString());
            } else {
                Log.d(TAG, "Failed to send is opened status");
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to send is opened status ", e);
        }
    }

    /**
     * The six extras are passed straight through, each null when absent from the intent; the reply
     * is ignored.
     */
    private void login(Intent intent) {
        try {
            String appId = intent.getStringExtra(Prefs.NC_APP_ID);
            String pushId = intent.getStringExtra(Prefs.NC_PUSH_ID);
            String identity = intent.getStringExtra(Prefs.NC_IDENTITY);
            String evtId = intent.getStringExtra(Prefs.NC_EVENT_ID);
            String tx = intent.getStringExtra(Prefs.NC_TX_ID);
            String sessionId = intent.getStringExtra(Prefs.NC_SESSION_ID);


            // loginJson takes tx, sessionId, evtId in that order, unlike registerJson's evtId, tx,
            // sessionId; keep the arguments matched to each API signature when editing.
            JSONStringer jsonStringer = API.loginJson(this, appId, pushId, identity, tx, sessionId, evtId);
            sendToServer(Prefs.LOGIN_URL, jsonStringer.toString());


        } catch (Exception e) {
            Log.d(TAG, "Failed to login ", e);
        }

    }

    /**
     * Mirrors login against the logout endpoint, with the same argument order to logoutJson.
     */
    private void logout(Intent intent) {
        try {
            String appId = intent.getStringExtra(Prefs.NC_APP_ID);
            String pushId = intent.getStringExtra(Prefs.NC_PUSH_ID);
            String identity = intent.getStringExtra(Prefs.NC_IDENTITY);
            String evtId = intent.getStringExtra(Prefs.NC_EVENT_ID);
            String tx = intent.getStringExtra(Prefs.NC_TX_ID);
            String sessionId = intent.getStringExtra(Prefs.NC_SESSION_ID);
            JSONStringer jsonStringer = API.logoutJson(this, appId, pushId, identity, tx, sessionId, evtId);
            sendToServer(Prefs.LOGOUT_URL, jsonStringer.toString());
        } catch (Exception e) {
            Log.d(TAG, "Failed to logout", e);
        }
    }

    /**
     * Profile details arrive as a JSON string extra and are parsed here; text that is not a JSON
     * object throws, so nothing is sent or queued.
     */
    private void profilePush(Intent intent) {
        try {
            String applicationId = intent.getStringExtra(Prefs.NC_APP_ID);
            String pushId = intent.getStringExtra(Prefs.NC_PUSH_ID);
            String identity = intent.getStringExtra(Prefs.NC_IDENTITY);
            String profileDetails = intent.getStringExtra(Prefs.NC_PROFILE);
            JSONObject jsonObject = new JSONObject(profileDetails);
            JSONStringer jsonStringer = API.profileJson(this, applicationId, pushId, identity, jsonObject);
            sendToServer(Prefs.PROFILE_PUSH, jsonStringer.toString());
        } catch (Exception e) {
            Log.d(TAG, "Failed to logout", e);
        }
    }

    private void isReplied(Intent intent) {
        try {

            // Unlike isDelivered and isOpened, trid is read from a top-level string extra, not
            // from the notification data bundle.
            String trid = intent.getStringExtra(Prefs.NC_TR_ID);
            String actionTaken = intent.getStringExtra(Prefs.NC_REPLIED);
            JSONStringer jsonStringer = API.repliedJson(this, trid, actionTaken);
            sendToServer(Prefs.REPLIED_URL, jsonStringer.toString());

        } catch (Exception e) {
            Log.d(TAG, "Failed to send is opened status ", e);
        }
    }


    /**
     * Two phases: replay of the offline queue when connected, then the new event. Replaying first
     * sends older requests ahead of this one.
     */
    private void appEventTracking(Intent intent) {
        try {
            // LAST ACTIVITY
            // Executes if connected
            if (isNetworkAvailable()) {
                // getData returns the whole queue as one string in the format lostActivity parses;
                // null or empty means there is nothing to replay.
                String queued = helper.getData();
                if (queued != null) {
                    if (!queued.isEmpty()) {
                        // lostActivity can throw; that jumps to the catch below, skipping the new
                        // event, which is then neither sent nor queued.
                        lostActivity(queued);
                    }
                }
            }

            // Getting Data
            String identity = intent.getStringExtra(Prefs.NC_IDENTITY);
            String evtId = intent.getStringExtra(Prefs.NC_EVENT_ID);
            String tx = intent.getStringExtra(Prefs.NC_TX_ID);
            String sessionId = intent.getStringExtra(Prefs.NC_SESSION_ID);
            String payload = intent.getStringExtra(Prefs.NC_PAYLOAD);

            // A null or empty payload becomes {}, so events without a payload are still sent.
            JSONObject payloadObject = TextUtils.isEmpty(payload) ? new JSONObject() : new JSONObject(payload);
            JSONStringer jsonStringer = API.appEventTracking(this, evtId, tx, sessionId, identity, payloadObject);
            sendToServer(Prefs.APP_EVENT_TRACKING_URL, jsonStringer.toString());

        } catch (Exception e) {
            Log.d(TAG, "Failed to track event", e);
        }
    }




    //**************************Send To Server*******************************//

    private boolean isNetworkAvailable() {
        // Checks only the active network's connected state, not whether the server is reachable; a
        // false result skips replay, but sendToServer still tries the new event.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * POSTs "data=" + json, URL-encoded, as a form body and returns the reply body. Any failure
     * queues url and json in helper and returns "".
     */
    private String sendToServer(String url, String json) {
        // Stays "" on every failure path, so callers get "" for both a network error and a non-200
        // reply.
        String returnString = "";
        try {
            // Example: json {"a":1} becomes data=%7B%22a%22%3A1%7D, matching the form content type
            // set below.
            String data = "data=" + URLEncoder.encode(json, "UTF-8");
            URL urlObj = new URL(url);
            helper.getData();

            // The user agent comes from the PREFS_MY_PREF file, not PREFS_FILE, which register
            // writes.
            SharedPreferences mPrefs = this.getApplicationContext().getSharedPreferences(Prefs.PREFS_MY_PREF, Context.MODE_PRIVATE);
            String userAgent = mPrefs.getString(Prefs.PREFS_USER_AGENT, null);


            HttpURLConnection httpURLConnection = (HttpURLConnection) urlObj.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Accept", "application/json");
            // If no user agent is stored, userAgent is null.
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
            // The body is written and the stream closed before getResponseCode, which completes
            // the request and waits for the reply.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
            outputStreamWriter.write(data);
            outputStreamWriter.flush();
            outputStreamWriter.close();

            // A non-200 reply queues url and json for replay, once: the catch below is not reached.
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                helper.insertData(url, json);
                return returnString;
            }


            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer stringBuffer = new StringBuffer();


            String line;
            // readLine drops line terminators; flag puts the platform separator only between
            // lines, so reply lines "a" and "b" give "a" + separator + "b" with none at the end.
            String lineSeparator = System.getProperty("line.separator");
            boolean flag = false;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(flag ? lineSeparator : "").append(line);
                flag = true;
            }
            bufferedReader.close();
            returnString = stringBuffer.toString();
            Log.d(TAG, "POST: " + url + " ->  " + data + " --- " + httpURLConnection.getResponseCode() + " " + httpURLConnection.getResponseMessage() + "   " + stringBuffer.toString());
        } catch (Exception e) {
            // Queue the request so it can be resent later
            helper.insertData(url, json);
        }


        return returnString;
    }

    /**
     * Queue format: entries split on "///", each one "url|||json", e.g. "u1|||{...}///u2|||{...}".
     * An entry without "|||" makes term[1] throw, and the entries after it are not resent.
     */
    public void lostActivity(String queued) throws Exception {
        // Splitting the input
        String[] terms = queued.split("\\/\\/\\/");
        // Every queued row is in this string, so the rows leave the queue before the resends, by URL.
        for (String entry : terms) {
            // The pipes are escaped because | is regex alternation; an unescaped "|||" would match
            // the empty string. Index 0 is the URL, and queued rows are deleted by that URL.
            helper.delete(entry.split("\\|\\|\\|")[0]);
        }
        // Resending queued requests one by one
        for (int i = 0; i < terms.length; i++) {
            // term[0] is the endpoint and term[1] the JSON body, passed back exactly as they were
            // queued.
            String[] term = terms[i].split("\\|\\|\\|");
            // A failed resend is queued again inside sendToServer and waits for the next replay.
            sendToServer(term[0], term[1]);
        }
    }

    //********************  Location Change ----------------------------------------


    public void updateLocation(final Context context) {


        // Opens the passed context's PREFS_FILE, the same file register writes its expiry flag to.
        settings = context.getSharedPreferences(Prefs.PREFS_FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        if (canAccessLocation(context)) {
            if (hasActiveGooglePlayServices(context)) {

                // Fused request: updates every 5000 ms, no faster than 1000 ms, at high accuracy;
                // only the first fix is kept, since updatePrefs disconnects afterwards.
                locationRequest = new LocationRequest()
                        .setInterval(INTERVAL)
                        .setFastestInterval(FASTEST_INTERVAL)
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

                // connect is asynchronous; fused updates start later in onConnected, not here.
                googleApiClient.connect();

                locSettingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

                // The settings check is answered through the callback below, and its outcome
                // decides whether the native API is started as well.
                pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locSettingsBuilder.build());
                pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                        Status status = locationSettingsResult.getStatus();

                        // SUCCESS only logs, leaving the fix to the fused updates from
                        // onConnected; the two failure codes switch to LocationManager; any other
                        // code does nothing.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                Log.d(TAG, "Google Play Serivces Location is ON.");
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.d(TAG, "Location cannot be fetched.");
                                useNativeLocationAPI(context);
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Log.d(TAG, "Fix settings to fetch location");
                                useNativeLocationAPI(context);
                                break;
                        }
                    }
                });
            } else {
                // Without Play Services no GoogleApiClient is built, so only the native listener
                // can deliver a fix.
                useNativeLocationAPI(context);
            }

        } else {
            // For Logs : Permission Pending OR Denied !
            Log.d(TAG, "Location Permission Pending OR Denied");
        }
    }

    /**
     * Either coarse or fine permission is enough to proceed.
     */
    private boolean canAccessLocation(Context context) {
        return (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Any result other than SUCCESS, such as services missing or needing an update, counts as
     * unavailable and sends updateLocation to the native API.
     */
    private boolean hasActiveGooglePlayServices(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS)
            return true;
        else return false;
    }

    /**
     * Native callback; passes true so updatePrefs removes this listener after the first fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        updatePrefs(location, true);
    }

    /**
     * Provider preference is GPS, then network, then passive, taking the first one enabled.
     */
    private void useNativeLocationAPI(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            availableProvider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            availableProvider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            availableProvider = LocationManager.PASSIVE_PROVIDER;
        }
        // With zero minimum time and distance, the first update comes as soon as the provider has
        // one, and updatePrefs then removes the listener.
        locationManager.requestLocationUpdates(availableProvider, MIN_TIME_INTERVAL, MIN_DISTANCE_INTERVAL, this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Fired once the client from updateLocation connects; the anonymous listener passes false, so
     * updatePrefs disconnects the client instead of touching locationManager.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new com.google.android.gms.location.LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                updatePrefs(location, false);
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Only logs; no native fallback is started from here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed: " + connectionResult.toString());
    }

    /**
     * Example: latitude 12.5 is stored as the string "12.5"; both values are saved as strings, so
     * readers must parse them.
     */
    private void updatePrefs(Location location, boolean isNativeAPI) {
        // Write location updates in Preference File
        editor.putString(Prefs.PREFS_LAT, "" + location.getLatitude());
        editor.putString(Prefs.PREFS_LONG, "" + location.getLongitude());
        // apply writes asynchronously; updates are then stopped on whichever source delivered,
        // making each source one-shot.
        editor.apply();

        // Stop Updates
        if (isNativeAPI)
            locationManager.removeUpdates(this);
        else
            googleApiClient.disconnect();
    }
}
