/*
 * Handles each incoming GCM message by filtering it, showing it either as a carousel or as a
 * standard notification, reporting delivery through NetcoreSDK.onDelivered and saving the bundle
 * with DbAdapter.insertNotification. onMessageReceived sets the context field to the application
 * context, and the two-argument overload sets it from its caller, so context is set before
 * handleDataMessage(Bundle) runs. sendNotification downloads an optional big picture and adds one
 * button per action entry; each tap or button sends a broadcast to StateListener. The static
 * lastId counter supplies every request code and notification id.
 */
package in.netcore.smartechgcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;

import in.netcore.smartechgcm.carousel.Carousel;
import in.netcore.smartechgcm.carousel.CarouselItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMessagingService extends GcmListenerService {

    private static final String TAG = "NetcoreListener";
    SharedPreferences mPreferences;

    private RemoteViews rv = null;
    private DbAdapter helper;
    /**
     * Set by both entry points before handleDataMessage(Bundle) runs, and read by that method and
     * by sendNotification.
     */
    private Context context;
    // Notification ids and request codes count up from the clock at start, so no two messages share
    // one, nor do they meet those of notifications still shown from an earlier process.
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     *               For Set of keys use bundle.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Log.d(TAG, bundle.toString());
        this.context = this.getApplicationContext();
        handleDataMessage(bundle);
    }

    protected boolean handleDataMessage(Context context, Bundle data)  {
        this.context =  context;
        return handleDataMessage(data);
    }

    /**
     * Returns true only after the message has been handed to a renderer, reported and stored. It
     * returns false when title or msgtext is present with a null or non-string value, when the
     * title is "NC_UNINSTALL", when the message names another identity, or when the action JSON
     * cannot be parsed.
     */
    protected boolean handleDataMessage(Bundle data){

        String title = "";
        String msg ="";
        if(data.containsKey("title")){
            title = data.getString("title");
        }
        if(data.containsKey("msgtext")){
            msg = data.getString("msgtext");
        }

        if(title!= null && msg !=null){
            if (!title.equals("NC_UNINSTALL")){

                String messageIdentity = data.getString("identity");
                mPreferences = context.getSharedPreferences("NetcorePrefsFile", MODE_PRIVATE);
                String deviceIdentity = mPreferences.getString("identity", "");
                // A message with an identity is dropped when the device's stored identity is not
                // anonymous and differs, ignoring case; a message without an identity, or an
                // anonymous device, lets it through.
                if (messageIdentity != null && !Identity.isAnonymous(deviceIdentity) &&
                        !messageIdentity.equalsIgnoreCase(deviceIdentity)) {
                    return false;
                }

                String bgImage = "";
                boolean sound = true;
                String deepLink = "";
                String trId = "";
                JSONArray jsonArrayAction = null;
                try {
                    // Text that is not a JSON object makes this constructor throw JSONException,
                    // which ends in the catch below with false and nothing shown or stored.
                    JSONObject action = new JSONObject(data.getString
                            ("action") == null ? "" : data
                            .getString("action"));
                    bgImage = action.optString("image");
                    // An absent "sound" flag means false.
                    sound = action.optBoolean("sound");
                    deepLink = action.optString("deeplink");
                    trId = data.getString("trid");
                    JSONArray jsonArrayCarousel = action.optJSONArray("carousel");
                    jsonArrayAction = action.optJSONArray("actionButton");
                    // A non-empty carousel array takes the carousel path; an absent or empty one
                    // leads to the standard notification.
                    if (jsonArrayCarousel != null && jsonArrayCarousel.length() > 0) {

                        Carousel carousel = Carousel.with(context).beginTransaction()
                                .setSmallIcon(NetcoreSDK.getPushIcon(context))
                                .setLargeIcon(NetcoreSDK.getPushIcon(context));

                        carousel.setContentTitle(title).setContentText(msg).setBigContentTitle(title)
                                .setBigContentText(msg).setDeeplink(deepLink);

                        // Items are numbered from 0 by position, and an item without imgDeeplink
                        // falls back to the message's deeplink.
                        for (int i = 0; i < jsonArrayCarousel.length(); i++) {
                            JSONObject carouselJson = jsonArrayCarousel.getJSONObject(i);

                            String carouselImgUrl = carouselJson.optString("imgUrl");
                            String carouselImgTitle = carouselJson.optString("imgTitle");
                            String carouselImgMsg = carouselJson.optString("imgMsg");
                            String carouselImgDeeplink = carouselJson.optString("imgDeeplink");

                            String deeplink = carouselImgDeeplink.equals("") ? deepLink : carouselImgDeeplink;

                            CarouselItem mCarouselItem = new CarouselItem(String.valueOf(i),
                                    carouselImgTitle,
                                    carouselImgMsg,
                                    carouselImgUrl,
                                    deeplink);

                            mCarouselItem.setType("IMAGE");

                            carousel.addCarouselItem(mCarouselItem);
                        }

                        carousel.buildCarousel(data);
                    } else {

                        Notification.sendData(data.getString("data"));
                        sendNotification(trId, title, msg, data, sound, bgImage, deepLink,jsonArrayAction);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                // Both paths reach here, so every rendered message is reported and saved as an
                // unread row keyed by trid.
                NetcoreSDK.onDelivered(context, data);
                DbAdapter mHelper = new DbAdapter(context);
                mHelper.insertNotification(data);
                return true;
            } else {
                return false;
            }
        }

        return false;

    }

    /**
     * Synchronized on the service instance, so one message's build and post finish before
     * another's begin on that instance.
     */
    synchronized void sendNotification(String trid, String title, String msg, Bundle bundle, boolean sound,
                                       String imageUrl, String deeplink,JSONArray jsonArrayAction) {

        Bitmap myBitmap = null;

        // Each content PendingIntent gets its own request code; with FLAG_UPDATE_CURRENT a shared
        // code would also share extras.
        int requestId = lastId.incrementAndGet();
        // A tap broadcasts to StateListener with the whole bundle, the trid and the deeplink;
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app in the stopped state.
        Intent intent = new Intent(context, StateListener.class);
        intent.setAction("in.netcore.smartechgcm.NOTIFICATION_LISTENER");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.netcore.notification.intent.data", bundle);
        intent.putExtra("trid",trid);
        intent.putExtra("deeplink",deeplink);
        // pendingIntent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        try {
            // The picture is fetched on the calling thread before the notification is built. A bad
            // URL or a failed fetch throws IOException, which MalformedURLException extends, and
            // leaves myBitmap null with the text style in place; decodeStream also gives null for
            // data it cannot decode.
            if (!imageUrl.equalsIgnoreCase("")) {
                URL imageURL = new URL(imageUrl);
                InputStream imageStream = (InputStream) imageURL.getContent();
                myBitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri sounduri = null;

        // With sound off, the builder gets a null sound URI.
        if (sound) sounduri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // From Android O a notification must name a channel. This one is registered on every call,
        // and registering an existing id again does not add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel("smartechFcmNotification", "SdkNotification", NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.setDescription("smartechSdkNotification");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,"smartechFcmNotification")
                .setSmallIcon(NetcoreSDK.getPushIcon(context))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(sounduri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        // A decoded picture replaces the text style with a big picture scaled to four fifths of
        // the screen width and half of it in height, ignoring the image's own shape; a
        // 1080-pixel-wide screen gives 864 by 540.
        if (myBitmap != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int displayWidth = displayMetrics.widthPixels;
            int paddingwidth = displayWidth / 5;
            int bitmapWidth = displayWidth - paddingwidth;
            int bitmapHeight = displayWidth / 2;
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setSummaryText(msg)
                    .bigPicture(Bitmap.createScaledBitmap(myBitmap, bitmapWidth, bitmapHeight, true)));
        }

        // Each actionButton entry becomes one button whose broadcast carries its name, the trid,
        // its own deeplink and the notification id, plus the whole bundle.
        if(jsonArrayAction!=null &&jsonArrayAction.length()>0) {

            String action_deeplink = "";

            try {
                for (int i = 0; i < jsonArrayAction.length(); i++) {
                    JSONObject actionJsonObject = jsonArrayAction.getJSONObject(i);
                    String action_name = actionJsonObject.optString("actionName");
                    action_deeplink = actionJsonObject.optString("actionDeeplink");

                    // Each button gets its own request code, so FLAG_UPDATE_CURRENT never gives one
                    // button another's action, deeplink and push id.
                    int action_id = lastId.incrementAndGet();

                    Bundle action_bundle = new Bundle();

                    action_bundle.putString("action", action_name);
                    action_bundle.putString("trid", trid);
                    action_bundle.putString("deeplink", action_deeplink);
                    // pushid is requestId, the id the notification is posted under.
                    action_bundle.putInt("pushid", requestId);

                    Intent action_intent = new Intent(context, StateListener.class);
                    action_intent.setAction("in.netcore.smartechgcm.NOTIFICATION_LISTENER");
                    action_intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    action_intent.putExtras(action_bundle);
                    action_intent.putExtra("com.netcore.notification.intent.data", bundle);

                    PendingIntent action_pIntent = PendingIntent.getBroadcast(context, action_id, action_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    //add action button
                    notificationBuilder.addAction(0, action_name, action_pIntent);

                }

            } catch (JSONException e) {

                // A malformed entry stops the loop, but buttons added before it stay on the
                // notification.
                Log.d(TAG, e.toString());

            }
        }

            // The notification is posted under its content request code, which no other message
            // holds, so a new message never replaces a shown one.
            notificationManager.notify(requestId, notificationBuilder.build());

    }
}
