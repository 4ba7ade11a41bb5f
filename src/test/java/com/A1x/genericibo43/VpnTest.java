/*
 * Tests the home's VPN button and status pill against PanelStub's VPN server list. It covers the
 * picker dialog's rows, connecting a server's OpenVPN profile, and disconnecting from the dialog's
 * row or its positive button. It also covers the pill colour following the VPN state, the status
 * poll moving to the newest home after recreation, a config that fails to parse, and VpnHelper's
 * JSON field reader. Each test starts disconnected with a fresh home.
 */
package com.A1x.genericibo43;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.A1x.genericibo43.activities.HomeActivity;
import com.A1x.genericibo43.activities.VpnPickerActivity;
import com.A1x.genericibo43.util.VpnHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VpnTest extends AppTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void disconnected() {
        // VpnStatus is static and shared across tests, so it is reset to inactive before the home
        // reads it.
        VpnStatus.setActive(false);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    // The VPN button's picker, and the server dialog it shows
    private AlertDialog openServerList() {
        // Resetting first means the wait below only sees the dialog this click produces.
        ShadowAlertDialog.reset();
        home.findViewById(R.id.image_vpn).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(VpnPickerActivity.class.getName(), open.getComponent().getClassName());
        // Starting the picker shows the server dialog, and the wait covers loading the list.
        Robolectric.buildActivity(VpnPickerActivity.class, open).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent nextStarted() {
        // peek leaves the intent queued until it appears, then get removes it, so the next call
        // sees only later starts.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int pillColour() {
        // 1.5 s of looper time lets the status poll repaint the pill.
        idle(1500);
        return colour(home.findViewById(R.id.ly_account));
    }

    private static int colour(View pill) {
        // The background is read through getCurrent, and the colour taken is that
        // GradientDrawable's fill.
        return ((GradientDrawable) pill.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    private static List<CharSequence> rows(AlertDialog dialog) {
        return Arrays.asList(shadowOf(dialog).getItems());
    }

    @Test
    public void choosingAServerConnectsItsProfileAndDisconnectEndsIt() {
        // 0xFFD32F2F is the disconnected colour; after connecting, the pill must turn 0xFF00C853.
        assertEquals(0xFFD32F2F, pillColour());
        AlertDialog list = openServerList();
        assertEquals(List.of("Germany - Berlin", "Netherlands - Amsterdam"), rows(list));
        shadowOf(list).clickOnItem(0);
        Intent launch = nextStarted();
        assertEquals("de.blinkt.openvpn.LaunchVPN", launch.getComponent().getClassName());
        // The launch intent names the imported profile by UUID; its server, port, credentials and
        // authentication type must match PanelStub's server entry.
        VpnProfile profile = ProfileManager.get(home, launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        assertEquals("127.0.0.1:1194", profile.mServerName + ":" + profile.mServerPort);
        assertEquals("vpnuser/vpnpass", profile.mUsername + "/" + profile.mPassword);
        assertEquals(3, profile.mAuthenticationType);

        // Running the LaunchVPN activity must turn the pill to the connected colour.
        Robolectric.buildActivity(LaunchVPN.class, launch).setup();
        assertEquals(0xFF00C853, pillColour());
        list = openServerList();
        // While connected, the first row becomes the disconnect entry and the positive button
        // appears; both must lead to DisconnectVPN.
        assertEquals("\u2715  Disconnect (Panel VPN)", rows(list).get(0));
        assertEquals(View.VISIBLE, list.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(DisconnectVPN.class.getName(), nextStarted().getComponent().getClassName());

        shadowOf(openServerList()).clickOnItem(0);
        Intent disconnect = nextStarted();
        assertEquals(DisconnectVPN.class.getName(), disconnect.getComponent().getClassName());
        // Running DisconnectVPN must bring the pill back to the disconnected colour.
        Robolectric.buildActivity(DisconnectVPN.class, disconnect).setup();
        assertEquals(0xFFD32F2F, pillColour());
    }

    @Test
    public void theStatusPollEndsWithTheHomeARotationDestroys() {
        // Keeps the first home's pill so the test can show that it stops updating after recreate.
        View before = home.findViewById(R.id.ly_account);
        assertEquals(0xFFD32F2F, pillColour());
        controller.recreate();
        home = controller.get();
        // Set active only after recreation: the new home's pill must turn green while the
        // destroyed home's pill stays red.
        VpnStatus.setActive(true);
        assertEquals(0xFF00C853, pillColour());
        assertEquals(0xFFD32F2F, colour(before));
    }

    @Test
    public void aConfigWithoutARemoteDoesNotParse() {
        // Row 1, Amsterdam, has a config with no remote line, so a parse-failure toast is
        // expected.
        shadowOf(openServerList()).clickOnItem(1);
        waitFor(() -> "VPN: config did not parse".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverFieldsAreReadPastJsonEscapes() {
        // Raw JSON with escaped slashes and quotes in one value and an empty string in another.
        String server = "{\"id\":1,\"ovpn_url\":\"http:\\/\\/h\\/\\\"a\\\".ovpn\",\"state\":\"\"}";
        // The value after the marker must come back with \/ and \" unescaped, and an empty value
        // must give "".
        assertEquals("http://h/\"a\".ovpn", VpnHelper.jsonStringAfter(server, "\"ovpn_url\":\""));
        assertEquals("", VpnHelper.jsonStringAfter(server, "\"state\":\""));
    }
}
