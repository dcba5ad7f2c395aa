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
import com.melletra.mobile.android_sdk.core.sgv.FpV2EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeSpecialState;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.DoublePingState;
import com.melletra.mobile.android_sdk.def.MatcherResult;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.util.UrlMatcher;
import com.melletra.mobile.android_sdk.util.managers.DoublePingManager;
import com.melletra.mobile.android_sdk.util.managers.DoublePingSpecialCasesManager;

import java.lang.ref.WeakReference;

/**
 * Handles the double ping flow. Camera management and a state machine describing the state of the
 * flow are part of this class. The current state is passed to the callback with every camera result.
 */
public class DoublePingFlowController {
    
    // Object used for critical sections
    private final static Object lock = new Object();
    
    private DoublePingSpecialCasesManager specialCasesManager;
    private DoublePingManager pingManager = new DoublePingManager();
    /**
     * Set while the flow drives the torch for the light check. Calls to setCameraTorchModeOnOff
     * are ignored until resetFlow clears it.
     */
    private boolean torchLocked;
    private DoublePingFlowStateMachine stateMachine;
    private final ZoomHandler zoomHandler = new ZoomHandler(this);
    /**
     * A zoom-finished message that arrives while this is true still advances the state, but leaves
     * processing paused until restartProcessing.
     */
    private boolean processingPaused;
    private boolean startZoomedOut;
    
    /*
     * Holds a weak reference to the controller to access the handling logic in the zoom callback.
     */
    private static class ZoomHandler extends Handler {
        private final WeakReference<DoublePingFlowController> controllerRef;
        
        public ZoomHandler(DoublePingFlowController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }
        
        @Override
        public void handleMessage(Message msg) {
            DoublePingFlowController controller = controllerRef.get();
            // The controller may already have been garbage collected
            if (controller != null) {
                controller.onZoomMessage(msg);
            }
        }
    }
    
    
    private MelleTraCameraManager.ManagerCallback cameraCallback = new MelleTraCameraManager.ManagerCallback() {
        
        
        @Override
        public void onConfigurationDone(float windowProportionWidth, float windowProportionHeight) {
            callback.onConfigurationDone(windowProportionWidth, windowProportionHeight);
        }
        
        @Override
        public void onCameraResult(FrameData result) {
            if(result.getProcessingStatus() != ProcessingStatus.UNSUPPORTED){
                QRCodeData codeData = result.getCurrentCodeData();
                
                // Only regular-origin codes whose state is not NOT_PROPRIETARY, UNREADABLE or
                // NO_AUTH drive the flow. All other frames are just forwarded with the current
                // state.
                if (codeData != null && codeData.getState() != CodeState.NOT_PROPRIETARY && 
                                        codeData.getState() != CodeState.UNREADABLE  && 
                                        codeData.getState() != CodeState.NO_AUTH    && 
                                        codeData.getOrigin() == CodeOrigin.REGULAR) {
                    
                    // Runs before the switch so that a change of code, and any resulting
                    // transition, is already reflected in the state the switch reads.
                    processCodeData(codeData);
                    CodeSpecialState specialState = specialCasesManager.evaluateSpecialState(
                            result.getScanningContext(), codeData, result.getProcessingStatus());
            
                    // A special state pauses processing and notifies the callback, and the switch
                    // below is skipped for this frame, so processing stays paused for the user.
                    if(specialState != CodeSpecialState.NONE) {
                        cameraManager.pauseProcessing();
                        callback.onCodeSpecialState(codeData.getMessage(), specialState);
                    } else switch (stateMachine.getCurrentState()) {
                        case CENTER_QR:
                        case CONTENT:
                            if (codeData.getState() == CodeState.OK) {
                                // Already zoomed in (the camera does not start zoomed out), there is
                                // no zoom step, so the flow goes on as when a zoom finishes.
                                if(!cameraManager.isZoomedOut()) {
                                    onZoomMessage(zoomHandler.obtainMessage(0));
                                    break;
                                }
                                if (cameraManager.checkCodePositioning(codeData)) {
                                    // For FpV2 codes the printed physical size is passed as the
                                    // scaling factor before the zoom starts.
                                    if(codeData.getEncodedParams() instanceof FpV2EncodedParams) {
                                        cameraManager.setScalingFactor(((FpV2EncodedParams)codeData.getEncodedParams()).getPhysicalSize());
                                    }
                                    cameraManager.doZoomIn(zoomHandler);
                                } else {
                                    // Moves the flow to CENTER_QR (event 0). On the centered path
                                    // processing is restarted by onZoomMessage once the zoom
                                    // finishes, not here.
                                    synchronized (lock) {
                                        stateMachine.triggerCodeNotCentered();
                                        callback.onCodeNotCentered();
                                        cameraManager.restartProcessing();
                                    }
                                }
                            }
                        
                            break;
                    
                        // Any code that is not TOO_SMALL starts the light check: the torch is
                        // turned on and locked, and onLightCheckComplete runs 500 ms later. A
                        // TOO_SMALL code only restarts processing. WAITING_FOR_PARAMS and AUTH
                        // have no case, so nothing happens in those states.
                        case FIT_QR:
                            if(codeData.getState() !=  CodeState.TOO_SMALL) {
                                synchronized (lock) {
                                    torchLocked = true;
                                }
                                
                                cameraManager.setCameraTorchModeOnOff(true);
                                // This Handler uses the Looper of the thread running this
                                // callback. resetFlow replaces the state machine, which drops a
                                // light check still pending.
                                final DoublePingFlowStateMachine machine = stateMachine;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (machine == stateMachine) onLightCheckComplete();
                                    }
                                }, 500);
                            } else {
                                cameraManager.restartProcessing();
                            }
                    }
                }
            }
            // The state passed here is read after all transitions made for this frame.
            callback.onCameraResult(result, stateMachine.getCurrentState());
        }
    };
    
    
    /**
     * Callback interface which will be called after every camera result and at some other times.
     */
    public interface DoublePingCallback {

        /**
         * called when camera start is successful and preview view is ready to display
         * @param windowProportionWidth
         * @param windowProportionHeight
         */
        void onConfigurationDone(float windowProportionWidth, float windowProportionHeight);

        /**
         * Called when the camera did some processing.
         * @param result the processing result
         * @param currentState the current flow state
         */
        void onCameraResult(FrameData result, DoublePingState currentState);
    
        /**
         * Called when the zoom action has been finished (the values for strong ping need to be calculated)
         */
        void onZoomedIn();
    
        /**
         * Called at the point when the user can authenticate (strong ping scanning).
         */
        void onReadyForAuth();
    
        /**
         * Called when a special vignette requires some action from the user.
         * @param message the message extracted from the qr code
         * @param specialCase the special case that is present
         */
        void onCodeSpecialState(String message, CodeSpecialState specialCase);
    
        /**
         * Called while the camera states that the barcode is not sufficiently centered within the preview.
         * When doing weak ping scanning, reacting on this (by showing a text for example) will make the scanning process smoother.
         */
        void onCodeNotCentered();
    
        /**
         * Called when a new code is seen for which no server params are known yet.
         * @param matcherResult result from matching the ping with the patterns
         */
        void onParamsNeeded(MatcherResult matcherResult);
    }
    
    // message 0 signals that the zoom-in has finished
    private void onZoomMessage(Message msg) {
        if (msg.what == 0) {
            synchronized (lock) {
                // Event 1 moves CONTENT or CENTER_QR to FIT_QR.
                stateMachine.triggerZoomFinished();
        
                // While paused, processing is not restarted here; restartProcessing does that.
                if(!processingPaused) {
                    cameraManager.restartProcessing();
                }
                callback.onZoomedIn();
            }
        }
    }
    
    /*
     * Handling of the code data within the frame. Updates the params so scanning for authentication
     * is possible or requests them through the callback.
     */
    private void processCodeData(QRCodeData codeData) {
        // Only a change of extended id is handled. Repeated frames of the same code skip all of
        // this.
        if(!pingManager.isSameMessage(codeData.getMatcherResult().getExtendedId())) {
    
            pingManager.setCurrentMessage(codeData.getMatcherResult().getExtendedId());
            DoublePingManager.CodeData currentData = pingManager.getCodeData(codeData.getMatcherResult().getExtendedId());
            
            
            // Without server settings, the transition depends on encoded params. From
            // WAITING_FOR_PARAMS or AUTH, an unusable code leads to WAITING_FOR_PARAMS and a
            // usable one to AUTH. Earlier states are left unchanged.
            if (!currentData.hasServerSettings()) {
                synchronized (lock) {
                    if(currentData.hasEncodedParams()) {
                        // usable but needs server params
                        stateMachine.triggerDifferentUsableCode();
                    } else {
                        // here there are not even encoded params
                        stateMachine.triggerDifferentUnusableCode();
                    }
                }
                
                // on different code - reset camera manager params not to use the old params
                cameraManager.resetAuthParams();
        
                // Params are requested on every code change that lacks server settings, even if
                // encoded params exist.
                callback.onParamsNeeded(codeData.getMatcherResult());
            } else {
                // server settings are known - pass them to the camera manager
                synchronized (lock) {
                    stateMachine.triggerDifferentUsableCode();
                }
                cameraManager.setAuthParams(currentData.getBlurThresholdBias());
            }
    
            // The auth flag is re-synced only in the two states reached after the light check.
            // Earlier states leave it to onLightCheckComplete.
            if (stateMachine.getCurrentState() == DoublePingState.AUTH ||
                stateMachine.getCurrentState() == DoublePingState.WAITING_FOR_PARAMS) {
        
                boolean isAuthScanning = stateMachine.getCurrentState() == DoublePingState.AUTH;
                synchronized (lock) {
                    cameraManager.setAuthScanning(isAuthScanning);
                }
        
            }
        }
    }
    
    /*
     * Initiate strong ping scanning if the params for the current strong ping exist already or
     * wait for them otherwise.
     */
    private void onLightCheckComplete() {
        synchronized (lock) {
            // With no current code, the state stays FIT_QR and processing is not restarted here.
            if (pingManager.getCurrentParams() != null) {
                // Encoded params alone are enough to enter AUTH. Server settings additionally
                // supply the blur threshold bias.
                if (pingManager.getCurrentParams().hasServerSettings() ||
                        pingManager.getCurrentParams().hasEncodedParams()) {
                    // the light condition is met and we have some sort of auth params
                    stateMachine.triggerLightAndUsableCode();
                    
                    if (pingManager.getCurrentParams().hasServerSettings()) {
                        cameraManager.setAuthParams(pingManager.getCurrentParams().getBlurThresholdBias());
                    }
                    
                    cameraManager.setAuthScanning(true);
                    callback.onReadyForAuth();
                } else {
                    // no auth params - wait for the server params
                    stateMachine.triggerLightButUnusableCode();
                }
                
                // Processing restarts whether the flow went to AUTH or to WAITING_FOR_PARAMS,
                // unless the caller paused it.
                if (!processingPaused) {
                    cameraManager.restartProcessing();
                }
            }
        }
    }
    
    /**
     * Zoom is reset only when the flow started zoomed out. Otherwise the camera keeps its zoom.
     */
    private void resetCameraState() {
        cameraManager.setCameraTorchModeOnOff(false);
        cameraManager.setAuthScanning(false);
        
        if (startZoomedOut) {
            cameraManager.resetZoom();
        }
    }
    
    /**
     * A CameraAccessException is passed on to the caller of build(). The state machine starts in
     * CONTENT.
     */
    private DoublePingFlowController(Builder builder) throws CameraAccessException {
        this.callback = builder.callback;
        specialCasesManager = new DoublePingSpecialCasesManager();
        
        cameraManager = new MelleTraCameraManager.Builder(builder.activity, cameraCallback)
                .scanEngineParams(builder.engineParams)
                .build();
        stateMachine = new DoublePingFlowStateMachine();
        
        startZoomedOut = builder.engineParams.getCameraConfig().startZoomedOut();
    }
    
    private DoublePingCallback callback;
    
    private MelleTraCameraManager cameraManager;
    
    public static class Builder {
        private final DoublePingCallback callback;
        private final Activity activity;
        private ScanEngineParameters engineParams = new ConsumerParams.Builder().build();
        
        /**
         * Create the builder
         * @param activity activity the camera is attached to
         * @param callback callback we will notify about various events
         */
        public Builder(Activity activity, DoublePingCallback callback) {
            this.callback = callback;
            this.activity = activity;
        }
        
        public DoublePingFlowController build() throws CameraAccessException {
            return new DoublePingFlowController(this);
        }
        
        /**
         * Set the {@link ScanEngineParameters}
         * @param engineParams engine parameters
         * @return this object for method chaining
         */
        public Builder scanEngineParams(ScanEngineParameters engineParams) {
            this.engineParams = engineParams;
            return this;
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
        // The flag is set under the lock before the camera is paused, so onZoomMessage and the
        // light check see it when deciding whether to restart processing.
        synchronized (lock) {
            processingPaused = true;
        }
        cameraManager.pauseProcessing();
    }
    
    
    /**
     * releases the camera and resets the flow
     */
    public void releaseCamera() {
        // The camera is released first. resetFlow then switches the torch and auth scanning off
        // and resets the zoom on the released manager.
        cameraManager.releaseCamera();
        resetFlow();
    }
    
    /**
     * This resets the flow to the initial state. Called when the camera is released.
     */
    public void resetFlow() {
        synchronized (lock) {
            // A fresh machine starts in CONTENT. Clearing torchLocked returns torch control to the
            // caller.
            this.stateMachine = new DoublePingFlowStateMachine();
            this.torchLocked = false;
        }
        
        this.resetCameraState();
        
        this.specialCasesManager.reset();
        this.pingManager.reset();
    }
    
    /**
     * continues frame processing if it has been paused via {@link #pauseProcessing()}
     */
    public void restartProcessing() {
        synchronized (lock) {
            processingPaused = false;
        }
        cameraManager.restartProcessing();
    }
    
    /**
     * Sets camera torch mode
     */
    public void setCameraTorchModeOnOff(boolean isOn) {
        synchronized (lock) {
            // Requests are ignored while the light check holds the torch.
            if (!torchLocked) {
                cameraManager.setCameraTorchModeOnOff(isOn);
            }
        }
    }
    
    /**
     * Sets the params from the server after they have been queried.
     * @param message message that the params belong to
     * @param blurThresholdBias auth params value for the message
     * @param activationStatus the code's activation status, checked for a special state
     * @param trainingStatus the code's training status, checked for a special state
     */
    public void setCodeParams(String message,int blurThresholdBias,int activationStatus, int trainingStatus) {
        // When a special state is found, the server params are neither stored nor applied, and the
        // state does not advance.
        CodeSpecialState specialState = this.specialCasesManager.setServerParamsAndCheck(message,activationStatus,trainingStatus);
    
        if(specialState != CodeSpecialState.NONE) {
            cameraManager.pauseProcessing();
            callback.onCodeSpecialState(message, specialState);
        } else {
            // Keyed by extended id, the same key processCodeData uses, so isSameMessage below
            // compares like with like.
            String id = UrlMatcher.getInstance().belongsToMelleTra(message).getExtendedId();
            pingManager.setServerParams(id, blurThresholdBias);
            synchronized (lock) {
                // Params for a code other than the one in view are only stored in pingManager, and
                // are picked up when that code is seen again.
                if (pingManager.isSameMessage(id)) {
                    // Event 6 is valid in every state. It leaves CONTENT, CENTER_QR and FIT_QR
                    // unchanged and moves WAITING_FOR_PARAMS or AUTH to AUTH.
                    stateMachine.triggerGotParams();
                    cameraManager.setAuthParams(blurThresholdBias);
                    if (stateMachine.getCurrentState() == DoublePingState.AUTH) {
                        cameraManager.setAuthScanning(true);
                    }
                }
            }
        }
    }
    
    
    /**
     * starts the camera and starts frame processing
     */
    public void startCamera() {
        cameraManager.startCamera();
    }
    
}
