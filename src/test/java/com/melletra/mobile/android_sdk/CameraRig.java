package com.melletra.mobile.android_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melletra.mobile.android_sdk.camera.StCameraManager;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The stand-in phone camera: a legacy-level back camera (so the SDK takes camera1) with 1280x720
 * previews, 4x zoom and a torch, whose preview frames the tests hand in.
 */
public class CameraRig {
    public static final int W = 1280, H = 720;

    /** A surface that already exists, so CameraInstance starts the preview on it at once. */
    @Implements(SurfaceView.class)
    public static class LiveSurfaceView extends ShadowSurfaceView {
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface() {
                @Override
                public boolean isValid() {
                    return true;
                }
            };

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    public static Activity phone(String model) {
        ShadowBuild.setModel(model);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowChars = Shadow.extract(chars);
        shadowChars.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowChars.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", chars);
        // the shadow keeps camera 0's parameters for every later open
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        p.set("focus-mode-values", "continuous-picture,auto");
        p.set("flash-mode-values", "off,torch");
        p.set("max-num-focus-areas", 1);
        p.set("preview-size-values", W + "x" + H);
        p.set("picture-size-values", "5120x2880");
        p.set("zoom-supported", "true");
        p.set("zoom-ratios", "100,200,300,400");
        p.set("max-zoom", "3");
        camera.release();
        return activity;
    }

    /** NV21: the gray Y plane followed by neutral chroma. */
    public static byte[] nv21(byte[] gray) {
        byte[] frame = Arrays.copyOf(gray, gray.length * 3 / 2);
        Arrays.fill(frame, gray.length, frame.length, (byte) 128);
        return frame;
    }

    /** Delivers one preview frame and waits until the SDK has handed its buffer back. */
    public static void feed(Camera camera, byte[] frame) {
        int returned = shadowOf(camera).getAddedCallbackBuffers().size();
        shadowOf(camera).invokePreviewCallback(frame);
        waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().size() > returned);
    }

    /** The camera a flow controller's manager opened. */
    public static Camera camera(Object controller) {
        return ((StCameraManager) ReflectionHelpers.getField(controller, "cameraManager")).getCameraInstance().getCamera();
    }

    /** Feeds the frame until the auth scan ends, and returns that result. */
    public static FrameData authResult(Camera camera, byte[] frame, List<FrameData> results) {
        for (int i = 0; i < 300; i++) {
            feed(camera, frame);
            FrameData last = results.get(results.size() - 1);
            if (last.getScanningContext() == ScanningContext.AUTH && last.getProcessingStatus() != ProcessingStatus.IN_PROGRESS) {
                return last;
            }
        }
        throw new AssertionError("no auth result");
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
