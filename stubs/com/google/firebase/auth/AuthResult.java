/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication).
 * Why: firebase-auth is not served here (see FirebaseAuth.java). The outcome of a sign-in.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
