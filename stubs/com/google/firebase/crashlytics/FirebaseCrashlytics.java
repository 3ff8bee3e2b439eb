// Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the collection
// setting and sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Only stored here; Crashlytics itself persists this setting across launches and uses it
        // to gate reporting.
        collectionEnabled = enabled;
    }
}
