// Stand-in for the OpenVPN core's LaunchVPN: these machines have no tunnel device, so it only
// marks the profile named by the shortcut extra connected and last connected, then finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the OpenVPN core, asks no permission.
        VpnProfile profile = ProfileManager.get(this, getIntent().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        if (profile != null) {
            ProfileManager.setConnectedVpnProfile(profile);
            VpnStatus.setActive(true);
        }
        finish();
    }
}
