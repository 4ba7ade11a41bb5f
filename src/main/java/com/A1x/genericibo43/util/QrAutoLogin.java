/*
 * Links a scanned QR login to the saved playlists. savePending stores a scanned URL in the
 * "qr_auto_login" preferences. tryConsume then polls on the main thread until
 * ChangePlaylistActivity has its urlModels loaded, selects a matching account and clears the
 * pending URL. injectCreds rewrites every stored account whose host matches with a get.php
 * playlist URL built from the given username and password. Matching compares normalized keys
 * without the scheme and also accepts a match when either key contains the other.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.A1x.genericibo43.activities.ChangePlaylistActivity;
import com.A1x.genericibo43.models.AppInfoModel;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import storage.AccountStore;

public class QrAutoLogin {
    public static void a1x_clear_pending(ChangePlaylistActivity a){
        if (a == null) return;
        try {
            // commit() writes synchronously, so the pending URL is already gone before any later
            // attempt could match it again.
            a.getSharedPreferences("qr_auto_login", Context.MODE_PRIVATE).edit().remove("pending_url").commit();
        }catch (Throwable e){}
    }

    public static boolean a1x_consume_attempt(ChangePlaylistActivity a){
        if (a == null) return false;
        try {
            SharedPreferences prefs = a.getSharedPreferences("qr_auto_login", Context.MODE_PRIVATE);
            String pending = prefs.getString("pending_url",null);
            if (pending == null || pending.isEmpty()) return false;
            String pendingKey = normalize(pending);
            List<AppInfoModel.UrlModel> accs = a.urlModels;
            if (accs == null) return false;
            int n = accs.size();
            if (n <= 0) return false;
            // Searching from the end means the match with the highest index wins when several
            // accounts share a host.
            for (int i = n - 1; i >= 0; i--) {
                AppInfoModel.UrlModel acc = accs.get(i);
                if (acc != null) {
                    String accountKey = normalize(urlBase(acc.getUrl()));
                    // && binds tighter than ||, so an exact match always counts, and the
                    // containment test applies only to non-empty account keys. An empty key would
                    // otherwise be contained in every pending value.
                    if (accountKey.equals(pendingKey) || accountKey.length() > 0 && (pendingKey.contains(accountKey) || accountKey.contains(pendingKey))) {
                        // Clearing the pending URL before selecting keeps a later retry from
                        // selecting the account again.
                        a1x_clear_pending(a);
                        a.selectedIndex = i;
                        a.selectPlaylist(acc);
                        return true;
                    }
                }
            }
            return false;
        }catch (Throwable e){
            return false;
        }
    }

    public static void injectCreds(Activity a, String host, String user, String pass){
        if (a == null || host == null || host.isEmpty()) return;
        // Null credentials become empty strings, so the URL still carries both parameters.
        if (user == null) {
            user = "";
        }
        if (pass == null) {
            pass = "";
        }
        try {
            AccountStore store = new AccountStore(a);
            AppInfoModel info = store.getAppInfo();
            if (info == null) return;
            List<AppInfoModel.UrlModel> accounts = info.getResult();
            if (accounts == null) return;
            int n = accounts.size();
            if (n <= 0) return;
            String scannedKey = normalize(host);
            String clean = host.trim();
            if (clean.length() > 0 && clean.charAt(clean.length() - 1) == '/') {
                clean = clean.substring(0,clean.length() - 1);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(clean);
            sb.append("/get.php?username=");
            sb.append(URLEncoder.encode(user, "UTF-8"));
            sb.append("&password=");
            sb.append(URLEncoder.encode(pass, "UTF-8"));
            sb.append("&type=m3u_plus&output=ts");
            String newUrl = sb.toString();
            // Every matching account is updated, not just the first, and the list is saved once
            // after the loop, even when nothing matched.
            for (int i = 0; i < n; i++) {
                AppInfoModel.UrlModel acc = accounts.get(i);
                if (acc != null) {
                    String accountKey = normalize(urlBase(acc.getUrl()));
                    if (accountKey.equals(scannedKey) || accountKey.length() > 0 && (scannedKey.contains(accountKey) || accountKey.contains(scannedKey))) {
                        acc.setUrl(newUrl);
                    }
                }
            }
            store.saveAppInfo(info);
        }catch (Throwable e){}
    }

    private static String normalize(String url){
        if (url == null) return "";
        String s = url.trim().toLowerCase();
        if (s.startsWith("https://")) {
            s = s.substring(8);
        }else if (s.startsWith("http://")) {
            s = s.substring(7);
        }
        int len = s.length();
        if (len > 0 && s.charAt(len - 1) == '/') {
            s = s.substring(0,len - 1);
        }
        return s;
    }

    public static void savePending(Activity a, String url){
        if (a == null || url == null) return;
        try {
            a.getSharedPreferences("qr_auto_login", Context.MODE_PRIVATE).edit().putString("pending_url",url).commit();
        }catch (Throwable e){}
    }

    // Retries every 500 ms, at most 12 times, until the playlist list is loaded
    public static void tryConsume(final ChangePlaylistActivity a){
        if (a == null) return;
        // Posting to the main looper keeps selectPlaylist on the UI thread.
        final Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            // Each runnable counts down its own tries. The first attempt runs after 500 ms and at
            // most 11 more follow, so the last one comes at about 6 seconds.
            private int tries = 12;

            public void run(){
                if (a == null) return;
                boolean done = QrAutoLogin.a1x_consume_attempt(a);
                if (done) {
                    return;
                }
                if (--tries <= 0) return;
                h.postDelayed(this,500L);
            }
        };
        h.postDelayed(r,500L);
    }

    private static String urlBase(String url){
        if (url == null) return "";
        try {
            String u = url.trim();
            URL parsed = new URL(u);
            StringBuilder sb = new StringBuilder();
            sb.append(parsed.getProtocol());
            sb.append("://");
            sb.append(parsed.getAuthority());
            return sb.toString();
        }catch (Throwable e){
            return "";
        }
    }
}
