/*
 * Keeps account data in the "account_store" SharedPreferences: the panel's playlists as JSON under
 * "app_info" and the chosen playlist URL under "selected_url". parseAppInfo reads the panel's
 * JSON, and saveAppInfo writes the same shape, so getAppInfo can reparse the cache. Selecting a
 * playlist also writes its scheme and authority to the separate "PREF" file.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.A1x.genericibo43.models.AppInfoModel;
import com.PanelUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountStore {
    private final Context ctx;
    private final SharedPreferences prefs;

    public AccountStore(Context ctx){
        this.ctx = ctx;
        this.prefs = ctx.getSharedPreferences("account_store", Context.MODE_PRIVATE);
    }

    // The panel base the account talks to
    public String getApiUrl(){
        return PanelUrl._panelUrl;
    }

    public AppInfoModel getAppInfo(){
        String json = prefs.getString("app_info", null);
        // Returns null both when nothing is cached yet and when the cached text no longer parses.
        if (json == null) return null;
        try {
            return parseAppInfo(json);
        }catch (Exception e){
            return null;
        }
    }

    // {"result":[{"name":"…","url":"…"}]}, the form the panel's app_info.php answers in
    public static AppInfoModel parseAppInfo(String json) throws Exception {
        AppInfoModel info = new AppInfoModel();
        // getJSONArray throws if "result" is missing. A missing name or url inside an entry
        // becomes "" through optString.
        JSONArray arr = new JSONObject(json).getJSONArray("result");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            info.getResult().add(new AppInfoModel.UrlModel(o.optString("name"), o.optString("url")));
        }
        return info;
    }

    public void saveAppInfo(AppInfoModel info){
        try {
            JSONArray arr = new JSONArray();
            for (AppInfoModel.UrlModel m : info.getResult()) {
                arr.put(new JSONObject().put("name", m.getName()).put("url", m.getUrl()));
            }
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // getAppInfo right afterwards already sees the new list.
            prefs.edit().putString("app_info", new JSONObject().put("result", arr).toString()).apply();
        }catch (Exception e){}
    }

    // Stores the selected playlist, and its server under "server_url" in "PREF" for LayoutFeatures
    public void saveSelected(AppInfoModel.UrlModel m){
        prefs.edit().putString("selected_url", m.getUrl()).apply();
        Uri u = Uri.parse(m.getUrl());
        String server = u.getScheme() + "://" + u.getEncodedAuthority();
        ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("server_url", server).apply();
    }

    public String getSelectedUrl(){
        return prefs.getString("selected_url", null);
    }

    // The username in the selected playlist's URL
    public String getUsername(){
        String url = getSelectedUrl();
        // For example, "…get.php?username=demo2&password=…" gives "demo2"; with no selection, or
        // no username parameter, the result is null.
        return url == null ? null : Uri.parse(url).getQueryParameter("username");
    }
}
