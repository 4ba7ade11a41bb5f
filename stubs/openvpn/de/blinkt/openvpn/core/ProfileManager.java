// Stand-in for the OpenVPN core's profile store: profiles kept in memory and saved to
// SharedPreferences as JSON, looked up by UUID.
package de.blinkt.openvpn.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile lastConnected;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    /**
     * Loads nothing on creation, unlike the real manager, which reads all saved profiles; get
     * fetches them singly.
     */
    public static synchronized ProfileManager getInstance(Context c) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public void addProfile(VpnProfile p) {
        profiles.put(p.getUUIDString(), p);
    }

    /**
     * Keeps only six fields as JSON in preferences, whereas the real manager serialises the whole
     * profile to a file.
     */
    public static void saveProfile(Context c, VpnProfile p) {
        try {
            JSONObject o = new JSONObject().put("name", p.mName).put("server", p.mServerName)
                    .put("port", p.mServerPort).put("user", p.mUsername).put("pass", p.mPassword)
                    .put("auth", p.mAuthenticationType);
            prefs(c).edit().putString(p.getUUIDString(), o.toString()).commit();
        } catch (JSONException ignored) {}
    }

    public static VpnProfile get(Context c, String uuid) {
        if (uuid == null) return null;
        VpnProfile p = getInstance(c).profiles.get(uuid);
        if (p != null) return p;
        String saved = prefs(c).getString(uuid, null);
        if (saved == null) return null;
        try {
            JSONObject o = new JSONObject(saved);
            p = new VpnProfile();
            p.mUuid = UUID.fromString(uuid);
            p.mName = o.optString("name");
            p.mServerName = o.optString("server");
            p.mServerPort = o.optString("port");
            p.mUsername = o.optString("user", null);
            p.mPassword = o.optString("pass", null);
            p.mAuthenticationType = o.optInt("auth");
            getInstance(c).addProfile(p);
            return p;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setConnectedVpnProfile(VpnProfile p) {
        lastConnected = p;
    }

    public static VpnProfile getLastConnectedVpn() {
        return lastConnected;
    }

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }
}
