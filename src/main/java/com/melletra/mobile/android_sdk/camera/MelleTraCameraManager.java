/*
 * Chooses and builds the camera manager for a device, and declares the operations every
 * implementation must provide. getPreferredCameraApi looks at the first camera that does not face
 * the front. It maps a legacy hardware level to the old camera API and any other level to camera2.
 * Builder.build lets a model setting, and then a required API in RnDParams, override that probe
 * before it creates the matching subclass. Results come back through ManagerCallback.
 */
package com.melletra.mobile.android_sdk.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.view.View;

import com.melletra.mobile.android_sdk.camera.config.ConsumerParams;
import com.melletra.mobile.android_sdk.camera.config.RnDParams;
import com.melletra.mobile.android_sdk.camera.config.ScanEngineParameters;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CameraApiVersion;
import com.melletra.mobile.android_sdk.util.ModelSettingsLoader;

public abstract class MelleTraCameraManager {

    /**
     * These are the operations each concrete manager supplies; callers use them to start, pause,
     * restart and release the camera.
     */
    abstract public void doAutoFocus(float x, float y, int viewWidth, int viewHeight);
    abstract public <T extends View> T getPreviewView();
    abstract public void pauseProcessing();
    abstract public void releaseCamera();
    abstract public void restartProcessing();
    abstract public void setCameraTorchModeOnOff(boolean mode);
    abstract public void startCamera();
    abstract public boolean checkCodePositioning(QRCodeData barcode);
    abstract public void doZoomIn(Handler handler);
    abstract public void resetZoom();
    abstract public void setScalingFactor(int scalingFactor);
    abstract public void setAuthParams(int authParamCode);
    abstract public void setAuthScanning(boolean isAuthScan);
    abstract public void resetAuthParams();
    abstract public boolean isZoomedOut();

    /**
     * Only the first camera whose facing differs from front is examined, and its hardware level
     * alone decides the answer, so later cameras are never looked at. A missing camera service
     * falls back to the old API. NONE is returned only when the list is empty or every camera
     * faces the front. Camera access errors propagate to the caller.
     */
    public  static CameraApiVersion getPreferredCameraApi(Activity activity) throws CameraAccessException {
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)
                activity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return CameraApiVersion.CAMERA_V1;
        } else {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics camChars = manager.getCameraCharacteristics(id);
                if (camChars.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {
                    if (camChars.get((CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) == CameraMetadata
                            .INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        return CameraApiVersion.CAMERA_V1;
                    } else {
                        return CameraApiVersion.CAMERA_V2;
                    }
                }
            }
        }
        return CameraApiVersion.NONE;
    }

    public static class Builder {

        protected final Activity activity;
        protected final ManagerCallback managerCallback;
        /**
         * Consumer parameters are the default when scanEngineParams is never called.
         */
        protected ScanEngineParameters scanEngineParams = new ConsumerParams.Builder().build();

        ModelSettingsLoader settingsLoader;

        public Builder(Activity activity, ManagerCallback managerCallback) {
            this.activity = activity;
            this.managerCallback = managerCallback;
        }

        /**
         * The order of precedence is an enforced API from model settings, then a non-NONE required
         * API from RnDParams, then the hardware probe. For example, with RnDParams requiring
         * CAMERA_V2 and no enforced setting, the probe is skipped and StCamera2Manager is built. A
         * result of NONE yields null, so callers must check for it. The settings loader stays on
         * this builder, which is passed to the chosen subclass.
         */
        public MelleTraCameraManager build() throws CameraAccessException {
            CameraApiVersion apiVersion = CameraApiVersion.NONE;
            settingsLoader = new ModelSettingsLoader(activity);
            if (settingsLoader.getEnforcedCameraApi() != CameraApiVersion.NONE) {
                apiVersion = settingsLoader.getEnforcedCameraApi();
            } else if (scanEngineParams instanceof RnDParams && (((RnDParams) scanEngineParams)).getRequiredCameraApi()
                != CameraApiVersion.NONE) {
                apiVersion = ((RnDParams) scanEngineParams).getRequiredCameraApi();
            } else {
                apiVersion = getPreferredCameraApi(activity);
            }
            switch (apiVersion) {
                case CAMERA_V1:
                    return new StCameraManager(this);
                case CAMERA_V2:
                    return new StCamera2Manager(this);
                default:
                    return null;
            }
        }

        public Builder scanEngineParams(ScanEngineParameters params) {
            scanEngineParams = params;
            return this;
        }
    }

    /**
     * Receives processed frames, and the window proportions once configuration is done.
     */
    public interface ManagerCallback {

        void onCameraResult(FrameData frameData);

        void onConfigurationDone(float windowProportionWidth, float windowProportionHeight);
    }

}
