// Stand-in for the OpenVPN core's tunnel status: set by the LaunchVPN and DisconnectVPN stand-ins.
package de.blinkt.openvpn.core;

public class VpnStatus {
    private static volatile boolean active;

    public static boolean isVPNActive() {
        return active;
    }

    public static void setActive(boolean up) {
        active = up;
    }
}
