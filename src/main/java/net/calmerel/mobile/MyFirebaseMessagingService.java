/*
 * Handles incoming push messages. For each message it posts a system notification built from the
 * message's data map, and then re-broadcasts the message inside the app under
 * ACTION_RECEIVED_MESSAGE, with the message in the ACTION_MESSAGE extra. Tapping the notification
 * opens MainActivity with the data's action_url in the "url" extra. Icon and picture downloads run
 * synchronously inside sendNotification, so the notification is posted only after they finish or
 * fail. onNewToken writes the token to the same store that MainActivity reads.
 */
package net.calmerel.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {



    private static final String TAG = "MyFirebaseMsgService";
    private LocalBroadcastManager broadcaster;

    static final public String ACTION_RECEIVED_MESSAGE = "ACTION_RECEIVED_MESSAGE";
    static final public String ACTION_MESSAGE = "ACTION_MESSAGE";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onMessageReceived call, because processMessage uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @SuppressLint("LongLogTag")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData().toString());

        // The notification is posted before the broadcast, so an exception in sendNotification
        // means no broadcast is sent.
        sendNotification(remoteMessage);
        processMessage(remoteMessage);
    }

    private void processMessage(RemoteMessage remoteMessage) {
        Intent intent = new Intent(ACTION_RECEIVED_MESSAGE);
        // RemoteMessage is Parcelable, so the whole message can travel as an extra.
        intent.putExtra(ACTION_MESSAGE, remoteMessage);
        broadcaster.sendBroadcast(intent);
    }

    public void ShowToastInIntentService(final String text) {
        // Posts to the main looper, because message callbacks can run off the main thread and a
        // Toast needs a looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyFirebaseMessagingService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Resolves the small icon named by the "notif_icon" data key, or the default one.
     */
    private int getNotificationIcon(RemoteMessage rm) {
        String notifIcon = rm.getData().get("notif_icon");
        if (notifIcon != null && !notifIcon.isEmpty()) {

            // getIdentifier returns 0 when no drawable has that name, so an unknown name falls
            // through to the default icon.
            int res = getDrawableByName(notifIcon);
            if (res > 0) {
                return res;
            }
        }

        // From Lollipop on, the white variant is used.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        return useWhiteIcon ? R.drawable.notification_icon_white : R.drawable.notification_icon;
    }


    /**
     * Create and show a notification containing the received FCM message.
     */
    @SuppressLint("LongLogTag")
    @TargetApi(Build.VERSION_CODES.O)
    private void sendNotification(RemoteMessage remoteMessage) {
        Log.e(TAG, "sendNotification : " + remoteMessage);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // This value is both the PendingIntent request code and the notification id, so a second
        // message with the same id replaces the first notification.
        int notificationId = getNotificationId(remoteMessage);

        String link = remoteMessage.getData().get("action_url");
        String imageUrl = remoteMessage.getData().get("image_url");
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("message");
        // large icon
        String largeIcon = remoteMessage.getData().get("large_icon");
        // channel
        String channelId = remoteMessage.getData().get("channel_id");
        String channelName = remoteMessage.getData().get("channel_name");

        // default large icon, used in case no image is saved in Drawable resources folder

        if (largeIcon == null || largeIcon.isEmpty()) {
            // This default is resolved as a drawable name; any name that does not resolve is
            // treated below as a URL.
            largeIcon = "notification_icon";
        }
        intent.putExtra("url", link);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        intent.setAction(link);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        boolean isImage = (imageUrl != null && imageUrl.length() > 0);

        // resetting default channel_id in case no custom channel is found
        if (channelId == null) {
            // Only a missing key falls back to "default"; an empty string is kept as the id.
            channelId = "default";
            channelName = "Default";
        }
        // a channel needs a name: its id stands in for a missing one
        if (channelName == null || channelName.isEmpty()) {
            channelName = channelId;
        }

        final Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(getNotificationIcon(remoteMessage))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                ;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setChannelId and setColor exist only from API 26, hence the version check and the
            // separate method.
            setChannelAndColor(notificationBuilder, channelId, getResources().getColor(R.color.notification_color));
        }
        int resourceId = getDrawableByName(largeIcon);
        // A result of 0 means the name matched no drawable, so the string is fetched as an image
        // URL; getBitmapfromUrl returns null when that fails.
        if (resourceId == 0) {
            notificationBuilder.setLargeIcon(getBitmapfromUrl(largeIcon));
        } else {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), resourceId));

        }

        if (isImage) {
            // Blocks until the download finishes or fails.
            Bitmap notificationImage = getBitmapfromUrl(imageUrl);

            notificationBuilder.setStyle(new Notification.BigPictureStyle()
                    .bigPicture(notificationImage)
                    .setSummaryText(message));

        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create device specific notification channel
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not reset settings the user has
            // changed.
            notificationManager.createNotificationChannel(channel);
        }

        // build notification
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    private void setChannelAndColor(Notification.Builder builder, String channelId, int color) {
        builder.setChannelId(channelId);
        builder.setColor(color);
    }

    private int getNotificationId(RemoteMessage rm) {
        String notificationId = rm.getData().get("notification_id");
        if (notificationId == null || notificationId.isEmpty()) {
            Random rn = new Random();

            // Range = 9998 − 1000 + 1 = 8999, so nextInt gives 0..8998, and adding 1000 yields ids
            // from 1000 to 9998.
            int min = 1000;
            int max = 9998;

            int range = max - min + 1;
            return  rn.nextInt(range) + min;
        } else {
            // A non-numeric value throws NumberFormatException, which propagates out of
            // onMessageReceived.
            return Integer.valueOf(notificationId);
        }

    }

    private int getDrawableByName(String drawableName) {
        // Looks only in this app's package and returns 0 when nothing matches.
        return getResources().getIdentifier(drawableName, "drawable", getPackageName());
    }
    /*
 *To get a Bitmap image from the URL received
 * */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            // A malformed URL or a non-HTTP scheme throws, the catch block handles it, and null is
            // returned.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the response is not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            if (connection != null) {
                // Runs on both the success path and the failure path.
                connection.disconnect();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");

        SecurePreferences sp = new SecurePreferences(this, "user-info", MainActivity.SECURITY_KEY, true);

        // Uses the same store name, key and "token" entry that MainActivity.getToken reads.
        sp.put("token", token);
    }
}
