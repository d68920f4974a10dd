// Stands in for the Facebook SDK's FacebookSdk: keeps the application context handed to it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Null until sdkInitialize has run. */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
