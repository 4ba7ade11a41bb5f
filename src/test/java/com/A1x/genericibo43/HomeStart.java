/*
 * Prints what the home shows once the panel's layout has been applied: each entry's text, or "VPN
 * button" for a non-text view, marked when hidden. It then runs the held update task and prints
 * any dialog. Last, it runs the held licence task with System.exit trapped and reports whether the
 * process was killed and exit was called.
 */
package com.A1x.genericibo43;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.A1x.genericibo43.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.robolectric.Shadows.shadowOf;

// The start command (README): not a test, run only by name. Starts the home against the
// panel stand-in with its shipped data and prints what it shows, then lets the licence check run.
public class HomeStart extends AppTest {
    /**
     * Printed in this order; any view here that is not a TextView prints as "VPN button".
     */
    private static final int[] ENTRIES = {R.id.txt_live, R.id.txt_movie, R.id.txt_series, R.id.ly_movie,
            R.id.ly_change, R.id.ly_sports, R.id.ly_setting, R.id.ly_reload, R.id.ly_exit, R.id.image_vpn};

    @Test
    public void start() {
        System.out.println("panel stand-in at " + panel.url());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The "last_body" key in "ibo_layout" is stored once the layout features are applied, so
        // the printout reflects the panel's flags.
        waitFor(() -> home.getSharedPreferences("ibo_layout", 0).contains("last_body"));
        System.out.println("home screen:");
        for (int id : ENTRIES) {
            View v = home.findViewById(id);
            String word = v instanceof TextView ? ((TextView) v).getText().toString() : "VPN button";
            System.out.println("  " + word + (v.getVisibility() == View.VISIBLE ? "" : "  (hidden by the panel)"));
        }
        // The update task (index 1) runs before the licence task, because the licence task ends
        // with the process marked killed.
        held.get(1).run();
        idle(10);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        if (update != null) {
            System.out.println("dialog: " + shadowOf(update).getTitle() + "\n" + shadowOf(update).getMessage());
        }
        boolean exited = runTrappingExit(held.get(0));
        System.out.println("licence: the panel refused it; app killed: "
                + ShadowProcess.wasKilled(android.os.Process.myPid()) + ", System.exit called: " + exited);
    }
}
