/*
 * Hosts the web panel in a WebView that only navigates to HTTPS pages on one host, and connects it
 * to two Android features: image picking through the system document picker, and push notification
 * registration. onCreate sets up the WebView, loads the entry page, starts the update check and
 * asks for the notification permission once on Android 13+. While the activity is resumed,
 * onResume requests the Firebase token, and the self-repeating sync task calls registerPhone every
 * 5 seconds. registerPhone hands the page either the token or a state string. onPause stops both.
 * imageSelection holds the one pending file-chooser callback, which onActivityResult or onDestroy
 * completes.
 */
package online.pririria.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to tell the picker's result apart from others.
     */
    private static final int IMAGE_PICK = 17;
    private static final String HOST = "painel.vendas.example";
    private static final String ENTRY_PATH = "/mobile";
    /**
     * Bound to the main looper so that sync, and the WebView calls it makes, run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView panel;
    /**
     * Every path that replaces or clears this callback first passes it a value, so the page's file
     * input is not left waiting.
     */
    private ValueCallback<Uri[]> imageSelection;
    private String pushToken;
    /**
     * Set by the token failure listener so that registerPhone can report "unavailable" instead of
     * "loading".
     */
    private boolean pushRegistrationFailed;
    /**
     * The token listeners can fire after onPause; this flag keeps them from calling the page then.
     */
    private boolean resumed;
    /**
     * Reschedules itself after each run; removing it in onPause is the only thing that stops the
     * cycle.
     */
    private final Runnable sync = new Runnable() { public void run() { registerPhone(); handler.postDelayed(this, 5000); } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        SaleMessagingService.createChannel(this);
        panel = new WebView(this);
        panel.getSettings().setJavaScriptEnabled(true);
        panel.getSettings().setDomStorageEnabled(true);
        panel.getSettings().setAllowFileAccess(false);
        panel.getSettings().setAllowContentAccess(false);
        // Appends a marker to the user agent so that requests from the app can be told apart.
        panel.getSettings().setUserAgentString(panel.getSettings().getUserAgentString() + " CGSMobileAndroid/2");
        panel.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning true cancels the load, so a link that is not https on HOST is not
                // loaded and is not passed to any other app.
                return !"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost());
            }
        });
        panel.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                Uri current = null;
                String url = view.getUrl();
                if (url != null) current = Uri.parse(url);
                // The picker is only offered to a page on HOST over https on the default port; in
                // any other case the page gets null, which releases its file input.
                if (current == null || !"https".equals(current.getScheme()) || !HOST.equals(current.getHost())
                    || (current.getPort() != -1 && current.getPort() != 443)) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // An earlier request still waiting for a result is cancelled with null before it
                // is replaced.
                if (imageSelection != null) imageSelection.onReceiveValue(null);
                imageSelection = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                try { startActivityForResult(intent, IMAGE_PICK); }
                catch (ActivityNotFoundException unavailable) { imageSelection = null; callback.onReceiveValue(null); }
                return true;
            }
        });
        setContentView(panel);
        panel.loadUrl("https://" + HOST + ENTRY_PATH);
        AndroidUpdate.check(this);
        // The "asked" preference is saved before the request, so after a denial the prompt does
        // not return on later launches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
            && !getPreferences(MODE_PRIVATE).getBoolean("asked", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // getToken is asynchronous; each listener records its outcome and pushes it to the page at
        // once if the activity is still resumed.
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> { pushRegistrationFailed = false; pushToken = token; if (resumed) registerPhone(); })
            .addOnFailureListener(error -> { pushRegistrationFailed = true; if (resumed) registerPhone(); });
        // post runs sync immediately and then every 5 seconds until onPause.
        handler.post(sync);
    }

    private void registerPhone() {
        // Before the first page starts loading, getUrl returns null and there is nothing to
        // register with.
        String address = panel.getUrl(); if (address == null) return;
        Uri uri = Uri.parse(address);
        // && binds tighter than ||, so the port test is one group: a port of -1 or 443 passes it.
        if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) || uri.getPort() != -1 && uri.getPort() != 443) return;
        // Each half counts as true below its API level: the runtime permission check applies only
        // from Android 13, and the app-wide notification switch only from Android 7.
        boolean allowed = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || getSystemService(NotificationManager.class).areNotificationsEnabled());
        if (!allowed || pushToken == null) {
            // Permission missing gives "permission" whatever the token is; allowed with no token
            // gives "unavailable" after a failure and "loading" otherwise.
            String state = !allowed ? "permission" : pushRegistrationFailed ? "unavailable" : "loading";
            // The page's origin is checked again in JavaScript, and ?. skips the call if the page
            // defines no such function; JSONObject.quote yields a quoted, escaped string literal.
            panel.evaluateJavascript("if(location.origin==='https://painel.vendas.example') window.cgsAndroidPushState?.(" + JSONObject.quote(state) + ")", null);
            return;
        }
        panel.evaluateJavascript(
            "if(location.origin==='https://painel.vendas.example') window.cgsRegisterAndroid?.(" + JSONObject.quote(pushToken) + ")", null);
    }

    @Override protected void onPause() { resumed = false; handler.removeCallbacks(sync); super.onPause(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other request codes, or ones arriving with no pending callback, are ignored.
        if (request != IMAGE_PICK || imageSelection == null) return;
        ValueCallback<Uri[]> callback = imageSelection; imageSelection = null;
        Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
        callback.onReceiveValue(picked == null || !"content".equals(picked.getScheme()) ? null : new Uri[]{picked});
    }

    @Override protected void onDestroy() {
        // The pending chooser is released before the WebView it belongs to is destroyed.
        if (imageSelection != null) imageSelection.onReceiveValue(null);
        imageSelection = null;
        panel.destroy();
        super.onDestroy();
    }
}
