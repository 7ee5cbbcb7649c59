/*
 * Checks MyFirebaseMessagingService by starting it with a RECEIVE intent whose extras form the
 * push message, then reading notification 1 back from the shadow NotificationManager. A data
 * message's title, message and url go into the notification text and into the extras of the
 * MainActivity intent it opens. A notification-only message shows its title and body but opens
 * MainActivity with no extras.
 */
package com.peltenix.challa.neon.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.peltenix.challa.neon.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification that opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /** Delivers a message the way FCM does: a RECEIVE intent whose extras are the message. */
    private static Notification deliver(Intent message) {
        message.setAction("com.google.android.c2dm.intent.RECEIVE");
        // create() and then startCommand with flags 0 and start id 1 hand the intent to the
        // service, which handles it before this call returns.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification(1) returns null if nothing was posted with id 1, and the assertions
        // would then fail on null.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void dataPushPostsNotificationOpeningHomeWithTitleMessageAndUrl() {
        Notification notification = deliver(new Intent()
                .putExtra("title", "New pack")
                .putExtra("message", "Holiday templates are here")
                .putExtra("url", "https://example.com/holiday")
                .putExtra("from", "/topics/news"));

        assertEquals("New pack", shadowOf(notification).getContentTitle().toString());
        assertEquals("Holiday templates are here", shadowOf(notification).getContentText().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent targets MainActivity, and the push's three values are copied into its
        // extras.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("New pack", opened.getStringExtra("title"));
        assertEquals("Holiday templates are here", opened.getStringExtra("message"));
        assertEquals("https://example.com/holiday", opened.getStringExtra("url"));
        // The notification is posted on the channel with id "News".
        assertEquals("News", notification.getChannelId());
    }

    @Test
    public void notificationOnlyPushShowsItsTitleAndBodyAndCarriesNoExtras() {
        Notification notification = deliver(new Intent()
                .putExtra("gcm.n.title", "Hello")
                .putExtra("gcm.n.body", "Try the neon templates"));

        assertEquals("Hello", shadowOf(notification).getContentTitle().toString());
        assertEquals("Try the neon templates", shadowOf(notification).getContentText().toString());
        // getExtras() is null, meaning the intent has no extras bundle at all, not an empty one.
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getExtras());
    }
}
