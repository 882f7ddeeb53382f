/*
 * Checks whether the active network is connected, using the system ConnectivityManager of the
 * context given at construction. When it is not, testConnexion shows a dialog that cannot be
 * cancelled, and its only button opens the wireless settings. The prompt needs an Activity to host
 * the dialog and to start the settings screen.
 */
package com.synoren.garame.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/** Tells whether the device is online, and asks the user to go online when it is not. */
public class Class_connexion {
    private Context context;

    public Class_connexion(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void testConnexion(final Activity activity) {
        // When online, the method returns without showing anything.
        if (!isConnectingToInternet()) {
            new AlertDialog.Builder(activity).setMessage("Please activate your internet connection to continue")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Only opens the settings; the connection is not checked again when
                            // the user comes back.
                            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }).create().show();
        }
    }
}
