/*
 * Bundles the extended camera and manager configs with a required CameraApiVersion into one
 * Parcelable parameter set whose getVersion always returns 3. Its Builder exposes every option of
 * both nested extended builders and forwards each setter to the matching one. It keeps the camera
 * API choice itself, defaulting to CameraApiVersion.NONE. build creates both config objects and
 * copies the chosen API. Parcelling writes the camera config, then the manager config, then the
 * API ordinal, and the Parcel constructor reads them in that order.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletra.mobile.android_sdk.def.CameraApiVersion;
import com.melletra.mobile.android_sdk.def.CropType;

public class RnDParams extends ScanEngineParameters implements Parcelable {

    /**
     * Filled from the Builder's imposedCameraApi at build time.
     */
    private CameraApiVersion requiredCameraApi;
    private CameraConfigRnD cameraConfig;
    private ManagerConfigRnD managerConfig;

    //region Getters

    public CameraConfig getCameraConfig() { return this.cameraConfig; }
    public ManagerConfig getManagerConfig() { return this.managerConfig; }
    public int getVersion() { return 3; }
    public CameraApiVersion getRequiredCameraApi() { return this.requiredCameraApi; }

    //endregion

    //region Parcelling

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(cameraConfig, flags);
        dest.writeParcelable(managerConfig, flags);
        // The enum is written as its ordinal, so requiredCameraApi must be non-null; the Builder's
        // NONE default keeps it non-null unless imposeCameraApi(null) was called.
        dest.writeInt(this.requiredCameraApi.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private RnDParams(Parcel in) {
        this.cameraConfig = in.readParcelable(CameraConfigRnD.class.getClassLoader());
        this.managerConfig = in.readParcelable(ManagerConfigRnD.class.getClassLoader());
        // Maps the ordinal back through CameraApiVersion.values(), so both ends need the same
        // constant order.
        this.requiredCameraApi = CameraApiVersion.values()[in.readInt()];
    }

    public static final Creator<RnDParams> CREATOR = new Creator<RnDParams>() {
        @Override
        public RnDParams createFromParcel(Parcel in) {
            return new RnDParams(in);
        }

        @Override
        public RnDParams[] newArray(int size) {
            return new RnDParams[size];
        }
    };

    //endregion

    private RnDParams(Builder builder) {
        // Each call creates new config objects from the current builder state.
        this.cameraConfig = builder.cameraConfigBuilder.build();
        this.managerConfig = builder.managerConfigBuilder.build();
        this.requiredCameraApi = builder.imposedCameraApi;
    }

    public static class Builder {

        private CameraConfigRnD.Builder cameraConfigBuilder;
        private ManagerConfigRnD.Builder managerConfigBuilder;
        private CameraApiVersion imposedCameraApi;

        public Builder() {
            this.cameraConfigBuilder = new CameraConfigRnD.Builder();
            this.managerConfigBuilder = new ManagerConfigRnD.Builder();
            // NONE stays in place unless imposeCameraApi is called.
            this.imposedCameraApi = CameraApiVersion.NONE;
        }

        public RnDParams build() {
            return new RnDParams(this);
        }

        public Builder cropType(CropType type) {
            this.managerConfigBuilder.cropType(type);
            return this;
        }

        //region CameraConfigRnD builder methods
        public Builder desiredCameraId(String id) {
            // desiredCameraId(null) still marks the camera id as set in the built CameraConfigRnD.
            this.cameraConfigBuilder.desiredCameraId(id);
            return this;
        }

        public Builder desiredPhysicalCameraId(String id) {
            this.cameraConfigBuilder.desiredPhysicalCameraId(id);
            return this;
        }

        /**
         * Zoom stays at 4 when this is never called.
         */
        public Builder desiredZoom(float zoom) {
            this.cameraConfigBuilder.desiredZoom(zoom);
            return this;
        }

        public Builder useDummyOutput(boolean val) {
            // Any call, even with false, makes dummyOutputHasBeenSet true on the built camera
            // config.
            this.cameraConfigBuilder.useDummyOutput(val);
            return this;
        }

        public Builder startWithTorchOn(boolean value) {
            this.cameraConfigBuilder.startWithTorchOn(value);
            return this;
        }

        public Builder startZoomedOut(boolean value) {
            this.cameraConfigBuilder.startZoomedOut(value);
            return this;
        }

        //endregion

        public Builder detailedContent(boolean value) {
            this.managerConfigBuilder.detailedContent(value);
            return this;
        }

        /**
         * Keeps the API choice on this Builder rather than on a nested one; build copies it into
         * requiredCameraApi.
         */
        public Builder imposeCameraApi(CameraApiVersion cameraApi) {
            this.imposedCameraApi = cameraApi;
            return this;
        }

        public Builder isQa(boolean value) {
            this.managerConfigBuilder.isQa(value);
            return this;
        }

        /**
         * Unlike EnterpriseParams, this Builder also reaches minCaptureResolution and
         * qrBlurThreshold, which otherwise stay at 0.
         */
        public Builder minCaptureResolution(float value) {
            this.managerConfigBuilder.minCaptureResolution(value);
            return this;
        }

        public Builder qrBlurThreshold(int value) {
            this.managerConfigBuilder.qrBlurThreshold(value);
            return this;
        }

        public Builder qualityLowerMargin(int value) {
            // Without this call the lower margin stays at 20, and without qualityTimeout the
            // timeout stays at 5, as set in ManagerConfigRnD.Builder.
            this.managerConfigBuilder.qualityLowerMargin(value);
            return this;
        }

        public Builder qualityTimeout(int value) {
            this.managerConfigBuilder.qualityTimeout(value);
            return this;
        }

        public Builder returnAngleInfo(boolean value) {
            this.managerConfigBuilder.returnAngleInfo(value);
            return this;
        }

    }

}
