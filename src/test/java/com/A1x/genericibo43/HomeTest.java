/*
 * Checks the home's start-up jobs against PanelStub. The cases are the refused licence killing the
 * app, panel flags hiding entries now and tabs on the next start, VOD mode recreating the home and
 * trimming settings, the update offer, and the build key gating features. startHome waits for the
 * "last_body" marker that appears once the features are applied.
 */
package com.A1x.genericibo43;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.A1x.genericibo43.activities.HomeActivity;
import com.A1x.genericibo43.activities.SettingsActivity;
import com.PanelUrl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import settings.SettingItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    /**
     * Features arrive asynchronously from the panel, so the helper waits for the marker instead of
     * trusting setup alone.
     */
    private HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> featuresApplied(home));
        return home;
    }

    private static boolean featuresApplied(HomeActivity home) {
        return home.getSharedPreferences("ibo_layout", 0).contains("last_body");
    }

    private static boolean shown(HomeActivity home, int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startEndsWithTheRefusedLicenceKillingTheApp() {
        // The change entry is still shown before the licence answer arrives; running held.get(0)
        // must then call System.exit and mark the process killed.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shown(home, R.id.ly_change));
        assertTrue(runTrappingExit(held.get(0)));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void panelFlagsHideEntriesAndOnTheNextStartTheTabs() {
        // Each flag is stored as "feature.<flag>" = "0" in PanelStub's data before the home
        // starts, so the first fetch already sees them.
        for (String flag : new String[]{"show_settings", "show_reload", "show_movies", "show_change",
                "show_vpn_disabled_panel_flag"}) {
            panel.data.setProperty("feature." + flag, "0");
        }
        HomeActivity home = startHome();
        // On this first start these entries must be hidden, while sports and the movie tab stay
        // visible.
        for (int id : new int[]{R.id.ly_setting, R.id.ly_reload, R.id.ly_exit, R.id.ly_movie, R.id.ly_change,
                R.id.image_vpn}) {
            assertFalse(shown(home, id));
        }
        assertTrue(shown(home, R.id.ly_sports));
        assertTrue(shown(home, R.id.txt_movie));

        // The second start does not wait for the panel, so the tabs it shows come from what the
        // first start stored: the movie tab and its divider are gone, while live and series stay.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(shown(next, R.id.txt_movie));
        assertFalse(shown(next, R.id.divider_movie));
        assertTrue(shown(next, R.id.txt_live));
        assertTrue(shown(next, R.id.txt_series));
    }

    @Test
    public void vodModeRecreatesTheHomeAndSettingsLackItsEntries() {
        // Sports is turned off, and ",3," is the panel's list of setting ids to hide.
        panel.data.setProperty("feature.show_sports", "0");
        panel.data.setProperty("feature.setting_hide_csv", ",3,");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> featuresApplied(controller.get()));
        // Each home start holds two tasks (licence and update), so four held tasks prove the home
        // was created twice.
        assertEquals("the home started twice", 4, held.size());

        controller.get().findViewById(R.id.ly_setting).performClick();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        // SettingsActivity is built from the intent that the settings entry actually started, and
        // its content view is the bare ListView.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        ListView list = (ListView) shadowOf(settings).getContentView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((SettingItem) list.getAdapter().getItem(i)).id);
        }
        // Ids 3, 5 and 8 must be missing from the settings after the VOD filter.
        assertEquals(List.of(1, 2, 4, 6, 7, 9, 10), ids);
    }

    @Test
    public void newerVersionOffersInstallNowAndTheSameVersionNothing() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // held.get(1) is the first start's update task; PanelStub offers version 1.1 with release
        // notes.
        held.get(1).run();
        idle(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(v1.1)"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Faster channel switching"));
        // The positive button must start ACTION_VIEW on the APK URL, seen through the
        // application's started activities.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/apk/genericibo43-1.1.apk", view.getDataString());

        // Clears the first dialog, so getLatestAlertDialog is null unless the second start shows a
        // new one.
        ShadowAlertDialog.reset();
        // With the panel's version code at 1, the second start's update task, held.get(3) after
        // its licence task at index 2, must show no dialog.
        panel.data.setProperty("update.version_code", "1");
        Robolectric.buildActivity(HomeActivity.class).setup();
        held.get(3).run();
        idle(10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void featuresApplyOnlyWithTheBuildKeysToken() {
        // With matching keys on the app and the panel, the features apply and the exit entry is
        // hidden.
        PanelUrl._buildKey = "key-1";
        panel.data.setProperty("build_key", "key-1");
        assertFalse(shown(startHome(), R.id.ly_exit));

        // After the panel's key changes, the cached layout is cleared so an old marker cannot
        // satisfy the check. After 20 × 100 ms of looper time, no marker must exist and exit must
        // still be shown.
        panel.data.setProperty("build_key", "key-2");
        RuntimeEnvironment.getApplication().getSharedPreferences("ibo_layout", 0).edit().clear().commit();
        HomeActivity refused = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 20; i++) idle(100);
        assertFalse(featuresApplied(refused));
        assertTrue(shown(refused, R.id.ly_exit));
    }
}
