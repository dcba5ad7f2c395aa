/*
 * Drives a three-step scan on top of a MelleTraCameraManager: center the code, zoom in on it, then
 * switch the torch on and scan for authentication. Each frame result arrives in
 * cameraCallback.onCameraResult, which reads the ThreeStepsFlowStateMachine state, fires its
 * events and restarts processing for the next frame. Zoom completion returns through ZoomHandler,
 * and the torch step through a delayed Runnable that calls startAuthScanning. A static lock shared
 * by every controller instance guards state machine events, the torch flag and the restart
 * bookkeeping. resetFlow installs a fresh state machine and turns the torch and auth scanning off
 * again.
 */
package com.melletra.mobile.android_sdk.controllers;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melletra.mobile.android_sdk.camera.MelleTraCameraManager;
import com.melletra.mobile.android_sdk.camera.StCamera2Manager;
import com.melletra.mobile.android_sdk.camera.config.ConsumerParams;
import com.melletra.mobile.android_sdk.camera.config.ScanEngineParameters;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.sgv.FpV2EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ThreeStepsState;

import java.lang.ref.WeakReference;

/**
 * Wrapper for the scanning process intended to make it easier to control the 3-steps flow
 */
public class ThreeStepsFlowController {

    private boolean startZoomedOut;
    private ThreeStepsCallback callback;
    /**
     * lastScanTime, lastRestartTime and lastStep are read only to build the message of the
     * exception in the FIT_QR branch. lastStep records which path last restarted processing: 1 not
     * centered, 2 too small, 3 zoom finished, 4 auth started, 5 outside restart.
     */
    private long lastScanTime;
    private long lastRestartTime;
    private int lastStep=-1;

    /**
     * Handler's no-argument constructor binds to the Looper of the thread running this
     * initializer, so the controller must be built on a Looper thread.
     */
    private final ZoomHandler zoomHandler = new ZoomHandler(this);

    private MelleTraCameraManager cameraManager;
    private ThreeStepsFlowStateMachine stateMachine;

    /**
     * Set when the flow lights the torch in FIT_QR and cleared only by resetFlow. While it is set,
     * the public setCameraTorchModeOnOff does nothing and a second light step throws.
     */
    private boolean torchOn;

    /**
     * Synchronicity lock
     */
    private static final Object lock = new Object();


    /**
     * The AUTH transition fires first, so a rejected event stops this step before auth scanning is
     * enabled or the client is told.
     */
    private void startAuthScanning() {
        synchronized (lock) {
            stateMachine.triggerLightIsOn();
            cameraManager.setAuthScanning(true);
            lastStep=4;
            lastScanTime=System.currentTimeMillis();
            cameraManager.restartProcessing();
            callback.onReadyForAuth();
        }
    }

    private MelleTraCameraManager.ManagerCallback cameraCallback = new MelleTraCameraManager.ManagerCallback() {

        // The camera manager calls this once per processed frame. The client's onCameraResult at
        // the end runs for every frame, unsupported or ignored ones included, after any
        // transition, so it reports the updated state.
        @Override
        public void onCameraResult(FrameData data) {
            // Handle further steps depending on what we find in the data:
            if(data.getProcessingStatus() != ProcessingStatus.UNSUPPORTED) {
                QRCodeData qrData = data.getCurrentCodeData();
                // Only regular-origin codes whose state is none of NOT_PROPRIETARY, UNREADABLE or
                // NO_AUTH move the flow.
                if (qrData != null && qrData.getState() != CodeState.NOT_PROPRIETARY && qrData.getState() != CodeState.UNREADABLE && qrData.getState() != CodeState.NO_AUTH && qrData.getOrigin() == CodeOrigin.REGULAR) {
                    switch (stateMachine.getCurrentState()) {
                        case CONTENT:
                        case CENTER_QR:
                            // In CONTENT or CENTER_QR, any code state other than OK leaves the
                            // flow unchanged.
                            if (qrData.getState()==CodeState.OK) {
                                // Already zoomed in (the camera does not start zoomed out), there is
                                // no zoom step, so the flow goes on as when a zoom finishes.
                                if (!cameraManager.isZoomedOut()){
                                    handleZoomMessage(zoomHandler.obtainMessage(0));
                                    break;
                                }
                                // A centered code is zoomed in on. When the params are FpV2, their
                                // physical size sets the scaling factor first, and doZoomIn gets
                                // zoomHandler, whose messages reach handleZoomMessage.
                                if (cameraManager.checkCodePositioning(qrData)) {
                                    if (qrData.getEncodedParams() instanceof FpV2EncodedParams)
                                        cameraManager.setScalingFactor(((FpV2EncodedParams) qrData.getEncodedParams()).getPhysicalSize());
                                    cameraManager.doZoomIn(zoomHandler);
                                }
                                else{
                                    // Fires the not-centered event and restarts processing, so the
                                    // next frame is judged again.
                                    synchronized (lock) {
                                        stateMachine.triggerCodeNotCentered();
                                        callback.onCodeNotCentered();
                                        lastStep=1;
                                        lastScanTime=System.currentTimeMillis();
                                        cameraManager.restartProcessing();
                                    }
                                }
                            }
                            break;
                        case FIT_QR:
                                // A code that is still too small keeps FIT_QR and only restarts
                                // processing.
                                if (qrData.getState() == CodeState.TOO_SMALL) {
                                    lastStep=2;
                                    lastScanTime=System.currentTimeMillis();
                                    cameraManager.restartProcessing();
                                }
                                else {
                                    // torchOn stays set until resetFlow, so a second FIT_QR frame
                                    // that is not TOO_SMALL, arriving before the auth transition,
                                    // throws here with the bookkeeping fields in its message.
                                    if(torchOn)throw new RuntimeException("Double call to the light management: camv2"+(cameraManager instanceof StCamera2Manager)+" last rescans: controller:"+lastScanTime+" where:"+lastStep+" last app restart:"+lastRestartTime);
                                    synchronized (lock) {
                                        torchOn=true;
                                    }
                                    cameraManager.setCameraTorchModeOnOff(true);
                                    // Handler() binds to the current thread's Looper, so this
                                    // callback must arrive on a Looper thread. startAuthScanning
                                    // then runs on that thread after 500 ms, unless resetFlow (also
                                    // run by releaseCamera) has replaced the state machine since.
                                    final ThreeStepsFlowStateMachine machine = stateMachine;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (machine == stateMachine) startAuthScanning();
                                        }
                                    }, 500);
                                }
                            break;
                    }
                }
            }
            //Start Callback
            callback.onCameraResult(data, stateMachine.getCurrentState());
           //End Callback
        }

        @Override
        public void onConfigurationDone(float windowProportionWidth, float windowProportionHeight) {
            callback.onConfigurationDone(windowProportionWidth, windowProportionHeight);
        }

    };

    public void doAutoFocus(float x, float y, int width, int height) {
        cameraManager.doAutoFocus(x, y, width, height);
    }

    public View getPreviewView() {
        return cameraManager.getPreviewView();
    }

    public void pauseProcessing() {
        cameraManager.pauseProcessing();
    }

    public void releaseCamera() {
        cameraManager.releaseCamera();
        resetFlow();
    }

    /**
     * The new machine restarts the flow at CONTENT and turns any pending 500 ms auth step into a
     * no-op, because that step compares its captured machine with this field.
     */
    public void resetFlow() {
        synchronized (lock) {
            stateMachine = new ThreeStepsFlowStateMachine();
            torchOn = false;
        }
        resetCameraState();
    }

    public void restartProcessing() {
        lastStep=5;
        lastRestartTime=System.currentTimeMillis();
        cameraManager.restartProcessing();
    }

    /**
     * Client torch requests are dropped while the flow holds the torch on.
     */
    public void setCameraTorchModeOnOff(boolean enabled) {
        synchronized (lock) {
            if (!torchOn) {
                cameraManager.setCameraTorchModeOnOff(enabled);
            }
        }
    }

    public void startCamera() {
        cameraManager.startCamera();
    }

    /**
     * Field initializers, including cameraCallback and zoomHandler, have run before this body, so
     * the callback passed to the manager builder is non-null. A CameraAccessException propagates
     * out of Builder.build.
     */
    private ThreeStepsFlowController(Builder builder) throws CameraAccessException {
        callback = builder.callback;
        cameraManager = new MelleTraCameraManager.Builder(builder.activity, cameraCallback).
                scanEngineParams(builder.engineParams).
                build();
        stateMachine = new ThreeStepsFlowStateMachine();
        startZoomedOut = builder.engineParams.getCameraConfig().startZoomedOut();
    }

    /**
     * Only what == 0 counts as zoom finished, and any other message code is ignored. It is also
     * called directly when a code is found while already zoomed in.
     */
    private void handleZoomMessage(Message msg) {
            if (msg.what == 0) {
                synchronized (lock){
                stateMachine.triggerZoomFinished();
                lastStep=3;
                lastScanTime=System.currentTimeMillis();
                cameraManager.restartProcessing();
                callback.onZoomedIn();
                }
            }
    }

    private void resetCameraState() {
        cameraManager.setCameraTorchModeOnOff(false);
        cameraManager.setAuthScanning(false);
        if(startZoomedOut)cameraManager.resetZoom();
    }

    /**
     * Used for the operation of ThreeStepsFlowController
     */
    public static class Builder {

        private final Activity activity;
        private final ThreeStepsCallback callback;
        private ScanEngineParameters engineParams;

        public Builder(Activity activity, ThreeStepsCallback callback) {
            this.activity = activity;
            this.callback = callback;
            engineParams = new ConsumerParams.Builder().build();
        }

        public ThreeStepsFlowController build() throws CameraAccessException {
            return new ThreeStepsFlowController(this);
        }

        public Builder scanEngineParams(ScanEngineParameters params) {
            this.engineParams = params;
            return this;
        }

    }

    /**
     * Holds the controller weakly so that queued zoom messages do not keep it alive.
     */
    private static class ZoomHandler extends Handler {

        private final WeakReference<ThreeStepsFlowController> controllerRef;

        public ZoomHandler(ThreeStepsFlowController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message message) {
            ThreeStepsFlowController controller = controllerRef.get();
            // The controller may already have been garbage collected
            if (controller != null) {
                controller.handleZoomMessage(message);
            }
        }
    }


    /**
     * Implement this interface to receive results from ThreeStepsFlowController
     */
    public interface ThreeStepsCallback{
        void onCameraResult(FrameData data, ThreeStepsState currentState);
        void onConfigurationDone(float windowProportionWidth, float windowProportionHeight);
        void onCodeNotCentered();
        void onZoomedIn();
        void onReadyForAuth();
    }


}
