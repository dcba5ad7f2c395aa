/*
 * Exercises the scan screen end to end. Each test starts the app and turns a generated gray QR
 * frame into a PNG that AppLauncher.camera feeds to the camera view. It then checks the result
 * screen's texts, the history rows in the DAO database, played tones, the clipboard and started
 * intents. The codes are PROPRIETARY, or CODE with a two-character suffix, and the server's answer
 * for each decides which result type is shown and stored. The helpers read the one launcher's main
 * activity, so start must come first.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import static com.melletra.mobile.android_sdk.CameraRig.H;
import static com.melletra.mobile.android_sdk.CameraRig.W;
import static com.melletra.mobile.android_sdk.TestImages.PROPRIETARY;
import static com.melletra.mobile.android_sdk.TestImages.blur;
import static com.melletra.mobile.android_sdk.TestImages.qr;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;

import androidx.fragment.app.Fragment;

import com.renvorio.android.arziroqrplus.AppLauncher;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.mvp.view.ScanResultFragment;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.ui.activity.SupportedPhoneListActivity;
import com.renvorio.android.arziroqrplus.util.ImageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** The scan screen's jobs: frames of an image file to the camera, the stand-in server answering from its registry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppLauncher.PhoneApp.class, shadows = CameraRig.LiveSurfaceView.class)
public class ScanJobsTest {
    /**
     * PROPRIETARY with its last two characters cut off. Appending "30", "31", "32" or "50" gives
     * the codes that the tests show ending as counterfeit, blacklisted, unknown
     * (UNABLE2VERIFY_404_N1) and a jump to a more-info page.
     */
    private static final String CODE = PROPRIETARY.substring(0, PROPRIETARY.length() - 2);
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppLauncher app = new AppLauncher();

    @After
    public void stop() {
        app.stop();
    }

    private void start() throws Exception {
        SharedPreferencesHelper.setIsFirstLaunch(context, false);
        app.start();
    }

    /** Writes the gray frame to an image file and shows that to the camera. */
    private void scan(byte[] gray) throws Exception {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
        System.arraycopy(gray, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, gray.length);
        // A new temp file per call, unlike the fixed TemporaryFolder name in NfcCheckTest, so one
        // test can scan several frames; the files are removed when the JVM exits.
        File png = File.createTempFile("frame", ".png");
        png.deleteOnExit();
        ImageIO.write(image, "png", png);
        app.camera(png);
    }

    private void scan(String message) throws Exception {
        // Encodes the text as a frame of W×H gray bytes, the size scan(byte[]) copies into its
        // raster.
        scan(qr(message, 24, W, H));
    }

    private Fragment screen() {
        return app.main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_root);
    }

    private List<String> texts() {
        return AppLauncher.texts(app.main.get().getWindow().getDecorView());
    }

    private List<DBHistoryRecordBean> rows() {
        // Loads every history row. rows().get(0) is taken as the oldest and the last row as the
        // newest, so the tests rely on loadAll giving rows in insertion order.
        return DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().loadAll();
    }

    private DBHistoryRecordBean newest() {
        // Throws IndexOutOfBoundsException when the table is empty.
        return rows().get(rows().size() - 1);
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next one
        // and gives null once none are left.
        return shadowOf(app.main.get()).getNextStartedActivity();
    }

    private int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Type of the most recently played tone; throws if nothing has played yet.
        return tones.get(tones.size() - 1).type();
    }

    @Test
    public void regularQrIsKeptLocallyWithCopyAndReport() throws Exception {
        start();
        scan("https://shop.example/item/42");
        assertTrue(screen() instanceof ScanResultFragment);
        assertTrue(texts().toString(), texts().containsAll(List.of("Regular QR code found", "Content: https://shop.example/item/42")));
        DBHistoryRecordBean row = newest();
        assertEquals(ResultUIType.REGULAR_R1, row.getResultType());
        // A regular code is kept only locally, so its row holds no server response.
        assertNull(row.getVerifiedResultWithResponseCode());
        app.click("Copy");
        // Copy puts the decoded content on the clipboard as its first item.
        assertEquals("https://shop.example/item/42", context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        app.click("Report");
        assertEquals("https://sites.report.example/clients/partner/report.html", started().getDataString());
    }

    @Test
    public void genuineCodeIsVerifiedWithItsImage() throws Exception {
        start();
        scan(PROPRIETARY);
        assertTrue(texts().toString(), texts().containsAll(List.of("Genuine", "Sample Sealant", "Sample Brand", "Serial number: SN-000101")));
        DBHistoryRecordBean row = newest();
        assertEquals(ResultUIType.GENUINE_A1, row.getResultType());
        // A genuine result marks its crop transfer as DONE and keeps the base image as a file on
        // disk.
        assertEquals(ScanTransferState.DONE, row.getCropSync());
        assertTrue(new File(row.getBaseImg()).isFile());
        assertEquals(ToneGenerator.TONE_PROP_ACK, lastTone());
        app.click("More info");
        assertEquals("https://brand.example/sealant/SN-000101", started().getDataString());
        // Choosing Authenticate in the navigation drawer goes back to the camera.
        app.drawer("Authenticate");
        assertTrue(screen() instanceof CameraFragment);
    }

    @Test
    public void counterfeitAndUnknownCodesGetTheirResults() throws Exception {
        start();
        scan(CODE + "30");
        assertTrue(texts().toString(), texts().containsAll(List.of("Suspected counterfeit", "Sample Adhesive")));
        // A counterfeit result plays the error tone, where the genuine one above played
        // TONE_PROP_ACK.
        assertEquals(ToneGenerator.TONE_SUP_ERROR, lastTone());
        app.click("Scan again");
        assertTrue(screen() instanceof CameraFragment);
        scan(CODE + "32");
        assertTrue(texts().toString(), texts().contains("Unable to verify"));
        assertEquals(ResultUIType.UNABLE2VERIFY_404_N1, newest().getResultType());
    }

    @Test
    public void blurredFramesAreReportedUnreadableOrAskForAnotherScan() throws Exception {
        start();
        // The first frame (qr size 21, blur 6) brings up only a Warning dialog. After OK, the
        // second (size 24, blur 5) is stored as UNABLE2VERIFY_UNREADABLE_A5.
        scan(blur(qr(PROPRIETARY, 21, W, H), W, H, 6));
        assertTrue(texts().toString(), AppLauncher.texts(AppLauncher.openDialog().getWindow().getDecorView()).contains("Warning"));
        app.click("OK");
        scan(blur(qr(PROPRIETARY, 24, W, H), W, H, 5));
        assertEquals(ResultUIType.UNABLE2VERIFY_UNREADABLE_A5, newest().getResultType());
        assertTrue(texts().toString(), texts().contains("Unable to verify"));
    }

    @Test
    public void blacklistedCodeOrUnlistedPhoneSendsTheCodeWithoutImage() throws Exception {
        start();
        scan(CODE + "31");
        assertEquals(ResultUIType.UNABLE2VERIFY_BLACKLISTED_B1, newest().getResultType());
        assertTrue(texts().toString(), texts().contains("Unable to verify"));
        // Build.MODEL is changed before Compatibility check is visited, so the check sees an
        // unlisted phone. The next PROPRIETARY scan then shows "Active code" instead of Genuine,
        // and "Why?" opens the supported phone list.
        ShadowBuild.setModel("Unlisted Phone");
        app.drawer("Compatibility check");
        app.drawer("Authenticate");
        scan(PROPRIETARY);
        assertTrue(texts().toString(), texts().contains("Active code"));
        app.click("Why?");
        assertEquals(SupportedPhoneListActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void byPassedResultOpensTheMoreInfoPageAndLeavesOtherScans() throws Exception {
        start();
        scan("https://shop.example/item/42");
        app.click("Scan again");
        scan(CODE + "50");
        // Code "50" goes straight to its more-info page instead of a result screen.
        assertEquals("https://brand.example/primer/offer", started().getDataString());
        // Only the earlier regular scan is in history, so the bypassed result adds no row.
        assertEquals(List.of(ResultUIType.REGULAR_R1), rows().stream().map(DBHistoryRecordBean::getResultType).toList());
    }

    @Test
    public void scanImageThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        start();
        String missing = new File(context.getFilesDir(), "missing").getPath();
        // A directory that does not exist makes the File variant return null and the path variant
        // return an empty string rather than a path.
        assertNull(ImageUtil.saveImageAndGetFileObject(missing, "crop.jpg", new SimpleImage(4, 4), 100, context));
        assertEquals("", ImageUtil.saveImageAndGetAbsolutePath(missing, "base.jpg", new SimpleImage(4, 4), 85, context));
    }

    @Test
    public void fiftiethRowRemovesTheOldestWithANotice() throws Exception {
        start();
        // Fills history to 49 rows, so the scan makes the fiftieth. The count stays 49 and the
        // first id changes, so the oldest row was removed to make room.
        for (int i = 0; i < 49; i++) {
            DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().insert(new DBHistoryRecordBean());
        }
        long oldest = rows().get(0).get_id();
        scan("https://shop.example/item/42");
        assertEquals(49, rows().size());
        assertNotEquals(oldest, (long) rows().get(0).get_id());
        // Choosing "Do not show again" before OK on the notice turns showMaxHistoryAlert off.
        app.click("Do not show again");
        app.click("OK");
        assertFalse(SharedPreferencesHelper.showMaxHistoryAlert(context));
    }
}
