/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging).
 * Why: the served firebase-messaging 20.1.5 was tried under Robolectric and cannot start here.
 * Its getInstance() throws "IllegalStateException: Default FirebaseApp is not initialized in
 * this process", as the app has no google-services values (app id, API key, project id); and
 * with a FirebaseApp, subscribeToTopic goes through FirebaseInstanceId, which must get an
 * instance token from Google's backend through the Play services app ("Google Play services
 * missing or without correct permission"), so the subscription never completes. This one
 * checks the topic name as the library does and completes the subscription at once; messages
 * reach the app through the FirebaseMessagingService stand-in.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final String TOPIC_PREFIX = "/topics/";

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Subscribes to a topic ("/topics/" in front is allowed); a bad name throws. */
    public Task<Void> subscribeToTopic(String topic) {
        if (topic != null && topic.startsWith(TOPIC_PREFIX)) {
            topic = topic.substring(TOPIC_PREFIX.length());
        }
        if (topic == null || !TOPIC_NAME_PATTERN.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic
                    + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}.");
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
