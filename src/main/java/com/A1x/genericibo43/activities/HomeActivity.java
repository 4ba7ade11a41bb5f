/*
 * Builds the home screen. It starts the licence and update checks, applies the layout features and
 * tabs from the panel, and binds the VPN status display. It then wires each entry to its action:
 * change, sports and settings open their screens, reload recreates this activity so every onCreate
 * step runs again, and exit finishes it.
 */
package com.A1x.genericibo43.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.A1x.genericibo43.R;
import com.A1x.genericibo43.util.IboLicense;
import com.A1x.genericibo43.util.IboUpdate;
import com.A1x.genericibo43.util.LayoutFeatures;
import com.A1x.genericibo43.util.VpnClickListener;
import com.A1x.genericibo43.util.VpnStatusBinder;
import com.PanelUrl;

public class HomeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        IboLicense.check(this);
        IboUpdate.check(this);
        LayoutFeatures.apply(this, PanelUrl._panelUrl);
        LayoutFeatures.applyTabsFromPanel(this);
        VpnStatusBinder.bind(this);

        findViewById(R.id.image_vpn).setOnClickListener(new VpnClickListener(this));
        open(R.id.ly_change, ChangePlaylistActivity.class);
        open(R.id.ly_sports, SportActivity.class);
        open(R.id.ly_setting, SettingsActivity.class);
        findViewById(R.id.ly_reload).setOnClickListener(v -> recreate());
        findViewById(R.id.ly_exit).setOnClickListener(v -> finish());
    }

    /**
     * Each click builds a new explicit intent for the given screen class, started from this
     * activity.
     */
    private void open(int viewId, Class<? extends Activity> screen) {
        findViewById(viewId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }
}
