// Stand-in for the OpenVPN core's DisconnectVPN: marks the tunnel down and finishes.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.VpnStatus;

public class DisconnectVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disconnects without the OpenVPN core's confirmation dialog.
        VpnStatus.setActive(false);
        finish();
    }
}
