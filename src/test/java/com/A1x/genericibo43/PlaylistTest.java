/*
 * Exercises ChangePlaylistActivity against PanelStub: listing and caching the device's playlists,
 * selecting a row, and QR activation. Activation for the playlist's own server rewrites and
 * selects that playlist, while activation for another server leaves everything unchanged. The
 * helpers open the screen from the home entry and send the phone's activation request for the code
 * the screen registered.
 */
package com.A1x.genericibo43;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.A1x.genericibo43.activities.ChangePlaylistActivity;
import com.A1x.genericibo43.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import storage.AccountStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends AppTest {
    /**
     * The first playlist's URL as PanelStub serves it; activation for another server must leave it
     * exactly as it is.
     */
    private static final String HOME = "http://tv.example.com:8080/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
    /**
     * Reads the same "account_store" preferences the app writes, through the application context.
     */
    private final AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());

    private ChangePlaylistActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ly_change).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        ChangePlaylistActivity screen = Robolectric.buildActivity(ChangePlaylistActivity.class, open).setup().get();
        // urlModels becomes non-null only after show has filled the list, from the cache or from
        // the panel.
        waitFor(() -> screen.urlModels != null);
        return screen;
    }

    // What the phone's activation page sends for the code the screen registered
    private void activateFromPhone(ChangePlaylistActivity screen, String portal) throws Exception {
        // The QR bitmap appearing marks the end of registration, and exactly one activation code
        // must exist by then.
        waitFor(() -> screen.imageQr.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, panel.activations.size());
        String code = panel.activations.keySet().iterator().next();
        // The portal URL is URL-encoded as a query value, and the credentials U and P go with it.
        new URL(panel.url() + "activate.php?code=" + code + "&portal_url=" + URLEncoder.encode(portal, StandardCharsets.UTF_8)
                + "&username=U&password=P").openStream().close();
    }

    @Test
    public void listsAndStoresThePanelsPlaylistsForTheDevice() {
        ChangePlaylistActivity screen = openFromHome();
        ListView list = screen.findViewById(R.id.list_playlists);
        // PanelStub serves two playlists, "Home" then "Backup"; the row text comes from
        // UrlModel.toString.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Home", list.getAdapter().getItem(0).toString());
        // The fetched list must also be cached in AccountStore.
        assertEquals("Backup", store.getAppInfo().getResult().get(1).getName());
    }

    @Test
    public void choosingARowSelectsItsPlaylist() {
        ChangePlaylistActivity screen = openFromHome();
        ((ListView) screen.findViewById(R.id.list_playlists)).performItemClick(null, 1, 1);
        assertEquals("demo2", store.getUsername());
        assertEquals("http://backup.example.net",
                RuntimeEnvironment.getApplication().getSharedPreferences("PREF", 0).getString("server_url", null));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qrActivationRewritesAndSelectsThePlaylistOnThatServer() throws Exception {
        ChangePlaylistActivity screen = openFromHome();
        activateFromPhone(screen, "http://tv.example.com:8080/");
        // A 256-pixel width shows the bitmap came from PanelStub's QR image.
        assertEquals("the stand-in's QR code", 256, ((BitmapDrawable) screen.imageQr.getDrawable()).getBitmap().getWidth());
        waitFor(() -> "U".equals(store.getUsername()));
        // Only username and password change to U and P; the host, port and other parameters of the
        // first playlist stay.
        assertEquals("http://tv.example.com:8080/get.php?username=U&password=P&type=m3u_plus&output=ts",
                store.getAppInfo().getResult().get(0).getUrl());
    }

    @Test
    public void qrActivationForAnotherServerChangesAndSelectsNothing() throws Exception {
        ChangePlaylistActivity screen = openFromHome();
        activateFromPhone(screen, "http://elsewhere.example");
        // The activation reaches the app, which stores "pending_url" in "qr_auto_login".
        waitFor(() -> screen.getSharedPreferences("qr_auto_login", 0).contains("pending_url"));
        // 15 × 500 ms of looper time gives any follow-up a chance to run before checking that
        // nothing was selected and the URL is unchanged.
        for (int i = 0; i < 15; i++) idle(500);
        assertNull(store.getUsername());
        assertEquals(HOME, store.getAppInfo().getResult().get(0).getUrl());
    }
}
