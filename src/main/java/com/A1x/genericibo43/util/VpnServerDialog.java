/*
 * Shows the server picker as an AlertDialog when run on the UI thread and handles its row taps.
 * The four arrays are parallel: row i shows displays[i] and connects with urls[i], users[i] and
 * passes[i] through VpnHelper.connectTo.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class VpnServerDialog implements Runnable, DialogInterface.OnClickListener {
    final Activity activity;
    final String[] displays;
    final String[] urls;
    final String[] users;
    final String[] passes;

    VpnServerDialog(Activity activity, String[] displays, String[] urls, String[] users, String[] passes) {
        this.activity = activity; this.displays = displays; this.urls = urls; this.users = users; this.passes = passes;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ignore indices outside the server list.
        if (urls == null) return;
        if (which >= urls.length) return;
        if (which < 0) return;
        String chosenUrl  = urls[which];
        // users and passes may be shorter than urls; a missing entry becomes null, which
        // runConnect treats as no credentials.
        String chosenUser = which < users.length  ? users[which]  : null;
        String chosenPass = which < passes.length ? passes[which] : null;
        VpnHelper.connectTo(activity, chosenUrl, chosenUser, chosenPass);
        try { dialog.dismiss(); } catch (Throwable ignored) {}
    }

    @Override public void run() {
        // Bail out if the activity is gone or finishing.
        if (activity == null) return;
        if (activity.isFinishing()) return;
        if (displays == null) return;
        // An empty list gets a toast rather than an empty dialog.
        if (displays.length == 0) {
            android.widget.Toast.makeText(activity,
                    "VPN: no servers configured", android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Passing this as the item listener sends each row tap to onClick above with the row's
            // index.
            AlertDialog.Builder ab = new AlertDialog.Builder(activity)
                    .setTitle("Select VPN Server")
                    .setItems(displays, this);
            // The DISCONNECT button is added only while a tunnel is up, next to any Disconnect row
            // that parseAndShow put in the list.
            if (de.blinkt.openvpn.core.VpnStatus.isVPNActive()) {
                ab.setPositiveButton("DISCONNECT", new VpnHelper.DiscClick(activity));
            }
            ab.setNegativeButton("Cancel", null)
                    .show();
        } catch (Throwable t) {
            // Show the error message as a Toast.
            String msg = "VPN dialog: " + (t.getMessage() != null ? t.getMessage() : "(no msg)");
            android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
