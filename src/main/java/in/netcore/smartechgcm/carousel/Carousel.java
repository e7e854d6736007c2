/*
 * Collects a notification's texts, icons, deeplink and pages through chained setters, and
 * buildCarousel then posts it in one pass. Each page becomes a RemoteViews item added to the
 * flipper of the expanded view, and its picture is fetched on the calling thread. Every tap
 * target, whether the body or a page, is a broadcast PendingIntent to StateListener. It carries
 * the whole push bundle, its transaction id and the deeplink to open. The setters only store
 * values, so buildCarousel must come last and uses whatever was set by then.
 */
package in.netcore.smartechgcm.carousel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import in.netcore.smartechgcm.Prefs;
import in.netcore.smartechgcm.R;
import in.netcore.smartechgcm.StateListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one notification whose expanded view flips through its items by itself. Each item shows
 * its picture, title and message, and a tap on it opens the item's deeplink through
 * StateListener; a tap elsewhere opens the message's deeplink.
 */
public class Carousel {

    private final Context context;
    private final List<CarouselItem> items = new ArrayList<>();
    private int smallIcon, largeIcon;
    /**
     * deeplink starts empty, so a carousel built without setDeeplink still puts a non-null string
     * in the body's tap intent; the texts stay null until set.
     */
    private String contentTitle, contentText, bigContentTitle, bigContentText, deeplink = "";

    private Carousel(Context context) {
        this.context = context;
    }

    public static Carousel with(Context context) {
        return new Carousel(context);
    }

    /**
     * with() already gives a fresh carousel, so there is nothing to reset here.
     */
    public Carousel beginTransaction() {
        return this;
    }

    public Carousel setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public Carousel setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public Carousel setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
        return this;
    }

    public Carousel setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    public Carousel setBigContentTitle(String bigContentTitle) {
        this.bigContentTitle = bigContentTitle;
        return this;
    }

    public Carousel setBigContentText(String bigContentText) {
        this.bigContentText = bigContentText;
        return this;
    }

    public Carousel setDeeplink(String deeplink) {
        this.deeplink = deeplink;
        return this;
    }

    /**
     * Insertion order becomes both the flipper's child order and each page's request-code offset;
     * nothing stops the same item being added twice.
     */
    public Carousel addCarouselItem(CarouselItem item) {
        items.add(item);
        return this;
    }

    /**
     * Posts the carousel on the library's channel. The bundle is the push itself, handed on with
     * each tap so that the open is reported and the inbox row marked read.
     */
    public void buildCarousel(Bundle bundle) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; below it NotificationCompat ignores the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Prefs.NC_CHANNEL_ID,
                    Prefs.NC_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(Prefs.NC_CHANNEL_DESCRIPTION);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Each tap target gets its own request code, so FLAG_UPDATE_CURRENT keeps their extras apart.
        int requestId = (int) System.currentTimeMillis();
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.carousel_notification);
        bigView.setTextViewText(R.id.carousel_title, bigContentTitle);
        bigView.setTextViewText(R.id.carousel_text, bigContentText);
        for (int i = 0; i < items.size(); i++) {
            CarouselItem item = items.get(i);
            RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.carousel_item);
            itemView.setTextViewText(R.id.carousel_item_title, item.title);
            itemView.setTextViewText(R.id.carousel_item_message, item.message);
            // Only items typed Prefs.NC_CAROUSEL_TYPE_IMG load a picture; an item whose setType
            // was never called keeps the empty default and shows text only.
            if (Prefs.NC_CAROUSEL_TYPE_IMG.equals(item.type)) {
                // A picture that fails to load leaves only this item without one.
                try {
                    // The download blocks until the server answers or the connection fails, so
                    // each picture adds its fetch time to the build.
                    InputStream imageStream = (InputStream) new URL(item.imageUrl).getContent();
                    Bitmap picture = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    itemView.setImageViewBitmap(R.id.carousel_item_image, picture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Pages get request codes after the body's: with requestId 1000 and three pages, the
            // body uses 1000 and the pages 1001, 1002 and 1003, so no two targets share a
            // PendingIntent.
            itemView.setOnClickPendingIntent(R.id.carousel_item, openIntent(bundle, item.deeplink, requestId + 1 + i));
            bigView.addView(R.id.carousel_flipper, itemView);
        }

        // The collapsed view shows the plain title and text, and the custom big view appears only
        // when expanded; auto-cancel removes the notification once its body is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Prefs.NC_CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(openIntent(bundle, deeplink, requestId))
                .setCustomBigContentView(bigView);
        // requestId is also the notification id, so each build posts a new notification beside
        // earlier ones rather than replacing them, unless two builds fall in the same millisecond.
        notificationManager.notify(requestId, builder.build());
    }

    private PendingIntent openIntent(Bundle bundle, String deeplink, int requestCode) {
        Intent intent = new Intent(context, StateListener.class);
        intent.setAction(Prefs.NOTIFICATION_STATE_ACTION);
        // Lets the broadcast reach the receiver even while the app is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.netcore.notification.intent.data", bundle);
        // The transaction id is also copied out as its own extra; it is null when the push bundle
        // had none.
        intent.putExtra(Prefs.NC_TR_ID, bundle.getString(Prefs.NC_TR_ID));
        intent.putExtra(Prefs.NC_DEEP_LINK, deeplink);
        // The tap goes to StateListener as a broadcast, so the receiver, not this class, decides
        // what to open.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
