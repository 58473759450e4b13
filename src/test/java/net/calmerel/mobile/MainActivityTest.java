package net.calmerel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsVersionLoadsSiteAndSwapsSplashForWebAtFullProgress() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("1.1.13", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://app.example", shadowWebView.getLastLoadedUrl());
        assertSame(activity, shadowWebView.getJavascriptInterface("Android"));

        View progress = activity.findViewById(R.id.progress);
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("https://app.example/news",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void credentialsAreSavedEncryptedAndReadBack() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(activity.getCredentials());

        activity.saveCredentials("alice", "s3cret");

        JSONObject credentials = new JSONObject(activity.getCredentials());
        assertEquals("alice", credentials.getString("username"));
        assertEquals("s3cret", credentials.getString("password"));
        Map<String, ?> stored = activity.getSharedPreferences("user-info", Context.MODE_PRIVATE).getAll();
        assertFalse(stored.isEmpty());
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            String text = entry.getKey() + "=" + entry.getValue();
            for (String plain : new String[] {"username", "password", "alice", "s3cret"}) {
                assertFalse(text, text.contains(plain));
            }
        }
    }
}
