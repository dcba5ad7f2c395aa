/*
 * Drives the main shell through AppLauncher the way a user would: start it, tap by visible text or
 * view id, open drawer entries, press back and recreate. Each test then checks which fragment
 * fills the root container, which activity was started and what is shown. The first-launch flag
 * decides the opening screen. The stored phone-support flag and the SIM country shape the drawer,
 * and the history tabs read rows put straight into the database.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import com.melletra.mobile.android_sdk.CameraRig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.telephony.TelephonyManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.renvorio.android.arziroqrplus.AppLauncher;
import com.renvorio.android.arziroqrplus.MyRewardsActivity;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.DowHomeWaterFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.HowToUseFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** The shell's jobs, each run through the launcher's actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class, shadows = CameraRig.LiveSurfaceView.class)
public class MainActivityJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance per test, so each test gets a new launcher; its main field
     * holds the activity controller that recreate and lifecycle calls act on.
     */
    private final AppLauncher app = new AppLauncher();

    @After
    public void stop() {
        // JUnit runs this after every test, whether it passed or failed.
        app.stop();
    }

    private MainActivity laterStart() throws Exception {
        // With the flag cleared the shell opens on the scan screen; left set, it opens on
        // how-to-use, as the first test shows.
        SharedPreferencesHelper.setIsFirstLaunch(context, false);
        return app.start();
    }

    private Fragment screen() {
        return app.main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_root);
    }

    private List<String> texts() {
        return AppLauncher.texts(app.main.get().getWindow().getDecorView());
    }

    private NavigationView navigation() {
        return app.main.get().findViewById(R.id.nav_view);
    }

    private String started() {
        // Pops the next started activity, so consecutive calls see launches in the order they
        // happened; if nothing was started this throws.
        return shadowOf(app.main.get()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartShowsHowToUseWhoseStartButtonOpensScan() throws Exception {
        // No flag is set, so this counts as a first start.
        app.start();
        assertTrue(screen() instanceof HowToUseFragment);
        app.click("Start scanning");
        assertTrue(screen() instanceof CameraFragment);
        assertEquals("ArziroQR Plus", ((TextView) app.main.get().findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void laterStartShowsScan() throws Exception {
        laterStart();
        assertTrue(screen() instanceof CameraFragment);
    }

    @Test
    public void historyListsAuthenticatedAndOtherScansInTwoTabs() throws Exception {
        laterStart();
        // One record per tab: GENUINE_A1 belongs in the first tab, REGULAR_R1 in Others.
        for (ResultUIType type : new ResultUIType[]{ResultUIType.GENUINE_A1, ResultUIType.REGULAR_R1}) {
            QRCodeData code = new QRCodeData();
            code.setMessage("code " + type);
            DBHistoryRecordBean record = new DBHistoryRecordBean(code);
            record.setResultType(type);
            DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().insert(record);
        }
        app.drawer("History");
        // All visible texts form the failure message, to show what the tab held instead.
        assertTrue(texts().toString(), texts().contains("code GENUINE_A1"));
        assertFalse(texts().contains("code REGULAR_R1"));
        app.click("Others");
        assertTrue(texts().contains("code REGULAR_R1"));
        assertFalse(texts().contains("code GENUINE_A1"));
    }

    @Test
    public void compatibilityCheckShowsAndStoresThisPhonesSupport() throws Exception {
        laterStart();
        // An unlisted model is reported as unsupported, and the check also stores that result.
        ShadowBuild.setModel("Unlisted Phone");
        app.drawer("Compatibility check");
        assertTrue(texts().containsAll(List.of("Unlisted Phone", "Not supported")));
        assertFalse(SharedPreferencesHelper.isPhoneSupported(context));
    }

    @Test
    public void howToUseVideoHeaderOpensTheVideo() throws Exception {
        laterStart();
        app.drawer("How to use");
        app.click("Watch the video");
        assertEquals(HowToVideoActivity.class.getName(), started());
    }

    @Test
    public void aboutLeadsToCreditsAndPrivacyPolicy() throws Exception {
        laterStart();
        app.drawer("About");
        app.click("Credits");
        assertEquals(CreditsActivity.class.getName(), started());
        // Each click starts its own activity, read in order by started().
        app.click("Privacy policy");
        assertEquals(PrivatePolicyActivity.class.getName(), started());
    }

    @Test
    public void homeWaterShowsItsWebPage() throws Exception {
        laterStart();
        app.drawer("Home water");
        assertTrue(screen() instanceof DowHomeWaterFragment);
        WebView page = screen().getView().findViewById(R.id.play_video_custom);
        // The expected address is compared as a whole string, so any change to the page URL breaks
        // this check.
        assertEquals("https://codes.example/q/8CF537310D043OMQ1GF3O1D14EFA929", shadowOf(page).getLastLoadedUrl());
        // an untrusted certificate warns, and the page stays unloaded
        boolean[] proceeded = {false};
        // The handler only records whether proceed was called; the error itself is passed as null.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        app.click("Continue");
        assertFalse(proceeded[0]);
    }

    @Test
    public void myRewardsIsOfferedOnlyInTheWantedCountry() throws Exception {
        // Set before starting, so the first launch already sees the wanted country.
        app.country = "CN";
        laterStart();
        app.back(); // the rewards bottom sheet of the scan screen
        app.drawer("My rewards");
        assertEquals(MyRewardsActivity.class.getName(), started());
        app.drawer("About");
        // A SIM country other than the wanted one; the menu only reflects it once the activity is
        // rebuilt, hence the recreate.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("ch");
        app.main.recreate();
        assertFalse(navigation().getMenu().findItem(R.id.drawer_dow_my_rewards).isVisible());
    }

    @Test
    public void drawerHeaderFollowsPhoneSupport() throws Exception {
        MainActivity activity = laterStart();
        View banner = activity.findViewById(R.id.mainactivity_drawer_header_unsupport_message);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("Authenticate", navigation().getMenu().getItem(0).getTitle());
        // The label is V followed by the version name.
        assertEquals("V1.2.14", ((TextView) activity.findViewById(R.id.app_version_name)).getText().toString());
        // Stores unsupported through the compatibility screen, then recreates so the header and
        // menu are built from the new flag.
        ShadowBuild.setModel("Unlisted Phone");
        app.drawer("Compatibility check");
        app.main.recreate();
        activity = app.main.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainactivity_drawer_header_unsupport_message).getVisibility());
        // On an unsupported phone the first drawer item is titled Scan instead of Authenticate.
        assertEquals("Scan", navigation().getMenu().getItem(0).getTitle());
    }

    @Test
    public void toolbarHelpOpensHowToUse() throws Exception {
        laterStart();
        // A view id string instead of visible text selects the toolbar's help button.
        app.click("id/toolbar_help");
        assertTrue(screen() instanceof HowToUseFragment);
    }

    @Test
    public void backClosesTheDrawerThenAsksToQuitAndYesFinishes() throws Exception {
        laterStart();
        DrawerLayout drawer = app.main.get().findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        // Lets the drawer's opening animation finish before back is pressed.
        app.idle(500);
        // The open drawer uses up the first back, so only the second back reaches the quit dialog.
        app.back();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(AppLauncher.openDialog());
        app.back();
        assertTrue(AppLauncher.texts(AppLauncher.openDialog().getWindow().getDecorView()).contains("Do you want to quit the app?"));
        app.click("Yes");
        assertTrue(app.main.get().isFinishing());
    }
}
