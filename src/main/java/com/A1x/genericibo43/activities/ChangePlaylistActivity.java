/*
 * Shows the device's playlists from the panel in a list and stores the chosen one before returning
 * to the home screen. On create, it uses the app info cached by AccountStore if that holds at
 * least one playlist. Otherwise a background thread downloads app_info.php for the device id in
 * MAC form, caches the parsed result and posts it to the UI thread to fill the list. Tapping a row
 * saves that playlist as selected and brings HomeActivity back with CLEAR_TOP. QR setup and
 * auto-login start after the list source has been chosen.
 */
package com.A1x.genericibo43.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.A1x.genericibo43.R;
import com.A1x.genericibo43.models.AppInfoModel;
import com.A1x.genericibo43.util.A1xNotif;
import com.A1x.genericibo43.util.QrAutoLogin;
import com.A1x.genericibo43.util.QrInit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import device.DeviceIdProvider;
import storage.AccountStore;

public class ChangePlaylistActivity extends Activity {
    /**
     * Null until show runs. Row clicks index into it, and tests wait for it to become non-null.
     */
    public List<AppInfoModel.UrlModel> urlModels;
    /**
     * Stays -1 until a row is clicked, then holds the clicked position.
     */
    public int selectedIndex = -1;
    public ImageView imageQr;
    public AccountStore accountStore;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_playlist);
        imageQr = findViewById(R.id.image_qr);
        listView = findViewById(R.id.list_playlists);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            selectedIndex = position;
            // The position matches urlModels because show hands this same list to the adapter.
            selectPlaylist(urlModels.get(position));
        });
        accountStore = new AccountStore(this);
        AppInfoModel info = accountStore.getAppInfo();
        // An empty cached result counts as no cache, so the panel is asked again.
        if (info != null && !info.getResult().isEmpty()) {
            show(info);
        } else {
            // The download runs off the main thread, because Android rejects network I/O on the UI
            // thread.
            new Thread(this::fetchPlaylists).start();
        }
        QrInit.start(this);
        QrAutoLogin.tryConsume(this);
    }

    // The panel's playlists for this device: {"result":[{"name":"…","url":"…"}]}
    private void fetchPlaylists() {
        try {
            // A null id is passed on as an empty string, because androidIdToMac lowercases its
            // argument and would fail on null.
            String deviceId = DeviceIdProvider.getDeviceId(this);
            // The API base ends in "/", so the endpoint name is appended directly, for example
            // base + "app_info.php?mac=a1:b2:c3:d4:e5:f6".
            String url = accountStore.getApiUrl() + "app_info.php?mac="
                    + A1xNotif.androidIdToMac(deviceId == null ? "" : deviceId);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = new URL(url).openStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) > 0; ) baos.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 only after the whole stream has been read.
            AppInfoModel info = AccountStore.parseAppInfo(baos.toString("UTF-8"));
            accountStore.saveAppInfo(info);
            // The result is cached first, then show is posted to the UI thread because it touches
            // the ListView.
            runOnUiThread(() -> show(info));
        }catch (Throwable e){}
    }

    private void show(AppInfoModel info) {
        // Each call replaces the list and the adapter, so a later fetch fully replaces an earlier
        // cached list.
        urlModels = info.getResult();
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, urlModels));
    }

    public void selectPlaylist(AppInfoModel.UrlModel model) {
        // Besides the URL, saveSelected also writes the playlist's server to the "PREF"
        // preferences.
        accountStore.saveSelected(model);
        // CLEAR_TOP closes any activities stacked above an existing HomeActivity in this task, and
        // finish removes this screen as well.
        startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
