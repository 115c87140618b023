/*
 * Tests MainActivity under Robolectric: the panel WebView it shows, which URLs stay inside it, the
 * file chooser it serves to the page, the push state scripts it evaluates, and its notification
 * permission request. Its static helpers also serve the other test classes. startProcess must run
 * before any launch or service setup, launch records each controller in a shared list, and
 * closeAll closes and clears that list after every test. awaitScript and idle move the main looper
 * forward so that asynchronous work shows up in the panel's last evaluated script.
 */
package online.pririria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.*;

import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    /**
     * Every script the app sends to the page starts with this guard, so it only runs on the
     * panel's origin; the tests compare whole scripts with this as their prefix.
     */
    static final String PAGE = "if(location.origin==='https://painel.vendas.example') window.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every answer the page's file chooser callback got, in order; a null entry means the page was
     * told nothing was picked.
     */
    final List<Uri[]> answers = new ArrayList<>();
    /**
     * Static so that helpers called from other test classes share it; closeAll empties it.
     */
    static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** Android creates the manifest's content providers when the process starts. */
    static void startProcess() {
        // Robolectric does not create manifest providers by itself, so FirebaseInitProvider is set
        // up here under its authority before the app or service is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "online.pririria.mobile.firebaseinitprovider");
    }

    @Before public void start() { startProcess(); }

    /** Closes what a test left open, as Android does, so no late token answer reaches the next test. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) controller.close();
        launched.clear();
    }

    @After public void close() { closeAll(); }

    /**
     * Runs only the main looper tasks already due, without moving its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static ActivityController<MainActivity> launch() {
        // Launching with the package's launch intent goes through the manifest's launcher entry;
        // setup then drives the activity through create, start and resume until it is visible.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("online.pririria.mobile");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        launched.add(controller);
        return controller;
    }

    static WebView panel(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Polls up to 200 times, each time sleeping 50 ms and advancing the looper 50 ms, about 10 s
     * in all. It returns the last script even if part never appeared, which leaves the check to
     * the caller's assert.
     */
    static String awaitScript(WebView panel, String part) throws InterruptedException {
        for (int i = 0; i < 200 && !String.valueOf(shadowOf(panel).getLastEvaluatedJavascript()).contains(part); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return shadowOf(panel).getLastEvaluatedJavascript();
    }

    /**
     * Every method of the proxy answers the parsed URL, so only getUrl may be called on it; true
     * means the client lets the panel load the URL itself.
     */
    boolean stays(WebView panel, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return !shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, request);
    }

    void choose(WebView panel) {
        // answers::add is the page's callback and the other chooser parameters are null; the
        // client must return true, claiming the request.
        assertTrue(shadowOf(panel).getWebChromeClient().onShowFileChooser(panel, answers::add, null));
    }

    @Test public void opensThePanel() {
        WebView panel = panel(launch().get());
        WebSettings settings = panel.getSettings();
        ViewGroup.LayoutParams size = panel.getLayoutParams();
        assertTrue(size.width == ViewGroup.LayoutParams.MATCH_PARENT && size.height == ViewGroup.LayoutParams.MATCH_PARENT);
        assertEquals("https://painel.vendas.example/mobile", shadowOf(panel).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertTrue(settings.getUserAgentString().endsWith(" CGSMobileAndroid/2"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("sales_cash_register"));
    }

    @Test public void keepsThePanelOnItsHost() {
        WebView panel = panel(launch().get());
        assertTrue(stays(panel, "https://painel.vendas.example/vendas?dia=1"));
        assertFalse(stays(panel, "http://painel.vendas.example/mobile") || stays(panel, "https://outro.example/mobile"));
        assertFalse(stays(panel, "intent://painel.vendas.example/"));
    }

    @Test public void picksAnImageForThePage() {
        MainActivity activity = launch().get();
        choose(panel(activity));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri image = Uri.parse("content://media/external/images/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, answers.get(0));
    }

    @Test public void picksThatGiveNothingAnswerNull() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView panel = panel(activity);
        for (Intent result : new Intent[]{null, new Intent(), new Intent().setData(Uri.parse("file:///sdcard/a.png"))}) {
            choose(panel);
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        // The two requests back to back and the destroy that follows leave two more null answers,
        // which brings the count to five.
        choose(panel);
        choose(panel);
        controller.pause().stop().destroy();
        // Off the panel's https origin, or with no picker app, the page is answered at once.
        shadowOf(app).grantPermissions(NOTIFY);
        shadowOf(app).checkActivities(true);
        panel = panel(launch().get());
        // With activity checking on and no picker app, this request is answered at once as the
        // sixth; each of the three other origins below adds one, for nine.
        choose(panel);
        for (String url : new String[]{"https://outro.example/", "https://painel.vendas.example:8443/", "http://painel.vendas.example/"}) {
            panel.loadUrl(url);
            choose(panel);
        }
        assertEquals(9, answers.size());
        for (Uri[] answer : answers) assertNull(answer);
    }

    @Test public void tellsThePageThatPushIsUnavailable() throws Exception {
        shadowOf(app).grantPermissions(NOTIFY);
        WebView panel = panel(launch().get());
        assertEquals(PAGE + "cgsAndroidPushState?.(\"unavailable\")", awaitScript(panel, "unavailable"));
    }

    @Test public void tellsThePermissionStateOnlyToThePanelWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = launch();
        WebView panel = panel(controller.get());
        String permission = PAGE + "cgsAndroidPushState?.(\"permission\")";
        assertEquals(permission, shadowOf(panel).getLastEvaluatedJavascript());
        shadowOf(app).grantPermissions(NOTIFY);
        String told = awaitScript(panel, "unavailable");
        // Notifications turned off in the system settings count as no permission.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // None of these is the panel's origin, so 5 s of idling sends them nothing and the last
        // script stays the one told before.
        for (String url : new String[]{"https://outro.example/mobile", "https://painel.vendas.example:8443/mobile", "http://painel.vendas.example/mobile"}) {
            panel.loadUrl(url);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(told, shadowOf(panel).getLastEvaluatedJavascript());
        }
        // An explicit :443 is the same origin as the panel, but while the activity is paused
        // nothing is sent even after 10 s; resuming then reports permission, since notifications
        // are off.
        panel.loadUrl("https://painel.vendas.example:443/mobile");
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(told, shadowOf(panel).getLastEvaluatedJavascript());
        controller.resume();
        idle();
        assertEquals(permission, shadowOf(panel).getLastEvaluatedJavascript());
    }

    @Test public void asksForNotificationsOnce() {
        MainActivity first = launch().get();
        assertArrayEquals(new String[]{NOTIFY}, shadowOf(first).getLastRequestedPermission().requestedPermissions);
        // A second launch in the same process requests nothing.
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }
}
