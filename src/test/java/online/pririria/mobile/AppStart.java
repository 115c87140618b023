/*
 * Drives MainActivity through a real-time loop and prints what would be seen: the panel URL, each
 * new script sent to the page, each new dialog and each newly posted notification. It then closes
 * the activity through pause, stop and destroy.
 */
package online.pririria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: launches the app in Robolectric as Android does, runs it for -Dcgs.seconds
 * (20 unless given) and prints what a person would see. mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws InterruptedException {
        MainActivityTest.startProcess();
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        WebView panel = MainActivityTest.panel(controller.get());
        System.out.println("The panel loads " + shadowOf(panel).getLastLoadedUrl());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        String script = null;
        Dialog dialog = null;
        int shown = 0;
        // Each step is 100 ms, so the step count is seconds times 10; the default of 20 gives 200
        // steps.
        for (long step = 0; step < Long.getLong("cgs.seconds", 20) * 10; step++) {
            Thread.sleep(100);
            // The real sleep lets the app's background threads progress, while idleFor advances
            // the main looper's clock by the same 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The assignment inside the comparison stores the new value after reading the old one,
            // so only changes are printed; the dialog check works the same way and treats every
            // dialog as an AlertDialog.
            if (!Objects.equals(script, script = shadowOf(panel).getLastEvaluatedJavascript())) System.out.println("To the page: " + script);
            if (dialog != (dialog = ShadowDialog.getLatestDialog())) {
                AlertDialog update = (AlertDialog) dialog;
                System.out.println("Dialog: " + shadowOf(update).getTitle() + " / " + shadowOf(update).getMessage() + " ["
                    + update.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] [" + update.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            }
            // shown counts the notifications already printed, so each pass prints only those
            // posted since the last one.
            for (List<Notification> posted = shadowOf(manager).getAllNotifications(); shown < posted.size(); shown++) {
                Bundle sale = posted.get(shown).extras;
                System.out.println("Notification: " + sale.getString(Notification.EXTRA_TITLE) + " / " + sale.getString(Notification.EXTRA_TEXT));
            }
        }
        controller.pause().stop().destroy();
        System.out.println("The app is closed");
    }
}
