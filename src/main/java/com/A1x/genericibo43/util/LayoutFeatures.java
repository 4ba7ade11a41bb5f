/*
 * Fetches a features.php flag document from the panel and applies it to the home screen. Flags
 * sent as 0 hide views, switch on a stored "vod" mode and drop setting entries. apply() builds the
 * URL and starts a thread. run() downloads on that thread, then posts itself to the UI thread,
 * which calls applyFlags. The body is cached in the "ibo_layout" preferences as last_body, and
 * applyTabsFromPanel and filterSettingsForVod read that cache later rather than fetching again.
 * Flags are found by plain text matching, not by JSON parsing.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.A1x.genericibo43.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import settings.SettingItem;

public final class LayoutFeatures implements Runnable {

    private final Activity activity;
    private final String url;
    /**
     * fetched switches run() from its download pass to its apply pass, and body carries the text
     * between the two passes. Both are written on the worker thread before runOnUiThread hands
     * this same object to the UI thread.
     */
    private boolean fetched;
    private String body;

    private LayoutFeatures(Activity a, String u){
        this.activity = a;
        this.url = u;
        this.fetched = false;
    }

    public static void apply(final Activity activity, String baseHost){
        if (activity == null) return;
        if (baseHost == null || baseHost.length() == 0) return;
        StringBuilder sb = new StringBuilder();
        sb.append(baseHost);
        sb.append("features.php");
        try {
            SharedPreferences prefs = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            String sUrl = prefs.getString("server_url","");
            if (sUrl != null && sUrl.length() != 0) {
                String encoded = URLEncoder.encode(sUrl,"UTF-8");
                sb.append("?url=");
                sb.append(encoded);
            }
        }catch (Throwable e){}
        String finalUrl = sb.toString();
        LayoutFeatures task = new LayoutFeatures(activity, finalUrl);
        new Thread(task).start();
    }

    private static void applyFlags(Activity a, String json){
        // vod becomes true if any of show_live, show_series or show_sports is sent as 0; for
        // example, {"show_live":1,"show_series":0} turns vod mode on.
        boolean vod = false;
        boolean liveOff = flagIsFalse(json,"show_live");
        if (liveOff) {
            vod = true;
        }
        boolean seriesOff = flagIsFalse(json,"show_series");
        if (seriesOff) {
            vod = true;
        }
        boolean sportsOff = flagIsFalse(json,"show_sports");
        if (sportsOff) {
            vod = true;
        }
        try {
            SharedPreferences prefs = a.getSharedPreferences("ibo_layout", Context.MODE_PRIVATE);
            boolean oldVod = prefs.getBoolean("vod",false);
            // A change of mode stores the new value and recreates the activity. The early return
            // skips hiding views and also skips saving last_body for this body.
            if (oldVod != vod) {
                prefs.edit().putBoolean("vod",vod).apply();
                a.recreate();
                return;
            }
        }catch (Throwable e){}
        // Each control is hidden only when its flag is sent as 0; a missing flag or any other
        // value leaves it visible.
        hideIfFalse(a,json,"show_settings", R.id.ly_setting);
        hideIfFalse(a,json,"show_reload",R.id.ly_reload);
        hideIfFalse(a,json,"show_exit",R.id.ly_exit);
        hideIfFalse(a,json,"show_movies",R.id.ly_movie);
        hideIfFalse(a,json,"show_change",R.id.ly_change);
        hideIfFalse(a,json,"show_vpn_disabled_panel_flag",R.id.image_vpn);
        try {
            // Cached so that applyTabsFromPanel and filterSettingsForVod can reapply the flags
            // without a network call.
            a.getSharedPreferences("ibo_layout", Context.MODE_PRIVATE).edit().putString("last_body",json).apply();
        }catch (Throwable e){}
    }

    /**
     * Reads only the cached body, so it has no effect until a fetch has been applied. It hides the
     * live, movie and series tab labels and their dividers when their flags are 0.
     */
    public static void applyTabsFromPanel(Activity a){
        try {
            if (a == null) return;
            String json = a.getSharedPreferences("ibo_layout", Context.MODE_PRIVATE).getString("last_body",null);
            if (json == null) return;
            hideIfFalse(a,json,"show_live", R.id.txt_live);
            hideIfFalse(a,json,"show_live", R.id.divider_live);
            hideIfFalse(a,json,"show_movies", R.id.txt_movie);
            hideIfFalse(a,json,"show_movies", R.id.divider_movie);
            hideIfFalse(a,json,"show_series", R.id.txt_series);
            hideIfFalse(a,json,"show_series", R.id.divider_series);
        }catch (Throwable e){}
    }

    private static String fetchBody(String urlStr){
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            // Short timeouts keep a slow panel from holding the worker thread. There is no
            // response-code check, so an HTTP error status makes getInputStream throw, and the
            // method returns null.
            conn.setReadTimeout(5000);
            String tok = IboGuard.token();
            if (tok != null && tok.length() != 0) {
                conn.setRequestProperty("X-Panel-Tok", tok);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (true) {
                int n = is.read(buf, 0, buf.length);
                if (n <= 0) break;
                baos.write(buf, 0, n);
            }
            is.close();
            conn.disconnect();
            // Decodes the whole buffer at once, so multi-byte UTF-8 characters split across
            // 1024-byte reads stay intact.
            byte[] all = baos.toByteArray();
            return new String(all,"UTF-8");
        }catch (Throwable e){
            return null;
        }
    }

    /**
     * Removes SettingItem entries in place from a raw List.
     */
    public static void filterSettingsForVod(Activity a, List settingList){
        if (a == null || settingList == null) return;
        try {
            SharedPreferences prefs = a.getSharedPreferences("ibo_layout", Context.MODE_PRIVATE);
            boolean vod = prefs.getBoolean("vod",false);
            String body = prefs.getString("last_body",null);
            // There is nothing to filter when vod mode is off and no body has been cached.
            if (!vod && body == null) return;
            // The panel's hide list, as ",id,id,"; null when it sends none
            String csv = VpnHelper.jsonStringAfter(body, "\"setting_hide_csv\":\"");
            // Wrapping the list in commas makes contains match whole ids. For example, "3,12"
            // becomes ",3,12,", so id 12 matches but id 1 (",1,") does not.
            String hidden = csv == null ? null : "," + csv + ",";
            // Walking from the end keeps the indexes of items not yet visited valid after
            // remove(i).
            int i = settingList.size() - 1;
            while (i >= 0) {
                SettingItem item = (SettingItem) settingList.get(i);
                int id = item.id;
                // In vod mode, setting ids 5, 8, 11 and 12 are removed in addition to any ids the
                // panel lists.
                boolean byType = vod && (id == 5 || id == 8 || id == 11 || id == 12);
                boolean byId = false;
                if (hidden != null && hidden.contains("," + id + ",")) {
                    byId = true;
                }
                if (byType || byId) {
                    settingList.remove(i);
                }
                i = i - 1;
            }
        }catch (Throwable e){}
    }

    private static boolean flagIsFalse(String json, String key){
        if (json == null) return false;
        // Matches the literal text "key":0 with no spaces, so "key": 0 and "key":false do not
        // count.
        return json.contains("\"" + key + "\":0");
    }

    private static void hideIfFalse(Activity a, String json, String key, int viewId){
        try {
            if (!flagIsFalse(json,key)) return;
            View v = a.findViewById(viewId);
            if (v == null) return;
            v.setVisibility(View.GONE);
        }catch (Throwable e){}
    }

    // First pass fetches on a background thread, second pass applies the flags on the UI thread
    public void run(){
        try {
            if (this.fetched) {
                applyFlags(this.activity,this.body);
                return;
            }
            String b = fetchBody(this.url);
            // A failed fetch returns without touching the UI, so the layout keeps its defaults.
            if (b == null) return;
            this.body = b;
            this.fetched = true;
            // Posting this same object back makes run() execute a second time, on the UI thread,
            // where fetched sends it to applyFlags.
            this.activity.runOnUiThread(this);
        }catch (Throwable e){}
    }
}
