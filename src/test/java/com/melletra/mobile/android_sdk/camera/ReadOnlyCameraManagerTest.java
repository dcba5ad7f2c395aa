/*
 * Drives ReadOnlyCameraManager under Robolectric with the camera rig. A manager is built for one
 * barcode format, its callback stores the latest status and data in fields, and NV21 frames are
 * pushed into the opened camera's preview callback. The tests cover decoding a QR code and a 1D
 * barcode, a restart after the preview size changes, a camera released while a decode is under
 * way, a failed setup that shows a toast, and a handler whose manager reference has been cleared.
 * Private members (cameraV1, CALLBACK_LOCK, frameInProgress, managerRef) are read by reflection,
 * so renaming them breaks these tests.
 */
package com.melletra.mobile.android_sdk.camera;

import static com.melletra.mobile.android_sdk.CameraRig.*;
import static com.melletra.mobile.android_sdk.TestImages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.android_sdk.core.BarcodeData;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraRig.LiveSurfaceView.class)
public class ReadOnlyCameraManagerTest {
    /**
     * Each callback invocation overwrites both fields, so an assertion made after a feed sees only
     * the most recent result.
     */
    private ProcessingStatus status;
    private BarcodeData data;
    private ReadOnlyCameraManager manager;

    /**
     * Replaces the manager on every call and starts it. It returns the Camera that the manager
     * opened, which the tests then feed frames into.
     */
    private Camera start(Activity phone, BarcodeFormatST format) throws Exception {
        manager = new ReadOnlyCameraManager.Builder(phone, (s, d) -> { status = s; data = d; })
                .formatList(new ArrayList<>(Collections.singletonList(format))).build();
        manager.startCamera();
        return camera();
    }

    private Camera camera() {
        // Reads the private cameraV1 field. When setup fails this yields null, as the failed-setup
        // test asserts through start.
        return ((CameraInstance) ReflectionHelpers.getField(manager, "cameraV1")).getCamera();
    }

    /** The stand-in camera's parameters, as its next open will report them. */
    private static Camera.Parameters cameraParameters() {
        // Opens camera 0 to read its parameters, then releases it right away. The tests change
        // values on the returned object before the manager opens the camera.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    @Test
    public void reportsAQrCodeAndA1DBarcodeInTheGivenFormats() throws Exception {
        Activity phone = phone("robolectric");
        feed(start(phone, BarcodeFormatST.QR_CODE), nv21(qr(PROPRIETARY, 8, W, H)));
        assertEquals(ProcessingStatus.COMPLETED, status);
        assertEquals(PROPRIETARY, data.getMessage());
        assertEquals(BarcodeFormatST.QR_CODE, data.getBarcodeFormat());

        // start builds a fresh manager limited to CODE_128, so this feed never reaches the QR-only
        // manager from the first half.
        feed(start(phone, BarcodeFormatST.CODE_128), nv21(code("ST-4711", BarcodeFormat.CODE_128, 4, W, H)));
        assertEquals(ProcessingStatus.COMPLETED, status);
        assertEquals("ST-4711", data.getMessage());
        assertEquals(BarcodeFormatST.CODE_128, data.getBarcodeFormat());
    }

    @Test
    public void decodesAfterARestartWithALargerPreviewSize() throws Exception {
        Activity phone = phone("robolectric");
        // The first start runs with a 960x540 preview. The restart must pick up the W x H size set
        // afterwards, because the frame fed below is sized W x H.
        cameraParameters().set("preview-size-values", "960x540");
        start(phone, BarcodeFormatST.QR_CODE);
        manager.releaseCamera();
        cameraParameters().set("preview-size-values", W + "x" + H);
        manager.startCamera();
        // camera() is read again after the restart instead of reusing the earlier reference.
        feed(camera(), nv21(qr(PROPRIETARY, 8, W, H)));
        assertEquals(ProcessingStatus.COMPLETED, status);
    }

    @Test
    public void aCameraReleasedDuringADecodeGetsNoBufferBack() throws Exception {
        Camera camera = start(phone("robolectric"), BarcodeFormatST.QR_CODE);
        // Records the number of buffers handed back so far; once the camera is released, this
        // count must not grow.
        int returned = shadowOf(camera).getAddedCallbackBuffers().size();
        // Delivering the frame and releasing the camera inside one block that holds CALLBACK_LOCK
        // is how the test puts the release before the decode ends.
        synchronized (ReflectionHelpers.getStaticField(ReadOnlyCameraManager.class, "CALLBACK_LOCK")) {
            // The frame is blank; its content does not matter, only that a decode is under way.
            shadowOf(camera).invokePreviewCallback(nv21(new byte[W * H]));
            manager.releaseCamera();
        }
        // Waits until the manager clears frameInProgress, which means the decode has finished.
        // Only then is the buffer count compared.
        waitFor(() -> !(boolean) ReflectionHelpers.getField(manager, "frameInProgress"));
        assertEquals(returned, shadowOf(camera).getAddedCallbackBuffers().size());
    }

    @Test
    public void aCameraWhosePreviewCannotBeSetUpIsReported() throws Exception {
        Activity phone = phone("robolectric");
        // Turning zoom support off and removing the zoom ratios makes the preview setup fail, so
        // start returns null.
        cameraParameters().set("zoom-supported", "false");
        cameraParameters().remove("zoom-ratios");
        assertNull(start(phone, BarcodeFormatST.QR_CODE));
        // Idling the main looper lets the posted toast appear before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camera setup failed, camera couldn't be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResultForAManagerThatIsGoneIsDropped() {
        // The handler's callback fails the test if it is ever reached. Clearing managerRef leaves
        // no manager, so handleMessage must return without calling it.
        ProcessHandler<CameraManager> handler = new ProcessHandler<>(m -> fail());
        ((WeakReference<?>) ReflectionHelpers.getField(handler, "managerRef")).clear();
        handler.handleMessage(Message.obtain());
    }
}
