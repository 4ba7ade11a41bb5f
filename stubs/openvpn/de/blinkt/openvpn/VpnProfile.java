// Stand-in for the OpenVPN core's profile (de.blinkt.openvpn is not served): the members this app uses.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public int mAuthenticationType;
    public String mServerName;
    public String mServerPort;
    public UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
