/*
 * Receives Firebase push messages and shows each one as a high-priority sale notification that
 * plays a cash-register sound and opens MainActivity when tapped. createChannel registers the
 * channel on Android 8+, where the sound is set on the channel; on older versions the sound and
 * priority are set on each notification instead. onMessageReceived takes the title and body from
 * the notification payload or, failing that, from the data map. It then chooses the time shown on
 * the notification and posts it under a new id.
 */
package online.pririria.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class SaleMessagingService extends FirebaseMessagingService {
    /**
     * Channel id shared by createChannel and the Android 8+ builder, so that notifications pick up
     * the channel's sound and importance.
     */
    private static final String CHANNEL = "sales_cash_register";

    /**
     * Refers to the raw resource by its name inside this app's own package.
     */
    private static Uri saleSound(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/caixa_registradora");
    }

    /**
     * Called from MainActivity.onCreate and before each notification; creating it again with the
     * same id does not add a second channel.
     */
    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Avisos de venda", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(saleSound(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification shown = message.getNotification();
        // A pure data message has no notification part, so "title" and "body" are read from its
        // data map instead.
        String title = shown == null ? message.getData().get("title") : shown.getTitle();
        String body = shown == null ? message.getData().get("body") : shown.getBody();
        // A message missing either text is dropped without any notification.
        if (title == null || body == null) return;
        // The send time is the default; a numeric "at" value replaces it, while one that fails to
        // parse, such as "abc", leaves the send time in place.
        long saleTime = message.getSentTime();
        String serverTime = message.getData().get("at");
        if (serverTime != null) try { saleTime = Long.parseLong(serverTime); }
            catch (NumberFormatException invalid) { }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Skips posting when the user has turned off notifications for the app (checked on Android
        // 7+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) return;
        createChannel(this);
        // FLAG_IMMUTABLE is required on Android 12+; CLEAR_TOP brings an existing MainActivity
        // forward instead of stacking activities above it.
        PendingIntent opening = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH).setSound(saleSound(this));
        // setWhen falls back to the current time when saleTime is 0 or negative.
        Notification notification = builder
            .setSmallIcon(R.drawable.ic_sale)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cgs_logo))
            .setShowWhen(true).setWhen(saleTime > 0 ? saleTime : System.currentTimeMillis())
            .setContentTitle(title).setContentText(body).setAutoCancel(true)
            .setContentIntent(opening).setStyle(new Notification.BigTextStyle().bigText(body))
            .build();
        // The low 32 bits of nanoTime serve as the id, so each sale usually gets its own
        // notification instead of replacing the previous one.
        manager.notify((int) System.nanoTime(), notification);
    }
}
