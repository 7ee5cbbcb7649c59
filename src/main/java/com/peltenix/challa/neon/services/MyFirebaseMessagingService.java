/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification on the "News"
 * channel that opens MainActivity. Title and text come from the notification payload when present,
 * otherwise from the data keys 'title' and 'message', which are also passed on as intent extras
 * along with 'url'.
 */
package com.peltenix.challa.neon.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final String messageBody = remoteMessage.getData().get("message");


        String channelId = "News";

        Intent intent = new Intent(this, MainActivity.class);
        // Extras are added only when a data payload exists; a notification-only message opens
        // MainActivity without them.
        if (remoteMessage.getData().size() > 0) {

            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String url = remoteMessage.getData().get("url");

            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putString("url", url);
            intent.putExtras(bundle);

        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire once, and request code 0 is the same for
        // every message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.small_icon_light);
        notificationBuilder.setColor(Color.parseColor("#9013FE"));
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        notificationBuilder.setContentTitle(notification != null ? notification.getTitle() : remoteMessage.getData().get("title"));
        notificationBuilder.setContentText(notification != null ? notification.getBody() : messageBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from Android O on; creating the channel again on later messages leaves
        // the existing one unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        // The fixed id 1 makes each new message replace the previous notification instead of
        // stacking.
        manager.notify(1, notificationBuilder.build());
    }
}
