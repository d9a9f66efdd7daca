/*
 * Checks the message listener service end to end. Starting it must post its service notification
 * and no message notification for a message already in the inbox. A message whose sender is the
 * signed-in user must stay silent. A later message from someone else must give one neutral message
 * notification. After destroy, nothing more may be posted. Each write is followed by an idle, so
 * database listeners have run before the next assertion.
 */
package com.calvofen.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calvofen.app.TestSupport;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageListenerServiceTest {

    private static final String INBOX = "chats/ann_lee@example_com/";
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signIn("ann.lee@example.com", "Ann Lee", "s3cret");
        manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    @Test
    public void newMessageFromAnotherUserPostsANeutralNotification() {
        // Written before the service starts, so it counts as existing and must not notify (checked
        // at the next assertNull).
        write("bob_roe@example_com/old1", "bob.roe@example.com");
        ServiceController<MessageListenerService> service =
                Robolectric.buildService(MessageListenerService.class).create().startCommand(0, 1);
        TestSupport.idle();
        assertNotNull(notifications.getNotification(MessageListenerService.SERVICE_NOTIFICATION_ID));
        assertNull(message());

        // senderId equals the signed-in user's email, so this write must not notify.
        write("ann_lee@example_com/own1", "ann.lee@example.com");
        assertNull(message());

        write("bob_roe@example_com/new1", "bob.roe@example.com");
        // The notification is polled for rather than asserted at once, since it is not expected to
        // be posted by the time the write's idle returns.
        TestSupport.waitFor("the notification", () -> message() != null);
        // Only the app name and a fixed line are shown; the sender and the body "hi" never appear.
        assertEquals("Notex", message().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Update now", message().extras.getString(Notification.EXTRA_TEXT));

        service.destroy();
        // Clears earlier notifications so that the final null check can only fail on something
        // posted after destroy.
        manager.cancelAll();
        write("bob_roe@example_com/new2", "bob.roe@example.com");
        assertNull(message());
    }

    private Notification message() {
        return notifications.getNotification(MessageListenerService.MESSAGE_NOTIFICATION_ID);
    }

    private static void write(String path, String sender) {
        Map<String, Object> message = new HashMap<>();
        message.put("senderId", sender);
        message.put("message", "hi");
        message.put("timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference(INBOX + path).setValue(message);
        TestSupport.idle();
    }
}
