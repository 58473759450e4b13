/*
 * Hosts the configured website in a WebView, shows a banner ad, and gives page scripts a
 * JavaScript bridge named "Android". onCreate loads the URL from the intent's "url" extra or falls
 * back to BuildConfig.WEBSITE_URL, and onNewIntent loads the URL from each later intent. The
 * WebViewClient records every page start in pageUrl; getCredentials and shouldOverrideUrlLoading
 * both use isSiteUrl to compare a URL's host with the website's host. The push token, username and
 * password live in a SecurePreferences store opened each time with the name "user-info" and
 * SECURITY_KEY; the messaging service opens it the same way.
 */
package net.calmerel.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    private static final String AD_TEST_DEVICE = "1BFAC3FF4CD1416C275CB96962B52108";
    public static final String SECURITY_KEY = "SECURE_PREFS_KEY_PLACEHOLDER";

    private AdView mAdView;

    WebView myWebView;
    /**
     * Written in onPageStarted and read by bridge methods, which WebView runs on a separate
     * thread, so the field is volatile.
     */
    private volatile String pageUrl;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tapped notification puts its action_url in this extra, so the running activity shows
        // the linked page.
        String url = intent.getStringExtra("url");
        myWebView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        buildAd();

        String url = getIntent().getStringExtra("url");

        // With no "url" extra, for example on a launcher start, the site's home URL is loaded.
        if (url == null) {
            url = BuildConfig.WEBSITE_URL;
        }

        myWebView = findViewById(R.id.webView);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Enable local storage (HTML5)
        webSettings.setDomStorageEnabled(true);

        // Page scripts can then call the @JavascriptInterface methods below as
        // window.Android.showToast(...) and so on; methods without the annotation are not exposed.
        myWebView.addJavascriptInterface(this, "Android");

        final ProgressBar progressBar = findViewById(R.id.progress);

        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar again when a new load starts after an earlier load hid it.
                if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                progressBar.setProgress(newProgress);
                // When a load completes, the bar, the splash view and the web view are switched;
                // after the first completed load, later ones only hide the bar again.
                if (newProgress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);

                    findViewById(R.id.splash).setVisibility(View.GONE);
                    findViewById(R.id.web).setVisibility(View.VISIBLE);
                }
            }

        });
        myWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL of the page now loading, so getCredentials checks the page that
                // is calling it.
                pageUrl = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isSiteUrl(url)) {
                    return false;
                }
                // other sites open outside, away from the bridge
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // no app opens it: the link does nothing
                }
                // Returning true stops the WebView from loading the URL itself.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error cancels the load, so the page is not shown.
                handler.cancel();
            }
        });
        myWebView.loadUrl(url);
        // The token arrives asynchronously, so on a first launch the check below may still report
        // no token.
        getFCmToken();
        // Log whether a token is stored, without its value
        Log.d(TAG, "Refreshed token available : " + (getToken() != null));

        // setting version
        Context context = getApplicationContext();
        try {
            // The version name shown in textView1 comes from the package manager, not from
            // BuildConfig.VERSION_NAME.
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textView1)).setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * Initializes the ads SDK with the configured app id, then requests a banner for the adView in
     * the layout.
     */
    private void buildAd() {
        // banner admob

        MobileAds.initialize(this, BuildConfig.AD_MOB_APP_ID);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This is the same view as myWebView, found again by its id.
        WebView webView = findViewById(R.id.webView);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Back with no WebView history closes the activity; super.onKeyDown is still called
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String getToken() {
        // Reads the token written by storeToken or by the messaging service's onNewToken.
        SecurePreferences sp = new SecurePreferences(this, "user-info", SECURITY_KEY, true);

        return sp.getString("token");
    }

    @JavascriptInterface
    public String getDeviceId_2() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    @JavascriptInterface
    public void saveCredentials(String login, String pass) {
        // Stores both values under the keys that getCredentials reads.
        SecurePreferences sp = new SecurePreferences(this, "user-info", SECURITY_KEY, true);

        sp.put("username", login);
        sp.put("password", pass);
    }

    @JavascriptInterface
    public String getCredentials() {
        // Returns null when the page's host differs from the website's host, and also before any
        // page has started, while pageUrl is still null.
        if (!isSiteUrl(pageUrl)) {
            return null;
        }
        SecurePreferences sp = new SecurePreferences(this, "user-info", SECURITY_KEY, true);

        String username = sp.getString("username");
        String pass = sp.getString("password");
        // Returns JSON when at least one value is stored, and null only when both are missing.
        if (username != null || pass != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("username", username);
            map.put("password", pass);

            return new JSONObject(map).toString();
        }
        return null;
    }

    @JavascriptInterface
    public void playSound() {
        // Each call creates its own player, and the completion listener releases it once the sound
        // ends.
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.new_message);

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer m) {
                m.reset();
                m.release();
            }
        });

// Start playing
        mp.start();

    }

    /**
     * Asks Firebase for the instance id; on failure it logs a warning and stores nothing.
     */
    public void getFCmToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        storeToken(token);
                    }
                });
    }

    private static boolean isSiteUrl(String url) {
        // Only hosts are compared, so the scheme, port and path are ignored, and a subdomain fails
        // because the match is exact. A URL with no host fails, because equals(null) is false.
        return url != null && Uri.parse(BuildConfig.WEBSITE_URL).getHost().equals(Uri.parse(url).getHost());
    }

    public void storeToken(String token) {
        SecurePreferences sp = new SecurePreferences(this, "user-info", SECURITY_KEY, true);

        // Uses the same "token" key that getToken reads.
        sp.put("token", token);


    }

}
