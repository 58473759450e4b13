/*
 * Drives MainActivity under Robolectric and checks what it does through shadow records. It covers
 * the page the WebView last loaded, the started intents, toasts, media players and key handling.
 * Most tests launch the activity, then call the WebViewClient or WebChromeClient callbacks, or the
 * activity's bridge methods, directly. Tests that depend on the push token or on delayed work idle
 * the main looper, so tasks posted during launch run before the assertions.
 */
package net.calmerel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsVersionLoadsSiteAndSwapsSplashForWebAtFullProgress() {
        // setupActivity runs create, start and resume, so the loading done at launch has already
        // happened.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("1.1.13", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        // With no "url" extra, the launch loads the site's root address.
        assertEquals("https://app.example", shadowWebView.getLastLoadedUrl());
        // The activity itself is the object registered under the JavaScript name "Android", so
        // page scripts reach its public bridge methods.
        assertSame(activity, shadowWebView.getJavascriptInterface("Android"));

        View progress = activity.findViewById(R.id.progress);
        // At 50 percent the progress view stays up and the web container stays hidden. Only at 100
        // are the splash and progress views removed and the web container shown.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web).getVisibility());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web).getVisibility());
    }

    @Test
    public void launchLoadsTheUrlExtra() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("url", "https://app.example/news");
        // The intent is passed to buildActivity, so getIntent already carries the extra when
        // onCreate runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("https://app.example/news",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void linksToOtherSitesOpenOutsideTheWebView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false lets the WebView load a page on the site's own host itself, and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/news"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // true means the activity took the link and opened it with an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/", opened.getDataString());
    }

    @Test
    public void credentialsAreSavedEncryptedAndReadBackOnlyBySitePages() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // getCredentials depends on the page the client last saw start, and it returns null before
        // anything is saved.
        client.onPageStarted(webView, "https://app.example/", null);
        assertNull(activity.getCredentials());

        activity.saveCredentials("alice", "s3cret");

        JSONObject credentials = new JSONObject(activity.getCredentials());
        assertEquals("alice", credentials.getString("username"));
        assertEquals("s3cret", credentials.getString("password"));
        // Reads the raw "user-info" file that the activity writes to.
        Map<String, ?> stored = activity.getSharedPreferences("user-info", Context.MODE_PRIVATE).getAll();
        assertFalse(stored.isEmpty());
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            String text = entry.getKey() + "=" + entry.getValue();
            // The field names are checked as well as the values, so the test passes only when
            // preference names are stored encrypted too.
            for (String plain : new String[] {"username", "password", "alice", "s3cret"}) {
                assertFalse(text, text.contains(plain));
            }
        }

        // After a page on another host starts, getCredentials returns null even though the
        // credentials are still stored.
        client.onPageStarted(webView, "https://other.example/", null);
        assertNull(activity.getCredentials());
    }

    @Test
    public void launchFetchesAndStoresThePushToken() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the tasks queued on the main looper, so the token fetched at launch has been
        // stored.
        shadowOf(Looper.getMainLooper()).idle();

        // The token is random for each run, so the expected value is read from the same
        // FirebaseInstanceId instance.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), activity.getToken());
        activity.storeToken("token-2");
        assertEquals("token-2", activity.getToken());
    }

    @Test
    public void newIntentLoadsItsUrl() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.onNewIntent(new Intent().putExtra("url", "https://app.example/message/7"));

        assertEquals("https://app.example/message/7",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackInHistoryElseFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView shadowWebView = shadowOf((WebView) activity.findViewById(R.id.webView));
        // One ACTION_DOWN event object is reused for both back presses.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadowWebView.setCanGoBack(true);
        // A key other than back neither goes back nor finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The count stays at 1 because, with no history left, back finishes the activity instead
        // of calling goBack.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuInflatesMainMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RoboMenu menu = new RoboMenu(activity);

        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void bridgeShowsToastAndGivesDeviceId() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // Writes ANDROID_ID into Robolectric's settings store, which getDeviceId_2 is expected to
        // read.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", activity.getDeviceId_2());
    }

    @Test
    public void playSoundPlaysNewMessageAndReleasesWhenDone() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Registers a 300 ms duration and a 0 ms preparation delay for the raw resource's URI, so
        // the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://net.calmerel.mobile/" + R.raw.new_message),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        final MediaPlayer[] created = new MediaPlayer[1];
        // The create listener captures the player that playSound builds internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        activity.playSound();
        assertEquals(R.raw.new_message, shadowOf(created[0]).getSourceResId());
        assertTrue(created[0].isPlaying());
        // One second passes the 300 ms track length, and the END state shows the player was
        // released after it completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
    }

    @Test
    public void sslErrorCancelsTheRequest() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        // newInstanceOf builds the handler without calling its real constructor.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);

        // The SslError argument is null, so this only covers handling that does not read the
        // error.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);

        assertTrue(shadowOf(handler).wasCancelCalled());
    }
}
