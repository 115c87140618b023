/*
 * Tests SaleMessagingService, which turns each sale push into a notification on the
 * sales_cash_register channel. Pushes arrive either through onMessageReceived with a built
 * RemoteMessage, or through handleIntent with a raw intent so that the Firebase library parses the
 * extras first. The manager shadow then shows what was posted.
 */
package online.pririria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SaleMessagingServiceTest {
    final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    SaleMessagingService service;

    @Before public void startProcess() {
        MainActivityTest.startProcess();
        // startProcess comes first so that Firebase is initialized before the service is created.
        service = Robolectric.setupService(SaleMessagingService.class);
    }

    /** A push as FCM hands it to the service: an intent with the push's extras. */
    void push(String... extras) {
        // google.sent_time gives the message a sent time, which the service falls back to when at
        // is unusable.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.sent_time", 1_700_000_000_000L);
        // The extras alternate key then value, so an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        service.handleIntent(intent);
    }

    /**
     * Fails unless exactly one notification is posted, and only on the sales channel.
     */
    Notification only() {
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("sales_cash_register", shown.get(0).getChannelId());
        return shown.get(0);
    }

    @Test public void showsEachSale() {
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
            .addData("title", "Venda aprovada").addData("body", "R$ 25,00 no Pix").addData("at", "1700000123000").build());
        Notification sale = only();
        assertEquals("Venda aprovada", sale.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("R$ 25,00 no Pix", sale.extras.getString(Notification.EXTRA_TEXT));
        // The at data field, in milliseconds, becomes the notification's when.
        assertEquals(1700000123000L, sale.when);
        assertEquals(R.drawable.ic_sale, sale.getSmallIcon().getResId());
        Intent opens = shadowOf(sale.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(Uri.parse("android.resource://online.pririria.mobile/raw/caixa_registradora"),
            manager.getNotificationChannel("sales_cash_register").getSound());
    }

    @Test public void eachSaleIsItsOwnNotificationAndAMalformedAtKeepsTheSentTime() {
        // The at value here is not a number, so when keeps the sent time.
        push("title", "Venda 1", "body", "R$ 10,00", "at", "ontem");
        assertEquals(1_700_000_000_000L, only().when);
        push("title", "Venda 2", "body", "R$ 20,00");
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification sale : shown) assertEquals("sales_cash_register", sale.getChannelId());
    }

    @Test public void theNotificationPayloadComesFirst() {
        // gcm.n.e set to 1 marks the push as carrying a notification payload, whose title and body
        // win over the data fields of the same names.
        push("gcm.n.e", "1", "gcm.notification.title", "Venda", "gcm.notification.body", "R$ 5,00",
            "title", "dados", "body", "dados");
        Notification sale = only();
        assertEquals("Venda", sale.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("R$ 5,00", sale.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void showsNothingWithoutTitleOrBodyOrWithNotificationsOff() {
        push("title", "Venda");
        push("body", "R$ 5,00");
        // With notifications turned off, even a complete push posts nothing.
        shadowOf(manager).setNotificationsEnabled(false);
        push("title", "Venda", "body", "R$ 5,00");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
