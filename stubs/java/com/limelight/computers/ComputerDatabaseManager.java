// Stand-in for Moonlight's com.limelight.computers.ComputerDatabaseManager: keeps each computer's
// name, address and certificate in the app's preferences, keyed by its uuid.
package com.limelight.computers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.limelight.nvstream.http.ComputerDetails;

import java.security.cert.CertificateEncodingException;

public class ComputerDatabaseManager {
    private final SharedPreferences prefs;

    public ComputerDatabaseManager(Context context) {
        prefs = context.getSharedPreferences("moonlight_computers", Context.MODE_PRIVATE);
    }

    public boolean updateComputer(ComputerDetails details) {
        if (details.uuid == null) {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit().putString(details.uuid + ".name", details.name);
        if (details.localAddress != null) {
            editor.putString(details.uuid + ".address", details.localAddress.toString());
        }
        if (details.serverCert != null) {
            try {
                editor.putString(details.uuid + ".cert",
                        Base64.encodeToString(details.serverCert.getEncoded(), Base64.NO_WRAP));
            } catch (CertificateEncodingException e) {
                return false;
            }
        }
        return editor.commit();
    }

    public void close() {
    }
}
