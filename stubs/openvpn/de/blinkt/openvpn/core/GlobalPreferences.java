// Stand-in for the OpenVPN core's global preferences: three switches, all off by default.
package de.blinkt.openvpn.core;

public class GlobalPreferences {
    private static final boolean[] switches = new boolean[3];

    public static void setInstance(boolean first, boolean second, boolean third) {
        switches[0] = first;
        switches[1] = second;
        switches[2] = third;
    }
}
