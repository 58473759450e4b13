/*
 * Exercises MyFirebaseMessagingService under Robolectric by feeding it data-only RemoteMessages.
 * It inspects the resulting notification, its channel, its icons and its tap intent, plus the
 * local broadcast and the token and toast hand-offs. receive builds each message and insists on
 * exactly one active notification, so tests that post twice cancel all notifications between
 * posts. Broadcasts and toasts are checked only after idling the main looper, because the service
 * posts them there.
 */
package net.calmerel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // create() runs the service's onCreate, so it has a context for system services and
        // resources.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes alternating keys and values, so an odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private Notification receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage("sender-1", data));
        StatusBarNotification[] posted = notificationManager.getActiveNotifications();
        // Exactly one notification may be active, so any earlier ones must be cancelled first.
        assertEquals(1, posted.length);
        return posted[0].getNotification();
    }

    @Test
    public void messagePostsNotificationThatOpensItsUrlAndIsBroadcast() {
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(MyFirebaseMessagingService.ACTION_RECEIVED_MESSAGE));

        Notification notification = receive("title", "Match day", "message", "Kick-off at eight",
                "notification_id", "42", "action_url", "https://app.example/match/9",
                "channel_id", "matches", "channel_name", "Matches");

        // The notification id is parsed from the "notification_id" string, here "42".
        assertEquals(42, notificationManager.getActiveNotifications()[0].getId());
        assertEquals("Match day", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Kick-off at eight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("matches", notification.getChannelId());
        assertEquals("Matches", notificationManager.getNotificationChannel("matches").getName().toString());
        // No "notif_icon" field is given, so the white default icon is used.
        assertEquals(R.drawable.notification_icon_white, notification.getSmallIcon().getResId());
        assertEquals(service.getResources().getColor(R.color.notification_color), notification.color);
        assertNotNull(notification.getLargeIcon());
        // getSavedIntent returns the intent wrapped in the PendingIntent that a tap would fire.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app.example/match/9", tap.getStringExtra("url"));

        // LocalBroadcastManager delivers on the main looper, so nothing is received until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // The original message travels in the broadcast as a Parcelable extra.
        RemoteMessage message = received.get(0).getParcelableExtra(MyFirebaseMessagingService.ACTION_MESSAGE);
        assertEquals("Match day", message.getData().get("title"));
    }

    @Test
    public void missingIdAndChannelFieldsFallBackToDefaults() {
        Notification notification = receive("title", "News", "message", "Read it");

        int id = notificationManager.getActiveNotifications()[0].getId();
        // Without "notification_id" the id is only checked to fall between 1000 and 9998.
        assertTrue(String.valueOf(id), id >= 1000 && id <= 9998);
        assertEquals("default", notification.getChannelId());
        assertEquals("Default", notificationManager.getNotificationChannel("default").getName().toString());
        notificationManager.cancelAll();

        // With "channel_id" but no "channel_name", the channel is named after its id.
        receive("notification_id", "3", "channel_id", "news");
        assertEquals("news", notificationManager.getNotificationChannel("news").getName().toString());
    }

    @Test
    public void notifIconNamesTheSmallIconElseTheDefaultOne() {
        assertEquals(R.drawable.notification_icon,
                receive("notification_id", "1", "notif_icon", "notification_icon").getSmallIcon().getResId());
        notificationManager.cancelAll();
        // An icon name with no matching drawable falls back to the white default.
        assertEquals(R.drawable.notification_icon_white,
                receive("notification_id", "2", "notif_icon", "no_such_icon").getSmallIcon().getResId());
    }

    @Test
    public void imagesAreFetchedFromTheirUrlsAndAnUnreachableOneIsLeftOut() throws Exception {
        // This path is relative, so the test must run with the module folder as its working
        // directory.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon.png"));
        // Port 0 makes the system pick a free port, which is read back on the next lines.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length matches the body exactly, so the client reads the whole PNG.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Notification notification = receive("notification_id", "1",
                    "image_url", base + "/picture.png", "large_icon", base + "/icon.png");
            assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
            assertNotNull(notification.getLargeIcon());
        } finally {
            server.stop(0);
        }
        notificationManager.cancelAll();

        // The server has stopped, so this same URL is unreachable. The notification is still
        // posted, just without a picture.
        Notification notification = receive("notification_id", "2", "image_url", base + "/picture.png");
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void newTokenIsStoredForThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling first stores the token fetched at launch, so the value checked afterwards is the
        // one onNewToken stored.
        shadowOf(Looper.getMainLooper()).idle();

        service.onNewToken("fresh-token");

        assertEquals("fresh-token", activity.getToken());
    }

    @Test
    public void toastFromServiceShowsOnMainThread() {
        service.ShowToastInIntentService("Message saved");
        // No toast appears yet, because the service posts it to the main looper.
        assertNull(ShadowToast.getLatestToast());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Message saved", ShadowToast.getTextOfLatestToast());
        // This toast is long, unlike the short one the activity's bridge shows.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
