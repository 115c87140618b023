/*
 * Checks the app's update offer end to end. A local HTTPS server process, started once for the
 * class from stubs/VendasExample.java, serves a temporary folder, and each check writes or deletes
 * downloads/android-version.txt there before launching MainActivity. check then waits for the
 * app's update thread, drains the main looper and returns any new dialog, which the tests inspect
 * and click. Each test starts the process with notification permission granted and closes every
 * launched activity afterwards through MainActivityTest's shared helpers.
 */
package online.pririria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.*;
import java.net.Socket;
import java.nio.file.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Runs the update check against the stand-in of vendas.example in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUpdateTest {
    static Path site;
    static Process server;
    MainActivity activity;

    /**
     * Runs the server with the java launcher of the running JVM, in source-file mode, on a path
     * relative to the working directory, so the tests must run from the project root. It then
     * polls port 443 every 100 ms and returns on the first connection; the last connect error is
     * rethrown once more than 300 attempts fail or the server process has exited.
     */
    @BeforeClass public static void startVendasExample() throws Exception {
        site = Files.createTempDirectory("vendas-example");
        Files.createDirectory(site.resolve("downloads"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/VendasExample.java", site.toString()).inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) { return; }
            catch (IOException notYet) { if (i > 300 || !server.isAlive()) throw notYet; Thread.sleep(100); }
        }
    }

    @AfterClass public static void stopVendasExample() { server.destroy(); }

    @Before public void startProcess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivityTest.NOTIFY);
        MainActivityTest.startProcess();
    }

    @After public void close() { MainActivityTest.closeAll(); }

    /** Serves the manifest (none for null), launches the app, waits for its check; the dialog it shows or null. */
    AlertDialog check(String manifest) throws Exception {
        File file = site.resolve("downloads/android-version.txt").toFile();
        // A missing file makes the server answer 404, which is the no-manifest case.
        if (manifest == null) file.delete(); else Files.writeString(file.toPath(), manifest);
        // Counting dialogs first lets a test call check several times, because only a dialog shown
        // after this point counts.
        int shown = ShadowDialog.getShownDialogs().size();
        activity = MainActivityTest.launch().get();
        // The app's check runs on a thread with this name, so joining it waits for the network
        // round trip; idle then runs what that thread posted to the main looper.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("cgs-android-update")) thread.join();
        MainActivityTest.idle();
        return ShadowDialog.getShownDialogs().size() == shown ? null : (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void offersAHigherVersion() throws Exception {
        AlertDialog dialog = check("{\"versionCode\": 10, \"version\": \"0.2.8\"}");
        assertEquals("Atualização do CGS", shadowOf(dialog).getTitle());
        assertEquals("A versão 0.2.8 está disponível. Baixe e instale por cima da atual.", shadowOf(dialog).getMessage());
        assertEquals("Agora não", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://vendas.example/downloads/CGS-Live-Pro-Android-0.2.8.apk"), download.getData());
    }

    @Test public void showsTheToastWithNoAppToDownload() throws Exception {
        // With activity checking on, an intent that resolves to no activity fails to start, which
        // leads the app to show its toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        check("{\"versionCode\": 11, \"version\": \"0.3.0\"}").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle();
        assertEquals("Abra vendas.example no navegador para atualizar.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void offersNothingForSameOrLowerCodeBadVersionOrMissingManifest() throws Exception {
        assertNull(check("{\"versionCode\": 9, \"version\": \"0.2.8\"}"));
        assertNull(check("{\"versionCode\": 8, \"version\": \"0.2.8\"}"));
        assertNull(check("{\"versionCode\": 10, \"version\": \"0.2.8-beta\"}"));
        assertNull(check("{\"versionCode\": 10, \"version\": \"0.28\"}"));
        assertNull(check(null));
    }

    @Test public void readsAManifestOfUpTo2048Chars() throws Exception {
        String manifest = "{\"versionCode\": 10, \"version\": \"0.2.8\", \"notes\": \"\"}";
        // Padding the notes value with 2048 minus the base length of 'a's keeps every other char,
        // so the result is exactly 2048; the later replace adds one more 'a' for 2049.
        String full = manifest.replace("\"\"}", "\"" + "a".repeat(2048 - manifest.length()) + "\"}");
        assertEquals(2048, full.length());
        assertNotNull(check(full));
        assertNull(check(full.replace("\"a", "\"aa")));
    }
}
