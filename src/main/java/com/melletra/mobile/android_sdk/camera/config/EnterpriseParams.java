/*
 * Bundles the extended camera and manager configs into one Parcelable parameter set whose
 * getVersion always returns 2. Its Builder creates one extended builder for each config, forwards
 * each setter to the matching one, and build turns both builders into config objects. Only crop
 * type, isQa, quality timeout, lower margin and the base flags are exposed. Camera ids, zoom,
 * dummy output, minCaptureResolution and qrBlurThreshold therefore keep the nested builders'
 * defaults. Parcelling writes the camera config before the manager config and reads them back in
 * that order.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletra.mobile.android_sdk.def.CropType;

public class EnterpriseParams extends ScanEngineParameters implements Parcelable {

    private CameraConfigRnD cameraConfig;
    private ManagerConfigRnD managerConfig;

    //region Getters

    public CameraConfig getCameraConfig() { return this.cameraConfig; }
    /**
     * Returns the extended objects through their base types; reaching the ManagerConfigRnD or
     * CameraConfigRnD getters needs a cast.
     */
    public ManagerConfig getManagerConfig() { return this.managerConfig; }

    /**
     * The value is the same for every instance, between ConsumerParams (1) and RnDParams (3).
     */
    public int getVersion() { return 2; }

    //endregion

    //region Parcelling

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the camera config first and then the manager config, the reverse of
        // ConsumerParams; the Parcel constructor mirrors this order.
        dest.writeParcelable(cameraConfig, flags);
        dest.writeParcelable(managerConfig, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private EnterpriseParams(Parcel in) {
        // The CameraConfigRnD class loader resolves the class name that writeParcelable stored,
        // and the result is assigned to the subclass field.
        this.cameraConfig = in.readParcelable(CameraConfigRnD.class.getClassLoader());
        this.managerConfig = in.readParcelable(ManagerConfigRnD.class.getClassLoader());
    }

    public static final Creator<EnterpriseParams> CREATOR = new Creator<EnterpriseParams>() {
        @Override
        public EnterpriseParams createFromParcel(Parcel in) {
            return new EnterpriseParams(in);
        }

        @Override
        public EnterpriseParams[] newArray(int size) {
            return new EnterpriseParams[size];
        }
    };

    //endregion

    private EnterpriseParams(Builder builder) {
        // Each call creates new config objects from the builders' current state.
        this.cameraConfig = builder.cameraConfigBuilder.build();
        this.managerConfig = builder.managerConfigBuilder.build();
    }

    public static class Builder {

        private CameraConfigRnD.Builder cameraConfigBuilder;
        private ManagerConfigRnD.Builder managerConfigBuilder;

        public Builder() {
            this.cameraConfigBuilder = new CameraConfigRnD.Builder();
            // Defaults come from the nested builders: crop type CropType.FP, isQa false, timeout
            // 5, lower margin 20, zoom 4.
            this.managerConfigBuilder = new ManagerConfigRnD.Builder();
        }

        public EnterpriseParams build() {
            return new EnterpriseParams(this);
        }

        public Builder cropType(CropType cropType) {
            this.managerConfigBuilder.cropType(cropType);
            return this;
        }

        public Builder detailedContent(boolean value) {
            this.managerConfigBuilder.detailedContent(value);
            return this;
        }

        /**
         * Forwards the flag to ManagerConfigRnD.Builder.isQa, which defaults to false.
         */
        public Builder isQa(boolean value) {
            this.managerConfigBuilder.isQa(value);
            return this;
        }

        public Builder qualityLowerMargin(int value) {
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

        public Builder startWithTorchOn(boolean value) {
            this.cameraConfigBuilder.startWithTorchOn(value);
            return this;
        }

        public Builder startZoomedOut(boolean value) {
            this.cameraConfigBuilder.startZoomedOut(value);
            return this;
        }

    }
}
