/*
 * Runs the camera screen's side behaviour through AppLauncher with native graphics: permission
 * prompts, the power-saving switch, auto-zoom quick scans, offline scans and their later
 * background sync, phone calls, recreation, location updates and the country-gated rewards. Frames
 * reach the camera in two ways: as PNG files written from gray buffers and passed through the
 * launcher, or as NV21 frames fed straight to the camera through CameraRig. Network, telephony,
 * alarm, location and permission state are changed on the Robolectric shadows. Results are read
 * from the root fragment, dialog texts, stored history rows and started intents.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melletra.mobile.android_api.ApiManager;
import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.android_sdk.TestImages;
import com.renvorio.android.arziroqrplus.AppLauncher;
import com.renvorio.android.arziroqrplus.MyRewardsActivity;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.data.services.SyncIntentService;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.mvp.view.PowerSavingFragment;
import com.renvorio.android.arziroqrplus.mvp.view.ScanResultFragment;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The camera screen's side jobs, each run through the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppLauncher.PhoneApp.class, shadows = CameraRig.LiveSurfaceView.class)
public class CameraSideJobsTest {
    /**
     * Tests append a suffix so each test scans its own message.
     */
    private static final String CODE = "https://s1.example/Q/8CF537310D043OMQ1GF3O1D14EFA9";
    /**
     * JUnit creates and deletes this folder around each test; it holds the PNG frames.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppLauncher app = new AppLauncher();
    /**
     * Its shadow's active network is swapped to simulate going offline and coming back.
     */
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);

    @After
    public void stop() {
        app.stop();
    }

    private void start() throws Exception {
        SharedPreferencesHelper.setIsFirstLaunch(context, false);
        app.start();
    }

    private static byte[] qr(String text) {
        // Renders the text as a gray code image of the rig's frame size, one byte per pixel.
        return TestImages.qr(text, 22, CameraRig.W, CameraRig.H);
    }

    /** Shows the gray frame to the camera (as a PNG file, as the launcher takes it). */
    private void scan(byte[] gray) throws Exception {
        BufferedImage image = new BufferedImage(CameraRig.W, CameraRig.H, BufferedImage.TYPE_BYTE_GRAY);
        // The buffer must hold exactly W×H bytes: a longer one makes arraycopy throw, and a
        // shorter one leaves the rest of the image black.
        System.arraycopy(gray, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, gray.length);
        File png = tmp.newFile();
        ImageIO.write(image, "png", png);
        app.camera(png);
    }

    /** Scans the code with the network off: it is stored PENDING and the dialog shows. */
    private NetworkInfo scanOffline(String code) throws Exception {
        // Kept so the caller can restore the same network afterwards; a null active network makes
        // the app see no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scan(qr(code));
        assertTrue(dialogTexts().contains("Network not available"));
        return network;
    }

    private Fragment screen() {
        return app.main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_root);
    }

    private List<String> texts() {
        return AppLauncher.texts(app.main.get().getWindow().getDecorView());
    }

    private List<String> dialogTexts() {
        return AppLauncher.texts(AppLauncher.openDialog().getWindow().getDecorView());
    }

    private List<DBHistoryRecordBean> rows() {
        return DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().loadAll();
    }

    private Intent started() {
        // Each call consumes one started intent, so repeated calls return launches in order.
        return shadowOf(app.main.get()).getNextStartedActivity();
    }

    /** The system's permission prompt, answered with what the user has granted. */
    private void answerPermissionPrompt() {
        ShadowActivity.PermissionsRequest request = shadowOf(app.main.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Each result is the live permission state, so the same helper answers with a refusal
        // first and with a grant after the settings round trip.
        for (int i = 0; i < results.length; i++) results[i] = context.checkSelfPermission(request.requestedPermissions[i]);
        app.main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Gives the main looper time to show the resulting dialog or screen.
        app.idle(500);
    }

    @Test
    public void withoutCameraPermissionAskAndOnRefusalOfferTheAppSettings() throws Exception {
        // Only phone state is granted; without the camera permission the shell shows the request
        // screen first.
        app.permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        start();
        assertTrue(screen() instanceof RequestPermissionFragment);
        answerPermissionPrompt();
        assertTrue(dialogTexts().contains("Close app"));
        app.click("Settings");
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        // back from the settings with the camera allowed
        app.main.pause().stop();
        // Leaving for the settings and coming back is replayed as pause and stop, then the grant,
        // then restart and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.main.restart().resume();
        // The resumed screen asks again and this time gets a grant.
        answerPermissionPrompt();
        assertTrue(screen() instanceof CameraFragment);
    }

    @Test
    public void idleCameraGivesWayToPowerSavingUntilTapped() throws Exception {
        start();
        // StopCameraTask runs on a java.util.Timer: 25 s of real time
        for (int i = 0; i < 150 && !(screen() instanceof PowerSavingFragment); i++) {
            // Trace: at most 150 rounds of 200 ms is 30 s of wall time, a margin over the 25 s
            // timer, and each round drains the main looper so work handed to the main thread can
            // run.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen() instanceof PowerSavingFragment);
        // Power saving hides the toolbar; tapping brings the toolbar back along with the camera
        // screen.
        assertEquals(View.GONE, app.main.get().findViewById(R.id.toolbar).getVisibility());
        app.click("Camera paused to save power.\nTap anywhere to scan again.");
        assertTrue(screen() instanceof CameraFragment);
        assertEquals(View.VISIBLE, app.main.get().findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void quickScanSendsTheReadMessageAsUnsupportedAfterTenSecondsWithoutAuth() throws Exception {
        start();
        // Robolectric leaves the window GONE, which stops the chronometer
        app.main.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // This is the camera the fragment's controller currently holds; it is null when released,
        // as the ringing test shows.
        Camera camera = CameraRig.camera(((CameraFragment) screen()).controller);
        // Feeds the same code frame every 50 ms for at most 100 rounds and stops once the screen
        // has zoomed in; a zoom of 0 means it has not zoomed yet.
        for (int i = 0; i < 100 && camera.getParameters().getZoom() == 0; i++) {
            app.idle(50);
            CameraRig.feed(camera, CameraRig.nv21(qr(CODE + "99")));
        }
        // A blank frame filled with the paper shade, holding no code.
        byte[] away = new byte[CameraRig.W * CameraRig.H];
        Arrays.fill(away, (byte) TestImages.PAPER);
        scan(away); // zoomed in, the code read, then the camera turned away
        app.idle(2000);
        assertTrue(screen() instanceof ScanResultFragment);
        assertEquals(CODE + "99", rows().get(0).getLocalResultBean().getQrCodeData().getMessage());
    }

    @Test
    public void withoutNetworkTheScanIsKeptAndAFailedRequestOffersTheNetworkSettings() throws Exception {
        start();
        NetworkInfo network = scanOffline(CODE + "29");
        app.click("OK");
        // OK only closes the dialog; the row stays pending.
        assertNull(AppLauncher.openDialog());
        assertEquals(ScanTransferState.PENDING, rows().get(0).getCropSync());
        // the network is back, the server out of reach
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Points the API at an address where the request fails, which brings up the dialog
        // offering network settings.
        System.setProperty(ApiManager.API_URL_PROPERTY, "http://127.0.0.1:1");
        scan(qr(CODE + "29"));
        app.click("Network settings");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started().getAction());
    }

    @Test
    public void backgroundSyncSendsPendingScansAndBaseImages() throws Exception {
        start();
        // The network is restored straight away, so only the first scan happened offline.
        shadowOf(connectivity).setActiveNetworkInfo(scanOffline(CODE + "29"));
        app.click("OK");
        // The old activity is taken through its full teardown before a fresh controller replaces
        // app.main, so later launcher calls act on the new one.
        app.main.pause().stop().destroy(); // a new start, the scan still stored
        app.main = Robolectric.buildActivity(MainActivity.class).setup();
        app.idle(300);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The new start schedules an alarm; firing it starts the sync service, whose intent is
        // taken next.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        app.drawer("History"); // while the service runs
        assertFalse(texts().contains("Sample Sealant"));
        // Robolectric records started services without running them, so the service is built and
        // run here with the captured intent.
        Robolectric.buildIntentService(SyncIntentService.class, sync).create().handleIntent();
        app.idle(2000);
        // The product name only appears once the sync has updated the stored scan shown in the
        // open history list.
        assertTrue(texts().contains("Sample Sealant"));
        assertEquals(ScanTransferState.DONE, rows().get(0).getCropSync());
        assertEquals(ScanTransferState.DONE, rows().get(0).getBaseSync());
        assertEquals("Your pending scans have been authenticated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringingPausesScanningAndIdleResumesIt() throws Exception {
        start();
        TelephonyManager phone = context.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing releases the camera: the controller holds none until the call state returns to
        // idle.
        assertNull(CameraRig.camera(((CameraFragment) screen()).controller));
        // Back at idle, scanning resumes. The check after the scan reads the shadow's private
        // registration map by name, and an empty map means the left scan screen removed its call
        // listener.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        scan(qr("https://shop.example/item/42"));
        assertTrue(screen() instanceof ScanResultFragment);
        // the scan screen that was left no longer listens to calls
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(shadowOf(phone), "phoneStateRegistrations").isEmpty());
    }

    @Test
    public void recreatedScanScreenScans() throws Exception {
        start();
        app.main.recreate();
        // Gives the rebuilt screen time to settle before the frame is shown.
        app.idle(300);
        scan(qr("https://shop.example/item/42"));
        assertTrue(screen() instanceof ScanResultFragment);
    }

    @Test
    public void afterLeavingAndReturningTheScanScreenTakesNewLocations() throws Exception {
        start();
        app.main.pause();
        app.idle(300, true);
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(46.2044);
        there.setLongitude(6.1432);
        // Stamped a second in the future so the fix counts as newer than any the screen saw
        // before.
        there.setTime(System.currentTimeMillis() + 1000);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(there);
        app.main.resume();
        // Formatted latitudes carry seven decimals, so a prefix match is enough to show the new
        // fix arrived.
        CameraRig.waitFor(() -> ((CameraFragment) screen()).locationGetData().getFormatedLatitude().startsWith("46.2044"));
    }

    @Test
    public void wantedCountryOffersRewardsAndChat() throws Exception {
        app.country = "CN";
        SharedPreferencesHelper.setIsLoginBefore(context, true); // the chat is for members
        start();
        // Starting in the wanted country first shows the rewards dialog, which back then
        // dismisses.
        assertTrue(dialogTexts().contains("Scan and earn rewards"));
        app.back();
        assertTrue(texts().contains("Tap the gift to see your rewards"));
        Menu overflow = ((Toolbar) app.main.get().findViewById(R.id.toolbar)).getMenu();
        // Menu actions are triggered by item id, not by tapping.
        overflow.performIdentifierAction(R.id.scan_gift, 0);
        assertEquals(MyRewardsActivity.class.getName(), started().getComponent().getClassName());
        overflow.performIdentifierAction(R.id.ym_chat, 0);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
    }
}
