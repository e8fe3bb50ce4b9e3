// Stand-in for Firebase core (FirebaseApp): holds the application context for the other
// Firebase stand-ins; talks to no Firebase project.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Makes the default app on the first call; later calls return the same one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // This always gives an app; Firebase returns null when the resources hold no options.
        if (defaultApp == null) {
            Context app = context.getApplicationContext();
            defaultApp = new FirebaseApp(app != null ? app : context);
        }
        return defaultApp;
    }

    /** The default app; fails when initializeApp has not run yet. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp(Context) has not been called");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
