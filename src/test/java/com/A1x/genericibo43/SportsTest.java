/*
 * Tests the sports screen opened from the home entry. It covers the page URL built from the device
 * id in MAC form and the selected playlist's username, the JavaScript bridge, and play opening a
 * full-screen LiveActivity on the playlist's stream. It also covers the live screen refusing to
 * play without a playlist, and the back and OK keys inside the page.
 */
package com.A1x.genericibo43;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.VideoView;

import com.A1x.genericibo43.activities.HomeActivity;
import com.A1x.genericibo43.activities.LiveActivity;
import com.A1x.genericibo43.activities.SportActivity;
import com.A1x.genericibo43.models.AppInfoModel;
import com.A1x.genericibo43.util.IboSportsBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import storage.AccountStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SportsTest extends AppTest {
    /**
     * Its username U and password P end up in the live stream's path.
     */
    private static final String PLAYLIST = "http://host:8080/get.php?username=U&password=P&type=m3u_plus&output=ts";

    /**
     * saveSelected writes both "selected_url" and the server under "PREF", just as a row tap does.
     */
    private static void selectPlaylist() {
        new AccountStore(RuntimeEnvironment.getApplication()).saveSelected(new AppInfoModel.UrlModel("Home", PLAYLIST));
    }

    /**
     * Builds a fresh home on each call, so each SportActivity reads the current preferences.
     */
    private static SportActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ly_sports).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SportActivity.class, open).setup().get();
    }

    @Test
    public void sportsPageLoadsWithTheDeviceMacUsernameAndBridge() {
        // "a1b2c3d4e5f60718" becomes "a1:b2:c3:d4:e5:f6": the first 12 hex digits taken in pairs.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ShadowWebView page = shadowOf(openFromHome().webView);
        // No playlist is selected yet, so no user parameter is added.
        assertEquals(panel.url() + "sports.php?mac=a1:b2:c3:d4:e5:f6", page.getLastLoadedUrl());

        selectPlaylist();
        SportActivity sports = openFromHome();
        // Once a playlist is selected, its username U is appended as "&user=U".
        assertEquals(panel.url() + "sports.php?mac=a1:b2:c3:d4:e5:f6&user=U", shadowOf(sports.webView).getLastLoadedUrl());
        assertTrue(sports.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(sports.webView).getJavascriptInterface("IboSports") instanceof IboSportsBridge);
    }

    @Test
    public void bridgePlayOpensFullScreenLiveOfThePlaylistsStream() {
        selectPlaylist();
        SportActivity sports = openFromHome();
        // Stream 123 in category 7; the category goes to the intent as "panel_category_id".
        new IboSportsBridge(sports).play("123", "7", "Match");
        Intent live = shadowOf(sports).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("is_full", false));
        assertEquals("7", live.getStringExtra("panel_category_id"));

        LiveActivity player = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        // Scheme, host and port come from PLAYLIST, followed by live/U/P/123.ts.
        assertEquals("http://host:8080/live/U/P/123.ts", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // is_full=true must set FLAG_FULLSCREEN on the window.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void liveWithoutAPlaylistSaysSoAndCloses() {
        // No playlist was saved in this test, so getSelectedUrl is null even though a stream id is
        // given.
        Intent live = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra("panel_stream_id", "123").putExtra("is_full", true);
        LiveActivity player = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        assertTrue(player.isFinishing());
        assertEquals("No playlist or stream to play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesAModalInThePageAndOkRunsThePageScript() {
        SportActivity sports = openFromHome();
        // On the "#modal" page, with the WebView able to go back, back must call goBack once
        // instead of finishing the activity.
        sports.webView.loadUrl(panel.url() + "sports.php#modal");
        shadowOf(sports.webView).setCanGoBack(true);
        sports.onBackPressed();
        assertEquals(1, shadowOf(sports.webView).getGoBackInvocations());
        assertFalse(sports.isFinishing());

        // DPAD_CENTER must be consumed and evaluate window.A1xSportsOK() in the page.
        assertTrue(sports.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(shadowOf(sports.webView).getLastEvaluatedJavascript().contains("window.A1xSportsOK()"));

        sports.webView.loadUrl(panel.url() + "sports.php");
        // On the plain page, back closes the screen.
        sports.onBackPressed();
        assertTrue(sports.isFinishing());
    }
}
