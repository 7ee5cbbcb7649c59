/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication).
 * Why: firebase-auth is not served here (see FirebaseAuth.java). A signed-in user, known by its
 * id. The app only holds it.
 */
package com.google.firebase.auth;

/**
 * Has no getUid() or other getters, unlike Firebase's FirebaseUser.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }
}
