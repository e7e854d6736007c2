/*
 * Turns incoming GCM push messages into system notifications. onMessageReceived reads the title
 * and msgtext fields and drops uninstall messages. It acknowledges delivery, checks the message's
 * identity against the one stored in SharedPreferences, and reads an image URL and sound flag from
 * the action JSON. It then passes the data field to Notification.sendData and calls
 * sendNotification. That method wraps the whole bundle in a broadcast PendingIntent, downloads any
 * image on the calling thread, and posts either big-text or big-picture style.
 */
package in.netcore.smartechgcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GogglemessagingService extends GcmListenerService {

    private static final String TAG = "NetcoreListener";
    SharedPreferences mPreferences;
    private RemoteViews rv = null;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");
        String message = data.getString("msgtext");

        // A message missing title or msgtext is ignored completely and no delivery acknowledgement
        // is sent.
        if (title != null && message != null) {

            // This return happens before onDelivered, so uninstall messages are never
            // acknowledged.
            if (title.equals("NC_UNINSTALL"))
                return;

            //precondition for all notification operation
            //need to send acknowledgement for this received message
            NetcoreSDK.onDelivered(this, data);

            //whether user need to see this notification or not
            //sending user identity along with notification and if it matches with the logged in user
            //than only we will show the notification else not

            String identity = data.getString("identity");

            //getting user logged in indentity
            mPreferences = getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
            // When no identity has been stored, "ANONYMOUS" is used and Identity.isAnonymous
            // decides whether that counts as anonymous.
            String user = mPreferences.getString("identity", "ANONYMOUS");

            //if user identity is anonymous or identity is not present in message we will show the notification
            if (identity != null) {
                // The acknowledgement is already sent, so a message for another user is counted as
                // delivered but not shown.
                if (!Identity.isAnonymous(user)) {
                    if (!identity.equalsIgnoreCase(user)) {
                        return;
                    }
                }
            }

            String imageUrl = "";
            boolean soundenabled = true;
            try {
                // A null action becomes "", which makes JSONObject throw, so the defaults stay: no
                // image and sound on. A valid action with no "sound" key gives optBoolean false,
                // which silences the notification.
                JSONObject actionobj = new JSONObject(data.getString("action") == null ? "" : data.getString("action"));

                imageUrl = actionobj.optString("image");
                soundenabled = actionobj.optBoolean("sound");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            //getting data information
            Notification.sendData(data.getString("data"));

            sendNotification(title, message, data, soundenabled, imageUrl);
        }
    }

    // Creates notification based on title and body received
    synchronized void sendNotification(String title, String msg, Bundle data, boolean playsound, String imageUrl) {

        // If the app's own package cannot be found, no notification is posted.
        try {
            getPackageManager().getApplicationIcon(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // Add data to the intent, the receiving app will parse it
        Intent intent = new Intent();
        // Setting the package keeps the broadcast inside this app, and
        // FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the app even when stopped.
        intent.setAction("com.netcore.lib.notification.state.listener");
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        intent.putExtra("com.netcore.notification.intent.data", data);

        // The cast keeps only the low 32 bits, so the value can be negative. Distinct request
        // codes stop FLAG_UPDATE_CURRENT from replacing the extras of earlier pending
        // notifications.
        int notificationId = (int) System.currentTimeMillis(); // request code derived from the current time

        // Create the PendingIntent
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmap = null;
        try {
            // The download blocks this thread. On an IOException, or if decodeStream returns null,
            // bitmap stays null and the big-text style is kept.
            if (!imageUrl.equalsIgnoreCase("")) {
                URL url = new URL(imageUrl);
                InputStream imageStream = (InputStream) url.getContent();
                bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri defaultSound = null;

        // With sound off, defaultSound stays null and setSound(null) plays nothing.
        if (playsound)
            defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_cast_dark)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true).setSound(defaultSound)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        if (bitmap != null) {

            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            int displayWidth = displayMetrics.widthPixels;

            // For a 1080-pixel-wide display, the picture is scaled to 864 by 540.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setSummaryText(msg)
                    .bigPicture(Bitmap.createScaledBitmap(bitmap, displayWidth - (displayWidth / 5), displayWidth / 2, true)));
        }

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is the request code plus one. Each message gets a new id, so earlier
        // notifications are not replaced.
        notificationManager.notify(++notificationId, builder.build());
    }
}
