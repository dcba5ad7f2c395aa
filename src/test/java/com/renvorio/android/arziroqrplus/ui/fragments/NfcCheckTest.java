/*
 * Drives the running app through an NFC authenticity check. Each test launches the app, shows the
 * camera a generated QR image whose URL ends in a result id, and sets the emulated NFC adapter on,
 * off or absent. It then taps the result's RFID check button, presents tag ids through app.nfc,
 * and reads the visible texts, the fragment in fragment_root, dialogs or started intents. The
 * helpers check, texts and reading share the one AppLauncher field, which must be started before
 * any of them and is stopped after every test.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.android_sdk.TestImages;
import com.renvorio.android.arziroqrplus.AppLauncher;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** The NFC check a genuine result with an rfid offers: scan, tap the check, present a tag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppLauncher.PhoneApp.class, shadows = CameraRig.LiveSurfaceView.class)
public class NfcCheckTest {
    /**
     * Two result ids embedded in the scanned URL. They differ only in their last two characters,
     * and the tests show GENUINE's result accepting one tag id while CONSUMED's reports its tag as
     * already used.
     */
    private static final String GENUINE = "8CF537310D043OMQ1GF3O1D14EFA929", CONSUMED = "8CF537310D043OMQ1GF3O1D14EFA933";
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; newFile throws if the name
     * already exists, so check can run only once per test.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own launcher.
     */
    private final AppLauncher app = new AppLauncher();

    @After
    public void stop() {
        // Runs after each test even when the test failed.
        app.stop();
    }

    /** Scans the code of this id, turns NFC on or off (null: no NFC hardware) and taps the result's NFC check. */
    private void check(String id, Boolean nfcOn) throws Exception {
        // Set before app.start(), as withoutASavedRfidItWarnsAndTakesNoTag also does, so no test's
        // launch is treated as a first launch.
        SharedPreferencesHelper.setIsFirstLaunch(context, false);
        app.start();
        // A TYPE_BYTE_GRAY raster stores one byte per pixel in a single array, so the W×H bytes
        // from TestImages.qr can be copied straight in; a longer array would make arraycopy throw.
        BufferedImage image = new BufferedImage(CameraRig.W, CameraRig.H, BufferedImage.TYPE_BYTE_GRAY);
        byte[] gray = TestImages.qr("https://s1.example/Q/" + id, 22, CameraRig.W, CameraRig.H);
        System.arraycopy(gray, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, gray.length);
        File png = tmp.newFile("code.png");
        ImageIO.write(image, "png", png);
        app.camera(png);
        // NFC state is set after the scan and before the tap, so it is what the check button
        // meets. Null removes the hardware; otherwise the default adapter's shadow is switched on
        // or off.
        if (nfcOn == null) ShadowNfcAdapter.setNfcHardwareExists(false);
        else shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(nfcOn);
        app.click(context.getString(R.string.scan_result_check_rfid));
    }

    private List<String> texts() {
        // Gathers the strings of the activity's window only; dialogs have their own windows, so
        // the tests read those through AppLauncher.openDialog instead.
        return AppLauncher.texts(app.main.get().getWindow().getDecorView());
    }

    private boolean reading() {
        // True while the NFC reader fragment occupies fragment_root, the state the tests treat as
        // waiting for a tag.
        return app.main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_root) instanceof NFCReaderFragment;
    }

    @Test
    public void tagWithTheStoredRfidMatches() throws Exception {
        check(GENUINE, true);
        assertTrue(reading());
        // This tag id is the one the GENUINE result matches. The next assertion passes the texts
        // as its message, so a failure shows what was on screen.
        app.nfc("E20000172211014418900001");
        assertTrue(texts().toString(), texts().containsAll(List.of("RFID tag matched", "Congratulations, Sample Sealant is genuine.", "More info")));
        // Scan again returns to CameraFragment in place of the result.
        app.click("Scan again");
        assertTrue(app.main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_root) instanceof CameraFragment);
    }

    @Test
    public void otherTagIsUnmatched() throws Exception {
        check(GENUINE, true);
        app.nfc("E004015012345678");
        assertTrue(texts().toString(), texts().containsAll(List.of("Suspected counterfeit", "The tag does not belong to Sample Sealant.")));
    }

    @Test
    public void anUnmatchedTagAfterAMatchedOneLeavesTheImageWithoutLink() throws Exception {
        check(GENUINE, true);
        app.nfc("E20000172211014418900001");
        app.main.pause().resume(); // leaving and coming back reads again on the same panel
        app.nfc("E004015012345678");
        assertTrue(texts().toString(), texts().contains("Suspected counterfeit"));
        while (shadowOf(app.main.get()).getNextStartedActivity() != null) ;
        // After the unmatched tag the product image starts nothing, even though a matched result
        // came first on the same panel.
        app.main.get().findViewById(R.id.nfc_result_procudtion_img).performClick();
        assertNull(shadowOf(app.main.get()).getNextStartedActivity());
    }

    @Test
    public void withoutASavedRfidItWarnsAndTakesNoTag() throws Exception {
        SharedPreferencesHelper.setIsFirstLaunch(context, false);
        app.start();
        // Opens the reader without scanning, so no rfid has been saved for it; the warning dialog
        // is then found by its string resource.
        app.main.get().switchFragment("CameraFragment", "NFCReaderFragmentTest", "");
        // Idles before openDialog is called, so the dialog is looked up only after this pause.
        app.idle(300);
        assertTrue(AppLauncher.texts(AppLauncher.openDialog().getWindow().getDecorView()).contains(context.getString(R.string.rfid_dont_get_result_warning_dialog_content)));
        // A tag presented without a saved rfid leaves the reader in place instead of showing a
        // result.
        app.nfc("E004015012345678");
        assertTrue(reading());
    }

    @Test
    public void tagOfAConsumedCodeIsConsumed() throws Exception {
        check(CONSUMED, true);
        app.nfc("E20000172211014418900004");
        assertTrue(texts().toString(), texts().containsAll(List.of("Suspected counterfeit", "The tag of Sample Primer has already been used.")));
    }

    @Test
    public void nfcOffOffersTheSettings() throws Exception {
        check(GENUINE, false);
        // With NFC off the tap does not open the reader; "Turn on now" then starts the system NFC
        // settings screen.
        assertFalse(reading());
        app.click("Turn on now");
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app.main.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void noNfcSaysNotSupported() throws Exception {
        check(GENUINE, null);
        // Without NFC hardware the reader is not opened either, and a dialog says RFID is not
        // supported.
        assertFalse(reading());
        assertTrue(AppLauncher.texts(AppLauncher.openDialog().getWindow().getDecorView()).contains("RFID not supported"));
    }

    @Test
    public void noTagOffersToTryAgain() throws Exception {
        check(GENUINE, true);
        // No tag is presented; idling 21000 before openDialog is what brings up the "RFID tag not
        // found" dialog.
        app.idle(21000);
        assertTrue(AppLauncher.texts(AppLauncher.openDialog().getWindow().getDecorView()).contains("RFID tag not found"));
    }
}
