/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud
 * Messaging). Why: it comes in one library with FirebaseMessaging, which cannot start here (see
 * FirebaseMessaging.java). Here a message arrives as a started-service intent with the action
 * com.google.android.c2dm.intent.RECEIVE whose extras are the message (the library routes that
 * broadcast through its own receiver); the service turns them into a RemoteMessage and calls
 * onMessageReceived. A run or test delivers one by starting the
 * service with such an intent.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Called for each message; the default does nothing. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // This runs on the thread that calls onStartCommand, the main thread, unlike the
            // library, which calls onMessageReceived on a background thread.
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
