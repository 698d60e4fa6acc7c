// Stand-in for Moonlight's com.limelight.computers.IdentityManager: a random 64-bit client id,
// made once and kept in the app's preferences.
package com.limelight.computers;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

public class IdentityManager {
    private static final String PREFS = "moonlight_identity";
    private static final String UNIQUE_ID = "uniqueId";

    private final String uniqueId;

    public IdentityManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(UNIQUE_ID, null);
        if (stored == null) {
            stored = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
            prefs.edit().putString(UNIQUE_ID, stored).apply();
        }
        uniqueId = stored;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
