package com.melletra.mobile.android_sdk.controllers;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melletra.mobile.android_sdk.camera.MelleTraCameraManager;
import com.melletra.mobile.android_sdk.camera.config.ConsumerParams;
import com.melletra.mobile.android_sdk.camera.config.ScanEngineParameters;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;

import java.lang.ref.WeakReference;

/**
 * Simple controller for a basic scanning flow. It zooms in on a centered code and then switches the camera
 * to authentication scanning.
 */
public class BasicFlowController {
    
    /**
     * The Handler is created with the constructing thread's Looper, so zoom messages are handled
     * on that thread. The controller must be built on a thread that has a Looper.
     */
    private final ZoomHandler zoomHandler = new ZoomHandler(this);
    
    
    private MelleTraCameraManager.ManagerCallback cameraCallback = new MelleTraCameraManager.ManagerCallback() {
        
        @Override
        public void onConfigurationDone(float windowProportionWidth, float windowProportionHeight) {
            callback.onConfigurationDone(windowProportionWidth, windowProportionHeight);
        }
        
        @Override
        public void onCameraResult(FrameData result) {
            // Only an OK code seen in the CONTENT context moves the flow forward. Every result,
            // including UNSUPPORTED ones, is still forwarded below.
            if(result.getProcessingStatus() != ProcessingStatus.UNSUPPORTED) {
                QRCodeData codeData = result.getCurrentCodeData();
                if (codeData != null ){
                    if(codeData.getState() == CodeState.OK) {
                        if(result.getScanningContext() == ScanningContext.CONTENT) {
                            // While zoomed out, a centered code starts the zoom-in. Auth scanning
                            // then begins when ZoomHandler receives message 0. An off-center code
                            // keeps the zoom as it is and restarts processing so the next frame is
                            // checked.
                            if (cameraManager.isZoomedOut()) {
                                if(cameraManager.checkCodePositioning(codeData)) {
                                    cameraManager.doZoomIn(zoomHandler);
                                } else {
                                    callback.onCodeNotCentered();
                                    cameraManager.restartProcessing();
                                }
                            } else {
                                // Already zoomed in, for example when the config does not start
                                // zoomed out, so there is no zoom step and auth scanning starts
                                // directly.
                                startAuthScanning();
                            }
                        }
                    }
                }
            }
            callback.onCameraResult(result);
        }
    };
    
    /**
     * Callback interface which will be called after every camera result and at some other times.
     */
    public interface BasicFlowCallback {
        
        /**
         * called when camera start is successful and preview view is ready to display
         * @param windowProportionWidth
         * @param windowProportionHeight
         */
        void onConfigurationDone(float windowProportionWidth, float windowProportionHeight);
        
        /**
         * Called when the camera computes stuff for a captured frame.
         *
         * @param data data containing processing data (like code extraction result)
         */
        void onCameraResult(FrameData data);
    
        /**
         * Called when the camera SDK is ready for authentication scanning
         */
        void onReadyForAuth();
    
    
        /**
         * Called when the camera states, that the barcode is not sufficiently centered within the preview.
         * When doing qr code scanning, reacting on this will make the scanning process smoother.
         */
        void onCodeNotCentered();
    }
    
    /**
     * Static and holding only a weak reference, so queued zoom messages do not keep the controller
     * reachable.
     */
    private static class ZoomHandler extends Handler {
        private final WeakReference<BasicFlowController> controllerRef;
        
        public ZoomHandler(BasicFlowController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }
        
        @Override
        public void handleMessage(Message msg) {
            BasicFlowController controller = controllerRef.get();
            super.handleMessage(msg);
            // message 0 signals that the zoom-in has finished; the controller may already have
            // been garbage collected
            if (msg.what == 0 && controller != null) {
                controller.startAuthScanning();
            }
        }
    }
    
    
    private BasicFlowCallback callback;
    private boolean startZoomedOut;
    
    private MelleTraCameraManager cameraManager;
    
    /**
     * The camera manager is built before startZoomedOut is read. Without a zoomed-out start there
     * is no zoom step, so auth scanning is on from the beginning. A CameraAccessException is passed
     * on to the caller of build().
     */
    private BasicFlowController(Builder builder) throws CameraAccessException {
        callback = builder.callback;
        
        cameraManager = new MelleTraCameraManager.Builder(builder.activity, cameraCallback)
                .scanEngineParams(builder.engineParams)
                .build();
        
        startZoomedOut = builder.engineParams.getCameraConfig().startZoomedOut();
        if(!startZoomedOut) {
            cameraManager.setAuthScanning(true);
        }
        
    }
    
    
    /**
     * The auth flag is set before the callback and before processing restarts, so the next
     * processed frame is already in auth mode.
     */
    private void startAuthScanning() {
        cameraManager.setAuthScanning(true);
        callback.onReadyForAuth();
        cameraManager.restartProcessing();
        
    }
    
    /**
     * Only undoes auth scanning and zoom when the flow started zoomed out. Otherwise auth scanning
     * stays on, matching the constructor.
     */
    private void resetAuthScanning() {
        if (startZoomedOut) {
            cameraManager.setAuthScanning(false);
            cameraManager.resetZoom();
        }
    }
    
    /**
     * Manually focuses the camera to a specific view coordinate.
     *
     * @param eventX the x coordinate of the event triggering the focusing
     * @param eventY the y coordinate of the event triggering the focusing
     * @param viewWidth  the width of the view the event coordinates refer to
     * @param viewHeight the height of the view the event coordinates refer to
     */
    public void doAutoFocus(float eventX, float eventY, int viewWidth, int viewHeight) {
        cameraManager.doAutoFocus(eventX, eventY, viewWidth, viewHeight);
    }
    
    /**
     * returns the view providing the camera preview to the user. Size of this view will be determined according to the
     * aspect ratio of the camera.
     */
    public View getPreviewView() {
        return cameraManager.getPreviewView();
    }
    
    /**
     * pauses the frame processing but does not release camera. Use {@link #restartProcessing()} to restart
     * processing again.
     */
    public void pauseProcessing() {
        cameraManager.pauseProcessing();
    }
    
    
    /**
     * releases the camera
     */
    public void releaseCamera() {
        cameraManager.releaseCamera();
    }
    
    /**
     * This resets the flow to the initial state.
     */
    public void resetFlow() {
        resetAuthScanning();
    }
    
    /**
     * continues frame processing if it has been paused via {@link #pauseProcessing()}
     */
    public void restartProcessing() {
        cameraManager.restartProcessing();
    }
    
    /**
     * Sets camera torch mode
     */
    public void setCameraTorchModeOnOff(boolean isOn) {
        cameraManager.setCameraTorchModeOnOff(isOn);
    }
    
    
    /**
     * starts the camera and starts frame processing
     */
    public void startCamera() {
        cameraManager.startCamera();
    }
    
    /**
     * engineParams defaults to ConsumerParams when scanEngineParams is never called.
     */
    public static class Builder {
        private final BasicFlowCallback callback;
        private final Activity activity;
        private ScanEngineParameters engineParams = new ConsumerParams.Builder().build();
        
        /**
         * Create the builder
         * @param activity activity the camera is attached to
         * @param callback callback we will notify about various events
         */
        public Builder(Activity activity, BasicFlowCallback callback) {
            this.callback = callback;
            this.activity = activity;
        }
    
        public BasicFlowController build() throws CameraAccessException {
            return new BasicFlowController(this);
        }
    
        /**
         * Set the {@link ScanEngineParameters}
         * @param engineParams engine parameters
         * @return this object for method chaining
         */
        public Builder scanEngineParams(ScanEngineParameters engineParams) {
            // Must not be null: the controller constructor reads getCameraConfig() from it.
            this.engineParams = engineParams;
            return this;
        }
    }
}
