package com.A1x.genericibo43.util;

public class A1xNotif {
    // "xx:xx:xx:xx:xx:xx" from the first 12 hex digits of the id, padded with 0
    public static String androidIdToMac(String id){
        // For example, "a1b2c3d4e5f60718" gives "a1:b2:c3:d4:e5:f6", and "ABC" gives
        // "ab:c0:00:00:00:00". A null id throws.
        StringBuilder hex = new StringBuilder(id.toLowerCase());
        while (hex.length() < 12) hex.append('0');
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) mac.append(':');
            mac.append(hex, i, i + 2);
        }
        return mac.toString();
    }
}
