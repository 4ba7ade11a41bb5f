package com.A1x.genericibo43.util;

import de.blinkt.openvpn.core.GlobalPreferences;

/**
 * Holds no state. It only resets the library's static preferences.
 */
public class GlobalPreferencesHolder {
    // Puts OpenVPN's global preferences back to their defaults
    public static void reset(){
        GlobalPreferences.setInstance(false, false, false);
    }
}
