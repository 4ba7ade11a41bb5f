/*
 * Plays one live stream in a VideoView, with a URL built from the selected playlist's URL and the
 * stream id sent in the intent. If no playlist is selected or the stream id is missing or empty,
 * it shows a toast and finishes before any layout is set.
 */
package com.A1x.genericibo43.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.A1x.genericibo43.R;

import storage.AccountStore;

public class LiveActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String streamId = getIntent().getStringExtra("panel_stream_id");
        String playlist = new AccountStore(this).getSelectedUrl();
        if (playlist == null || streamId == null || streamId.isEmpty()) {
            Toast.makeText(this, R.string.no_stream, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // "is_full" defaults to false, so the window keeps its status bar unless the caller asks
        // for full screen.
        if (getIntent().getBooleanExtra("is_full", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_live);
        // scheme://host[:port]/live/U/P/<stream id>.ts from the playlist's get.php URL
        Uri p = Uri.parse(playlist);
        Uri stream = new Uri.Builder().scheme(p.getScheme()).encodedAuthority(p.getEncodedAuthority())
                .appendPath("live").appendPath(p.getQueryParameter("username"))
                .appendPath(p.getQueryParameter("password")).appendPath(streamId + ".ts").build();
        VideoView video = findViewById(R.id.video_view);
        video.setVideoURI(stream);
        video.start();
    }
}
