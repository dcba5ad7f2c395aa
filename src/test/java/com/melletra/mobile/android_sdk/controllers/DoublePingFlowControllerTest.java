package com.melletra.mobile.android_sdk.controllers;

import static com.melletra.mobile.android_sdk.CameraRig.*;
import static com.melletra.mobile.android_sdk.TestImages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.android_sdk.camera.StCameraManager;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CaptureQualityEvent;
import com.melletra.mobile.android_sdk.def.CodeSpecialState;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.DoublePingState;
import com.melletra.mobile.android_sdk.def.MatcherResult;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraRig.LiveSurfaceView.class)
public class DoublePingFlowControllerTest {
    private static final byte[] SHARP = nv21(qr(PROPRIETARY, 22, W, H));

    private final List<FrameData> results = new ArrayList<>();
    private final List<DoublePingState> states = new ArrayList<>();
    private MatcherResult paramsNeeded;
    private CodeSpecialState specialState;
    private boolean zoomedIn, readyForAuth;
    private DoublePingFlowController flow;
    private Camera camera;

    @Before
    public void startFlow() throws Exception {
        flow = new DoublePingFlowController.Builder(phone("SM-G960F"), new DoublePingFlowController.DoublePingCallback() {
            public void onConfigurationDone(float w, float h) {}
            public void onCameraResult(FrameData result, DoublePingState state) { results.add(result); states.add(state); }
            public void onZoomedIn() { zoomedIn = true; }
            public void onReadyForAuth() { readyForAuth = true; }
            public void onCodeSpecialState(String message, CodeSpecialState state) { specialState = state; }
            public void onCodeNotCentered() {}
            public void onParamsNeeded(MatcherResult matcherResult) { paramsNeeded = matcherResult; }
        }).build();
        flow.startCamera();
        camera = ((StCameraManager) ReflectionHelpers.getField(flow, "cameraManager")).getCameraInstance().getCamera();
    }

    private FrameData last() {
        return results.get(results.size() - 1);
    }

    /** CONTENT read, server params, centring and zoom, FIT_QR read, torch and light check. */
    private void reachAuth() {
        feed(camera, SHARP);
        assertEquals(ScanningContext.CONTENT, last().getScanningContext());
        assertEquals(CodeState.OK, last().getCurrentCodeData().getState());
        assertEquals(PROPRIETARY.substring(PROPRIETARY.lastIndexOf('/') + 1), paramsNeeded.getExtendedId());
        flow.setCodeParams(PROPRIETARY, 0, 1, 2);
        waitFor(() -> zoomedIn);
        feed(camera, SHARP);
        assertEquals(DoublePingState.FIT_QR, states.get(states.size() - 1));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        waitFor(() -> readyForAuth);
    }

    /** Feeds the frame, a camera frame every half second, until the auth scan ends. */
    private FrameData authResult(byte[] frame) {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            long t0 = System.nanoTime();
            feed(camera, frame);
            System.err.println("DBG " + (System.nanoTime() - t0) / 1000000 + " " + last().getScanningContext() + " " + last().getProcessingStatus() + " " + last().getCurrentCodeData().getState() + " " + last().getCurrentCodeData().getBlurScore() + " q=" + (last().getQualityProcessData() == null ? null : last().getQualityProcessData().getCaptureQualityEvent() + " " + last().getQualityProcessData().getTimeoutPercent() + " " + last().getQualityProcessData().getTimeoutReadFramesPercent()));
            if (last().getScanningContext() == ScanningContext.AUTH && last().getProcessingStatus() != ProcessingStatus.IN_PROGRESS) {
                assertEquals(DoublePingState.AUTH, states.get(states.size() - 1));
                return last();
            }
        }
        throw new AssertionError("no auth result");
    }

    @Test
    public void sharpProprietaryCodeIsAuthenticatedWithACrop() {
        reachAuth();
        FrameData result = authResult(SHARP);
        assertEquals(ProcessingStatus.COMPLETED, result.getProcessingStatus());
        QRCodeData best = result.getRelevantCodeData();
        assertEquals(PROPRIETARY, best.getMessage());
        assertTrue(best.getBlurScore() > 90);
        assertNotNull(best.getCropImage());
    }

    @Test
    public void blurredCodeIsBlockedWithAQualityEvent() {
        reachAuth();
        FrameData result = authResult(nv21(blur(qr(PROPRIETARY, 22, W, H), W, H, 6)));
        assertEquals(ProcessingStatus.BLOCKED, result.getProcessingStatus());
        assertNotEquals(CaptureQualityEvent.NONE, result.getQualityProcessData().getCaptureQualityEvent());
    }

    @Test
    public void regularQrGivesAContentResult() {
        feed(camera, nv21(qr("https://shop.example/item/42", 22, W, H)));
        assertEquals(ScanningContext.CONTENT, last().getScanningContext());
        assertEquals(CodeState.NOT_PROPRIETARY, last().getCurrentCodeData().getState());
        assertEquals("https://shop.example/item/42", last().getCurrentCodeData().getMessage());
        assertEquals(DoublePingState.CONTENT, states.get(0));
        assertNull(paramsNeeded);
    }

    @Test
    public void blacklistedCodeReachesOnCodeSpecialState() {
        feed(camera, SHARP);
        flow.setCodeParams(PROPRIETARY, 0, 2, 2);
        assertEquals(CodeSpecialState.BLACKLISTED, specialState);
    }
}
