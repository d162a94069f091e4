// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth, written for this
// app (org.drasalix.myopia): the app only calls getInstance() (and keeps the instance), so that is
// the only member. firebase-auth is not served here. Not the library's source.
package com.google.firebase.auth;

/**
 * The process-wide auth entry point. It does not look up the default FirebaseApp: this app's
 * resources carry no google_app_id, so FirebaseApp.initializeApp(context) leaves no default app,
 * and no auth call is made on the instance.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }
}
