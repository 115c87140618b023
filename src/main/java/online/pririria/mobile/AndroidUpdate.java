/*
 * Checks in the background whether a newer Android build is published and, if so, offers a dialog
 * that opens its APK download. check runs on its own thread: it fetches a small JSON manifest over
 * HTTPS, compares its versionCode with BuildConfig.VERSION_CODE and checks the version string's
 * format, then passes that string to show on the UI thread. show builds the dialog only while the
 * activity is still alive. Network, size, JSON and format failures all end the check without any
 * message.
 */
package online.pririria.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AndroidUpdate {
    private static final String SITE = "https://vendas.example";
    private static final String MANIFEST = SITE + "/downloads/android-version.txt";
    private AndroidUpdate() {}

    /**
     * Returns at once, because the network work runs on a new thread; MainActivity.onCreate calls
     * it.
     */
    static void check(Activity activity) {
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(MANIFEST).openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                // A redirect is not followed, so a 3xx status fails the HTTP_OK test below and
                // ends the check.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
                final JSONObject manifest;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // One spare slot tells "too long" apart from "exactly full": a 2048-char body
                    // leaves used at 2048 and is parsed, while 2049 or more chars fill the buffer
                    // and are rejected.
                    char[] buffer = new char[2049];
                    int used = 0;
                    // read may return fewer chars than asked for, so reading loops until end of
                    // stream or a full buffer.
                    while (used < buffer.length) {
                        int read = reader.read(buffer, used, buffer.length - used);
                        if (read == -1) break;
                        used += read;
                    }
                    // A manifest that fills the whole buffer is too large and is ignored.
                    if (used == buffer.length) return;
                    manifest = new JSONObject(new String(buffer, 0, used));
                }
                String version = manifest.getString("version");
                // With VERSION_CODE 9, a manifest with versionCode 9 shows nothing, while
                // versionCode 10 with "0.2.8" shows the dialog; "0.2.8-beta" fails the pattern.
                if (manifest.getInt("versionCode") <= BuildConfig.VERSION_CODE || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) return;
                activity.runOnUiThread(() -> show(activity, version));
            } catch (Exception ignored) {
            } finally {
                // finally also runs on the early returns, so the connection is released on every
                // exit.
                if (connection != null) connection.disconnect();
            }
        }, "cgs-android-update").start();
    }

    private static void show(Activity activity, String version) {
        // show runs later on the UI thread, when the activity may already be closing and a dialog
        // could not attach to it.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
            .setTitle("Atualização do CGS")
            .setMessage("A versão " + version + " está disponível. Baixe e instale por cima da atual.")
            .setNegativeButton("Agora não", null)
            .setPositiveButton("Baixar atualização", (dialog, which) -> {
                // The version has passed the digits-and-dots pattern, so the path is, for example,
                // CGS-Live-Pro-Android-0.2.8.apk.
                Uri uri = Uri.parse(SITE + "/downloads/CGS-Live-Pro-Android-" + version + ".apk");
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException error) {
                    // Reached when no installed app handles a VIEW intent for an https link.
                    Toast.makeText(activity, "Abra vendas.example no navegador para atualizar.", Toast.LENGTH_LONG).show();
                }
            })
            .show();
    }
}
