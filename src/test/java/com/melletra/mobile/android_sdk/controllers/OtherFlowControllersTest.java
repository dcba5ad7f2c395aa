/*
 * Exercises ThreeStepsFlowController and BasicFlowController with the same camera rig. Results
 * accumulate in a shared list, and the callbacks record the latest ThreeStepsState and set the
 * zoom and readiness flags. The three-steps tests zoom in with a centred code, then either wait
 * for the light check and authenticate with the torch on, or reset during the light wait and check
 * that readiness never comes. The basic flow has no zoom callback; it goes from one centred frame
 * to readiness and a cropped authentication result.
 */
package com.melletra.mobile.android_sdk.controllers;

import static com.melletra.mobile.android_sdk.CameraRig.*;
import static com.melletra.mobile.android_sdk.TestImages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ThreeStepsState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraRig.LiveSurfaceView.class)
public class OtherFlowControllersTest {
    private static final byte[] SHARP = nv21(qr(PROPRIETARY, 22, W, H));

    private final List<FrameData> results = new ArrayList<>();
    private ThreeStepsState state;
    private boolean zoomedIn, readyForAuth;

    /**
     * state keeps only the most recent ThreeStepsState, while results collects every FrameData.
     */
    private ThreeStepsFlowController threeSteps() throws Exception {
        ThreeStepsFlowController flow = new ThreeStepsFlowController.Builder(phone("SM-G960F"), new ThreeStepsFlowController.ThreeStepsCallback() {
            public void onCameraResult(FrameData data, ThreeStepsState currentState) { results.add(data); state = currentState; }
            public void onConfigurationDone(float w, float h) {}
            public void onCodeNotCentered() {}
            public void onZoomedIn() { zoomedIn = true; }
            public void onReadyForAuth() { readyForAuth = true; }
        }).build();
        flow.startCamera();
        return flow;
    }

    /** Shows the code until the flow has zoomed in and stands at FIT_QR, with the light check pending. */
    private Camera zoomIn(ThreeStepsFlowController flow) {
        // The first frame starts the zoom, which completes asynchronously; the second frame, sent
        // after onZoomedIn, must put the flow at FIT_QR.
        Camera camera = camera(flow);
        feed(camera, SHARP);
        waitFor(() -> zoomedIn);
        feed(camera, SHARP);
        assertEquals(ThreeStepsState.FIT_QR, state);
        return camera;
    }

    @Test
    public void threeStepsFlowZoomsLightsAndAuthenticates() throws Exception {
        ThreeStepsFlowController flow = threeSteps();
        Camera camera = zoomIn(flow);
        waitFor(() -> readyForAuth);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(ProcessingStatus.COMPLETED, authResult(camera, SHARP, results).getProcessingStatus());
        assertEquals(ThreeStepsState.AUTH, state);
    }

    @Test
    public void threeStepsResetDuringTheLightWaitDropsTheAuthStep() throws Exception {
        ThreeStepsFlowController flow = threeSteps();
        zoomIn(flow);
        flow.resetFlow();
        // Runs the main-looper tasks due within the next 600 ms. The reset must have dropped the
        // pending authentication step, so readyForAuth stays false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(readyForAuth);
    }

    @Test
    public void basicFlowZoomsAndAuthenticates() throws Exception {
        BasicFlowController flow = new BasicFlowController.Builder(phone("SM-G960F"), new BasicFlowController.BasicFlowCallback() {
            public void onConfigurationDone(float w, float h) {}
            public void onCameraResult(FrameData data) { results.add(data); }
            public void onReadyForAuth() { readyForAuth = true; }
            public void onCodeNotCentered() {}
        }).build();
        flow.startCamera();
        Camera camera = camera(flow);
        // A single centred frame is enough here, because this flow has no separate zoom step to
        // wait for.
        feed(camera, SHARP);
        waitFor(() -> readyForAuth);
        FrameData result = authResult(camera, SHARP, results);
        assertEquals(ProcessingStatus.COMPLETED, result.getProcessingStatus());
        assertNotNull(result.getRelevantCodeData().getCropImage());
    }
}
