/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication).
 * Why: firebase-auth is not served here, and signing in needs Google's sign-in service. This
 * one signs in anonymously on the device: a new anonymous user with a random id, given through a
 * Task of the served play-services-tasks library. Until then there is no current user. As with
 * the library, which keeps its user with the app's data, each application has its own state.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Each instance keeps its user only in memory, unlike Firebase, which persists the signed-in user
 * across launches.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Object application;
    private FirebaseUser currentUser;

    private FirebaseAuth(Object application) {
        this.application = application;
    }

    public static synchronized FirebaseAuth getInstance() {
        Object application = currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseAuth(application);
        }
        return instance;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Keeps an anonymous user already signed in, as the service does; otherwise makes one. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        }
        final FirebaseUser user = currentUser;
        // The task is already complete when returned, unlike Firebase, whose anonymous sign-in
        // completes later after a call to its backend.
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(() -> user);
        return source.getTask();
    }

    /** The running application (ActivityThread.currentApplication(), not in the public SDK). */
    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
