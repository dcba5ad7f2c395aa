/*
 * Runs DoublePingFlowController end to end under Robolectric. startFlow builds the flow with a
 * callback that appends every FrameData and DoublePingState to lists and sets flags for zoom,
 * readiness, special states and parameter requests, then starts the camera. Synthetic NV21 QR
 * frames are pushed through the preview callback with feed, and authResult yields the result of
 * the authentication step. reachAuth chains the shared route to authentication: a content read,
 * setCodeParams as the server's answer, zoom, a FIT_QR frame with the torch on, and readiness. The
 * other tests cover regular codes, blacklisting, pausing, unsupported models, tap focus, frame
 * dropping and scaling, partly through private fields.
 */
package com.melletra.mobile.android_sdk.controllers;

import static com.melletra.mobile.android_sdk.CameraRig.*;
import static com.melletra.mobile.android_sdk.TestImages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;

import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.android_sdk.camera.StCameraManager;
import com.melletra.mobile.android_sdk.camera.config.ConsumerParams;
import com.melletra.mobile.android_sdk.camera.config.EnterpriseParams;
import com.melletra.mobile.android_sdk.camera.config.RnDParams;
import com.melletra.mobile.android_sdk.camera.config.ScanEngineParameters;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CaptureQualityEvent;
import com.melletra.mobile.android_sdk.def.CodeSpecialState;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.DoublePingState;
import com.melletra.mobile.android_sdk.def.MatcherResult;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraRig.LiveSurfaceView.class)
public class DoublePingFlowControllerTest {
    /**
     * The proprietary code drawn with 22 px modules, shared by most tests.
     */
    private static final byte[] SHARP = nv21(qr(PROPRIETARY, 22, W, H));
    /** The code with 10 px modules, 350 px right of the centre: readable, but not centred. */
    private static final byte[] OFF_CENTRE = nv21(shifted(qr(PROPRIETARY, 10, W, H), 350));

    /**
     * Moves every row dx pixels to the right and fills the vacated left part with paper; the
     * rightmost dx pixels of each row fall off. gray must hold W*H bytes and dx must lie between 0
     * and W. With dx 350, row y copies W-350 bytes to start at y*W+350.
     */
    private static byte[] shifted(byte[] gray, int dx) {
        byte[] out = new byte[gray.length];
        Arrays.fill(out, (byte) PAPER);
        for (int y = 0; y < H; y++) {
            System.arraycopy(gray, y * W, out, y * W + dx, W - dx);
        }
        return out;
    }

    /**
     * onCameraResult appends to both lists together, so index i of results and index i of states
     * describe the same frame.
     */
    private final List<FrameData> results = new ArrayList<>();
    private final List<DoublePingState> states = new ArrayList<>();
    /**
     * Stays null until the flow asks for server parameters; the tests use null to show that no
     * request was made.
     */
    private MatcherResult paramsNeeded;
    private CodeSpecialState specialState;
    private boolean zoomedIn, readyForAuth;
    private DoublePingFlowController flow;
    private Camera camera;

    /**
     * The model string decides whether the device counts as supported: "robolectric" yields
     * UNSUPPORTED results (see unsupportedModelGetsUnsupportedContentResults). The camera opened
     * by the flow is kept for feeding.
     */
    private void startFlow(String model, ScanEngineParameters params) throws Exception {
        flow = new DoublePingFlowController.Builder(phone(model), new DoublePingFlowController.DoublePingCallback() {
            public void onConfigurationDone(float w, float h) {}
            public void onCameraResult(FrameData result, DoublePingState state) { results.add(result); states.add(state); }
            public void onZoomedIn() { zoomedIn = true; }
            public void onReadyForAuth() { readyForAuth = true; }
            public void onCodeSpecialState(String message, CodeSpecialState state) { specialState = state; }
            public void onCodeNotCentered() {}
            public void onParamsNeeded(MatcherResult matcherResult) { paramsNeeded = matcherResult; }
        }).scanEngineParams(params).build();
        flow.startCamera();
        camera = camera(flow);
    }

    /**
     * Both this and lastState throw IndexOutOfBoundsException when no result has arrived yet.
     */
    private FrameData last() {
        return results.get(results.size() - 1);
    }

    private DoublePingState lastState() {
        return states.get(states.size() - 1);
    }

    /** CONTENT read, server params, centring and zoom, FIT_QR read, torch and light check. */
    private void reachAuth() {
        feed(camera, SHARP);
        assertEquals(ScanningContext.CONTENT, last().getScanningContext());
        assertEquals(CodeState.OK, last().getCurrentCodeData().getState());
        // The extended id requested from the server is the message's text after its last slash.
        assertEquals(PROPRIETARY.substring(PROPRIETARY.lastIndexOf('/') + 1), paramsNeeded.getExtendedId());
        // Acts as the server's answer to onParamsNeeded. With these values the flow goes on to
        // zoom; in blacklistedCodeReachesOnCodeSpecialState, 0, 2, 2 yields BLACKLISTED instead.
        flow.setCodeParams(PROPRIETARY, 0, 1, 2);
        // The zoom-in completes asynchronously, so the test waits for onZoomedIn before sending
        // the next frame.
        waitFor(() -> zoomedIn);
        // The first frame after the zoom must move the flow to FIT_QR and switch the torch on.
        feed(camera, SHARP);
        assertEquals(DoublePingState.FIT_QR, states.get(states.size() - 1));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Readiness for authentication arrives only after the light check.
        waitFor(() -> readyForAuth);
    }

    @Test
    public void sharpProprietaryCodeIsAuthenticatedWithACrop() throws Exception {
        startFlow("SM-G960F", new ConsumerParams.Builder().build());
        reachAuth();
        FrameData result = authResult(camera, SHARP, results);
        assertEquals(ProcessingStatus.COMPLETED, result.getProcessingStatus());
        assertEquals(DoublePingState.AUTH, states.get(states.size() - 1));
        QRCodeData best = result.getRelevantCodeData();
        assertEquals(PROPRIETARY, best.getMessage());
        // With 22 px modules, the sharp code scores above 90 for blur.
        assertTrue(best.getBlurScore() > 90);
        assertNotNull(best.getCropImage());
    }

    @Test
    public void blurredCodeIsBlockedWithAQualityEvent() throws Exception {
        // the quality window lasts one second instead of five
        startFlow("SM-G960F", new EnterpriseParams.Builder().qualityTimeout(1).build());
        // reachAuth must succeed with the sharp frame first; only the authentication frame is
        // blurred.
        reachAuth();
        // A blur of 6 applied to the same code must yield BLOCKED with a BLURRY state and a
        // capture-quality event other than NONE.
        FrameData result = authResult(camera, nv21(blur(qr(PROPRIETARY, 22, W, H), W, H, 6)), results);
        assertEquals(ProcessingStatus.BLOCKED, result.getProcessingStatus());
        assertEquals(CodeState.BLURRY, result.getCurrentCodeData().getState());
        assertNotEquals(CaptureQualityEvent.NONE, result.getQualityProcessData().getCaptureQualityEvent());
    }

    @Test
    public void regularQrGivesAContentResult() throws Exception {
        startFlow("SM-G960F", new ConsumerParams.Builder().build());
        // A URL that is not proprietary is read in the CONTENT context and never triggers a
        // parameter request.
        feed(camera, nv21(qr("https://shop.example/item/42", 22, W, H)));
        assertEquals(ScanningContext.CONTENT, last().getScanningContext());
        assertEquals(CodeState.NOT_PROPRIETARY, last().getCurrentCodeData().getState());
        assertEquals("https://shop.example/item/42", last().getCurrentCodeData().getMessage());
        assertEquals(DoublePingState.CONTENT, states.get(0));
        assertNull(paramsNeeded);
    }

    @Test
    public void blacklistedCodeReachesOnCodeSpecialState() throws Exception {
        startFlow("SM-G960F", new ConsumerParams.Builder().build());
        feed(camera, SHARP);
        // Answering after SHARP has been read reports BLACKLISTED at once.
        flow.setCodeParams(PROPRIETARY, 0, 2, 2);
        assertEquals(CodeSpecialState.BLACKLISTED, specialState);
    }

    @Test
    public void specialStateOfAFrameKeepsProcessingPaused() throws Exception {
        startFlow("SM-G960F", new ConsumerParams.Builder().build());
        // the server's answer, blacklisted, is known before the code is seen
        flow.setCodeParams(PROPRIETARY, 0, 2, 2);
        // The code is readable but not centred; the special state is still reported for this
        // frame.
        feed(camera, OFF_CENTRE);
        assertEquals(CodeSpecialState.BLACKLISTED, specialState);
        // Once a special state has been reported, processing stays paused, so a second frame adds
        // no result.
        int seen = results.size();
        feed(camera, OFF_CENTRE);
        assertEquals(seen, results.size());
    }

    @Test
    public void cameraNotStartingZoomedOutSkipsTheZoomStep() throws Exception {
        // Without the zoomed-out start there is no zoom to wait for: the first centred frame sets
        // zoomedIn and reaches FIT_QR.
        startFlow("SM-G960F", new ConsumerParams.Builder().startZoomedOut(false).build());
        feed(camera, SHARP);
        assertTrue(zoomedIn);
        assertEquals(DoublePingState.FIT_QR, lastState());
    }

    @Test
    public void zoomFinishedWhilePausedCountsOnceProcessingRestarts() throws Exception {
        startFlow("SM-G960F", new ConsumerParams.Builder().build());
        // the centred code starts the zoom-in, and the caller pauses while it runs
        feed(camera, SHARP);
        // The pause starts while the zoom is running, and the zoom completes during the pause.
        // After the restart, the next frame must still count that zoom and reach FIT_QR.
        flow.pauseProcessing();
        waitFor(() -> zoomedIn);
        flow.restartProcessing();
        feed(camera, SHARP);
        assertEquals(DoublePingState.FIT_QR, lastState());
    }

    @Test
    public void unsupportedModelGetsUnsupportedContentResults() throws Exception {
        // The "robolectric" model is unsupported: its content is still read, but results are
        // UNSUPPORTED and no parameter request is made.
        startFlow("robolectric", new ConsumerParams.Builder().build());
        feed(camera, SHARP);
        assertEquals(ProcessingStatus.UNSUPPORTED, last().getProcessingStatus());
        assertEquals(PROPRIETARY, last().getCurrentCodeData().getMessage());
        assertEquals(DoublePingState.CONTENT, states.get(0));
        assertNull(paramsNeeded);
    }

    @Test
    public void tapFocusesWhereTapped() throws Exception {
        startFlow("SM-G960F", new ConsumerParams.Builder().build());
        // A tap at (500, 1000) in a 1000 x 2000 view is its middle: 500 / 1000 * 2000 - 1000 = 0
        // on each axis.
        flow.doAutoFocus(500, 1000, 1000, 2000);
        // camera areas span -1000..1000, so the middle of the view is 0,0
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        // A tolerance of 30 camera units is allowed around the expected centre.
        assertEquals(0, area.centerX(), 30);
        assertEquals(0, area.centerY(), 30);
    }

    @Test
    public void aDesiredZoomOfOneReadsTheContent() throws Exception {
        startFlow("SM-G960F", new RnDParams.Builder().desiredZoom(1).build());
        feed(camera, SHARP);
        assertEquals(ScanningContext.CONTENT, last().getScanningContext());
        assertEquals(PROPRIETARY, last().getCurrentCodeData().getMessage());
    }

    @Test
    public void aFrameDroppedWhileAnotherIsProcessedLeavesTheManagerBusy() throws Exception {
        startFlow("SM-G960F", new ConsumerParams.Builder().build());
        StCameraManager manager = ReflectionHelpers.getField(flow, "cameraManager");
        // While this block holds processingLock, the first frame makes the manager busy and the
        // second arrives during that work and is dropped. The dropped frame must not clear
        // frameBusy; once the lock is released, the first frame finishes and the flag clears.
        synchronized (ReflectionHelpers.getStaticField(StCameraManager.class, "processingLock")) {
            shadowOf(camera).invokePreviewCallback(SHARP);
            shadowOf(camera).invokePreviewCallback(SHARP);
            assertTrue(ReflectionHelpers.<Boolean>getField(manager, "frameBusy"));
        }
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(manager, "frameBusy"));
    }

    @Test
    public void aLowScalingFactorKeepsTheScaleAtOne() throws Exception {
        startFlow("SM-G960F", new ConsumerParams.Builder().build());
        StCameraManager manager = ReflectionHelpers.getField(flow, "cameraManager");
        // A scaling factor of 10 leaves scale at 1.
        manager.setScalingFactor(10);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(manager, "scale"));
    }
}
