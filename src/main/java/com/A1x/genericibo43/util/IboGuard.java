/*
 * Builds a short-lived token by hashing the build key together with the current five-minute time
 * slot using SHA-256 and writing the digest as lowercase hex. The license, update and layout
 * requests attach it as the X-Panel-Tok header only when it is non-empty.
 */
package com.A1x.genericibo43.util;

import com.PanelUrl;

import java.security.MessageDigest;

public class IboGuard {

    /**
     * Maps a value from 0 to 15 to one lowercase hex digit; for example, 11 gives 'a' + 1 = 'b'.
     * Callers only ever pass single nibbles.
     */
    private static char hexChar(int val){
        if (val < 10) {
            return (char) ('0' + val);
        }else{
            return (char) ('a' + (val - 10));
        }
    }

    // SHA-256 of the build key plus the current 5-minute time slot, as lowercase hex
    public static String token(){
        String key = PanelUrl._buildKey != null ? PanelUrl._buildKey : "";
        // Without a key there is nothing to sign, so callers get an empty token and send no
        // header.
        if (key.length() == 0) {
            return "";
        }
        try {
            // Dividing milliseconds by 1000 and then by 300 gives the slot number, so the token
            // changes every 300 seconds; for example, 900,000 ms is 900 s, which is slot 3.
            String raw = key + ":" + (System.currentTimeMillis() / 1000 / 300);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashedBytes = md.digest(raw.getBytes("UTF-8"));
            int len = hashedBytes.length;
            StringBuilder sb = new StringBuilder(len * 2);
            for (int i = 0; i < len; i++) {
                // Masking with 0xFF turns the signed byte into 0–255 before it is split, so byte
                // -1 becomes 255 and prints as "ff".
                int low = hashedBytes[i] & 0xFF;
                int high = low >>> 4;
                int right = low & 0x0F;
                sb.append(hexChar(high)).append(hexChar(right));
            }
            String digestedString = sb.toString();
            return digestedString;
        }catch (Throwable e){return "";}
    }
}
