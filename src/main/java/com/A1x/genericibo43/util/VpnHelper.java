/*
 * Gathers the VPN feature's static entry points and a Runnable whose mode field picks one of two
 * background jobs. MODE_LIST downloads the panel's server list, scans it with jsonStringAfter and
 * posts a VpnServerDialog to the UI thread. The dialog's choice returns through connectTo, which
 * either disconnects or starts MODE_CONNECT. That job downloads the .ovpn, builds and saves an
 * OpenVPN profile and launches LaunchVPN. Worker-thread errors reach the user only as toasts
 * posted back to the UI thread.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.content.DialogInterface;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One class for the whole VPN-button feature:
 *   1. Fetches {panelUrl}/vpn_servers.php on a background thread.
 *   2. Displays an AlertDialog listing every server.
 *   3. When the user picks one, downloads the chosen .ovpn and hands it
 *      to the bundled OpenVPN core (de.blinkt.openvpn).
 */
public class VpnHelper implements Runnable {

    // public entry: opens the VPN picker activity
    public static void start(Activity activity) {
        if (activity == null) return;
        // The holder is reset before the picker opens; an error from it is swallowed so the picker
        // still opens.
        try { GlobalPreferencesHolder.reset(); } catch (Throwable ignored) {}
        try {
            activity.startActivity(new android.content.Intent(activity,
                    com.A1x.genericibo43.activities.VpnPickerActivity.class));
        } catch (Throwable t) {
            // The toast shows the exception class and message, so a picker that cannot be started
            // is reported instead of failing silently.
            android.widget.Toast.makeText(activity,
                    "VPN: " + t.getClass().getSimpleName() + ": " + t.getMessage(),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // fetches the server list and shows it in a dialog over the activity
    public static void showServerList(Activity activity) {
        // A new thread is needed because runListFetch does network I/O; the three connect-only
        // fields stay null in this mode.
        new Thread(new VpnHelper(MODE_LIST, activity, null, null, null)).start();
    }

    /**
     * run treats any mode other than MODE_LIST as MODE_CONNECT.
     */
    private static final int MODE_LIST = 0;
    private static final int MODE_CONNECT = 1;

    final int mode;
    final Activity activity;
    // Populated when mode == MODE_CONNECT
    final String ovpnUrl;
    final String vpnUser;
    final String vpnPass;

    private VpnHelper(int mode, Activity activity, String ovpnUrl, String vpnUser, String vpnPass) {
        this.mode     = mode;
        this.activity = activity;
        this.ovpnUrl  = ovpnUrl;
        this.vpnUser  = vpnUser;
        this.vpnPass  = vpnPass;
    }

    // ------------------------------------------------------------------ URL scheme dispatch
    // A magic URL may be passed:
    //   __DISCONNECT__ -> open OpenVPN's DisconnectVPN activity
    // Anything else is treated as a regular .ovpn URL.
    private static final String DISCONNECT_MAGIC = "__DISCONNECT__";

    public static void connectTo(Activity activity, String url, String user, String pass) {
        if (activity == null) return;
        if (url == null) return;
        if (DISCONNECT_MAGIC.equals(url)) {
            android.widget.Toast.makeText(activity, "VPN: disconnecting\u2026",
                    android.widget.Toast.LENGTH_SHORT).show();
            disconnect(activity);
            return;
        }
        android.widget.Toast.makeText(activity, "VPN: connecting\u2026",
                android.widget.Toast.LENGTH_SHORT).show();
        // Toast.makeText needs a Looper thread, so connectTo is meant for the UI thread, as when
        // VpnServerDialog.onClick calls it; only the download moves to a new thread.
        new Thread(new VpnHelper(MODE_CONNECT, activity, url, user, pass)).start();
    }

    /**
     * Tears down the OpenVPN tunnel by launching OpenVPN's own DisconnectVPN
     * activity, after setting the "disableconfirmation" preference.
     */
    public static void disconnect(Activity activity) {
        if (activity == null) return;
        try {
            android.content.SharedPreferences sp =
                    de.blinkt.openvpn.core.Preferences.getDefaultSharedPreferences(activity);
            // commit writes synchronously, so the flag is stored before the DisconnectVPN activity
            // is started.
            sp.edit().putBoolean("disableconfirmation", true).commit();
            android.content.Intent i = new android.content.Intent(activity,
                    de.blinkt.openvpn.activities.DisconnectVPN.class);
            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION
                     | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Throwable t) {
            android.widget.Toast.makeText(activity,
                    "Disconnect failed: " + (t.getMessage() != null ? t.getMessage() : "?"),
                    android.widget.Toast.LENGTH_LONG).show();
            // On failure only the error toast is shown, not the disconnecting one below.
            return;
        }
        android.widget.Toast.makeText(activity, "VPN disconnecting\u2026",
                android.widget.Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------------------------ minimal JSON helpers

    /**
     * Pulls the string value that follows the given marker in a flat JSON
     * fragment, honouring backslash escapes. Returns null if the marker is missing.
     */
    public static String jsonStringAfter(String json, String marker) {
        if (json == null) return null;
        if (marker == null) return null;
        // Only the first occurrence of marker counts, which is why parseAndShow passes one server
        // block at a time when keys repeat.
        int idx = json.indexOf(marker);
        if (idx < 0) return null;
        // The marker already ends with the opening quote, so scanning starts at the value's first
        // character.
        int start = idx + marker.length();
        int len = json.length();
        StringBuilder out = new StringBuilder();
        // Walk the string honouring JSON escapes. Stop at the CLOSING unescaped
        // `"` which is the one that actually ends this field -- not any `"`.
        int i = start;
        while (i < len) {
            char c = json.charAt(i);
            if (c == '\\') {
                // Emit the char the escape stands for
                i++;
                if (i < len) {
                    char e = json.charAt(i);
                    if (e == 'u' && i + 4 < len) {
                        out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        // n, t, r, b and f map to their control characters; any other escaped
                        // char, such as a quote, backslash or slash, stands for itself.
                        out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                }
                // This step skips the escaped character; a lone backslash at the very end of json
                // adds nothing.
                i++;
                continue;
            }
            if (c == '"') {
                break; // real end of value
            }
            out.append(c);
            i++;
        }
        // If no unescaped closing quote is found, the value runs to the end of json.
        return out.toString();
    }

    // ------------------------------------------------------------------ channels / activity

    /**
     * Create the OpenVPN notification channels (Android 8+) before the
     * connection is started. Errors are ignored.
     */
    public static void ensureChannels(android.content.Context ctx) {
        if (ctx == null) return;
        // Notification channels exist only from API 26, so older systems need none.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        android.app.NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
        if (nm == null) return;
        try {
            // Running this again is harmless, since creating a channel with an id that already
            // exists adds no duplicate.
            android.app.NotificationChannel statusC = new android.app.NotificationChannel(
                    "openvpn_newstat",
                    "VPN status",
                    android.app.NotificationManager.IMPORTANCE_LOW);
            statusC.setShowBadge(false);
            nm.createNotificationChannel(statusC);

            android.app.NotificationChannel bgC = new android.app.NotificationChannel(
                    "openvpn_bg",
                    "VPN background",
                    android.app.NotificationManager.IMPORTANCE_MIN);
            bgC.setShowBadge(false);
            nm.createNotificationChannel(bgC);

            android.app.NotificationChannel userC = new android.app.NotificationChannel(
                    "openvpn_userreq",
                    "VPN user requests",
                    android.app.NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(userC);
        } catch (Throwable ignored) {}
    }

    @Override
    public void run() {
        if (mode == MODE_LIST) {
            runListFetch();
        } else {
            runConnect();
        }
    }

    // ------------------------------------------------------------------ list fetch + display

    private void runListFetch() {
        if (activity == null) return;
        try {
            String base = com.PanelUrl._panelUrl;
            // toast posts itself to the UI thread, so it can be called from this worker thread.
            if (base == null) { toast("VPN: panel URL missing"); return; }
            String listUrl = base + "vpn_servers.php";

            URL url = new URL(listUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            // Any status other than 200, including redirects and 204, counts as unreachable.
            if (c.getResponseCode() != 200) {
                toast("VPN: server list unreachable");
                c.disconnect();
                return;
            }

            StringBuilder sb = new StringBuilder();
            InputStream is = c.getInputStream();
            java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(is, "UTF-8"));
            String line;
            // readLine drops line breaks, so the body is joined into one line, which the marker
            // scanner does not need.
            try {
                while ((line = br.readLine()) != null) sb.append(line);
            } finally {
                br.close();
                c.disconnect();
            }

            // Parsing stays on this worker thread; only the finished dialog is moved to the UI
            // thread.
            parseAndShow(sb.toString());

        } catch (Throwable t) {
            toast("VPN error: " + (t.getMessage() != null ? t.getMessage() : "?"));
        }
    }

    private void parseAndShow(String json) {
        if (json == null) return;

        java.util.ArrayList<String> dispList   = new java.util.ArrayList<String>();
        java.util.ArrayList<String> urlList    = new java.util.ArrayList<String>();
        java.util.ArrayList<String> userList   = new java.util.ArrayList<String>();
        java.util.ArrayList<String> passList   = new java.util.ArrayList<String>();

        // Walk through each {"id":...} block
        int from = 0;
        for (;;) {
            // Each server is the text from a {"id": opener up to the next closing brace, and from
            // resumes after that brace, so blocks are read in order and none twice.
            int blockStart = json.indexOf("{\"id\":", from);
            if (blockStart < 0) break;
            int blockEnd = json.indexOf('}', blockStart + 1);
            if (blockEnd < 0) break;
            String block = json.substring(blockStart, blockEnd + 1);
            from = blockEnd + 1;

            // Lookups run on the block only, so a missing key never picks up a neighbouring
            // server's value.
            String code    = jsonStringAfter(block, "\"country_code\":\"");
            String country = jsonStringAfter(block, "\"country_name\":\"");
            String state   = jsonStringAfter(block, "\"state\":\"");
            String ovpnUrl = jsonStringAfter(block, "\"ovpn_url\":\"");
            String user    = jsonStringAfter(block, "\"username\":\"");
            String pass    = jsonStringAfter(block, "\"password\":\"");

            // Rows without an ovpn_url are skipped before anything is added, so the four lists
            // always grow together and index i means the same server in each.
            if (ovpnUrl == null || ovpnUrl.length() == 0) continue;

            StringBuilder label = new StringBuilder();
            if (country != null) label.append(country);
            // Label example: country France and state Paris give France - Paris; an empty or
            // absent state gives just France.
            if (state != null && state.length() != 0) { label.append(" - ").append(state); }

            dispList.add(label.toString());
            urlList.add(ovpnUrl);
            userList.add(user != null ? user : "");
            passList.add(pass != null ? pass : "");
        }

        // If a tunnel is already active, prepend a "Disconnect" row so the
        // user can tear down the current session from the same dialog.
        try {
            // The Disconnect row goes to index 0 of all four lists so they stay aligned, and its
            // URL is the marker that connectTo turns into a disconnect; any error from the status
            // calls just leaves the row out.
            if (de.blinkt.openvpn.core.VpnStatus.isVPNActive()) {
                String active = null;
                VpnProfile cur =
                        de.blinkt.openvpn.core.ProfileManager.getLastConnectedVpn();
                if (cur != null) active = cur.mName;
                StringBuilder label = new StringBuilder();
                label.append("\u2715  Disconnect");
                if (active != null) label.append(" (").append(active).append(")");
                dispList.add(0, label.toString());
                urlList.add(0, DISCONNECT_MAGIC);
                userList.add(0, "");
                passList.add(0, "");
            }
        } catch (Throwable t) { /* ignore */ }

        int n = dispList.size();
        String[] disps  = dispList.toArray(new String[n]);
        String[] urls   = urlList.toArray(new String[n]);
        String[] users  = userList.toArray(new String[n]);
        String[] passes = passList.toArray(new String[n]);

        // Dialogs must be built on the UI thread; an empty list makes VpnServerDialog show a
        // no-servers toast instead.
        activity.runOnUiThread(new VpnServerDialog(activity, disps, urls, users, passes));
    }

    // ------------------------------------------------------------------ config download + connect

    private void runConnect() {
        if (activity == null) return;
        if (ovpnUrl == null) return;
        try {
            // 1. Download .ovpn via HttpURLConnection
            URL url = new URL(ovpnUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() != 200) {
                toast("VPN: server unreachable");
                c.disconnect();
                return;
            }

            // 2. Parse the .ovpn. ConfigParser.parseConfig expects a Reader.
            InputStream is = c.getInputStream();
            java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(is, "UTF-8"));

            ConfigParser cp = new ConfigParser();
            try {
                // The finally closes the reader and connection even when parsing throws; the
                // exception then reaches the catch below as a toast.
                cp.parseConfig(br);
            } finally {
                br.close();
                c.disconnect();
            }

            VpnProfile vp = cp.convertProfile();
            if (vp == null) {
                toast("VPN: config did not parse");
                return;
            }
            // Every profile made here gets this same name.
            vp.mName = "Panel VPN";

            // 3. Stamp auth credentials on the profile.
            if (vpnUser != null && vpnUser.length() != 0 && vpnPass != null) {
                // Credentials are set only with a non-empty user and a non-null password, which
                // may be empty; otherwise the profile keeps whatever authentication the config
                // itself set up.
                vp.mUsername = vpnUser;
                vp.mPassword = vpnPass;
                vp.mAuthenticationType = 3;
            }

            // 4. Register in OpenVPN's profile manager and persist it
            de.blinkt.openvpn.core.ProfileManager pm =
                    de.blinkt.openvpn.core.ProfileManager.getInstance(activity);
            // The profile is both added and saved so that the UUID put in the intent below names a
            // stored profile.
            pm.addProfile(vp);
            de.blinkt.openvpn.core.ProfileManager.saveProfile(activity, vp);

            // 5. Set OpenVPN's global preferences.
            de.blinkt.openvpn.core.GlobalPreferences.setInstance(false, false, false);

            // 6. Launch OpenVPN's LaunchVPN activity to connect with this profile.
            android.content.Intent i = new android.content.Intent();
            // The class is addressed by name inside this app's own package, so LaunchVPN must be
            // an activity of this app.
            i.setClassName(activity.getPackageName(),
                    "de.blinkt.openvpn.LaunchVPN");
            i.setAction(android.content.Intent.ACTION_MAIN);
            i.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.getUUIDString());
            i.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
            // Ensure channels before launching.
            ensureChannels(activity);
            activity.startActivity(i);

        } catch (Throwable t) {
            String msg = t.getMessage();
            if (msg == null) msg = "(no message)";
            // Class-resolution errors carry this prefix; removing it leaves just the name that
            // could not be resolved.
            msg = msg.replace("Failed resolution of: ", "");
            toast(msg);
        }
    }

    // The dialog's DISCONNECT button
    public static class DiscClick implements DialogInterface.OnClickListener {

        private final Activity activity;

        DiscClick(Activity activity) { this.activity = activity; }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The tunnel teardown is started before the dialog is dismissed, and a dismiss error
            // is ignored.
            VpnHelper.disconnect(activity);
            try { dialog.dismiss(); } catch (Throwable ignored) {}
        }

    }

    // ------------------------------------------------------------------ ui helpers

    private void toast(final String msg) {
        // Every toast is posted to the UI thread, so the worker-thread methods above can call this
        // directly.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(activity, msg,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }
}
