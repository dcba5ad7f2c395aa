/*
 * Bundles a base CameraConfig and a base ManagerConfig into one Parcelable parameter set whose
 * getVersion always returns 1. Its Builder owns one builder for each config and forwards every
 * setter to the matching one. build runs both nested build methods to produce the two config
 * objects. Parcelling writes the manager config before the camera config, and the Parcel
 * constructor reads them in that same order.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

public class ConsumerParams extends ScanEngineParameters implements Parcelable {

    private CameraConfig cameraConfig;
    private ManagerConfig managerConfig;

    //region Getters

    public CameraConfig getCameraConfig() { return this.cameraConfig; }
    public ManagerConfig getManagerConfig() { return this.managerConfig; }
    /**
     * The value is the same for every instance; EnterpriseParams returns 2 and RnDParams returns
     * 3.
     */
    public int getVersion() { return 1; }

    //endregion

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the concrete class with each object so that readParcelable can
        // find its CREATOR; this manager-then-camera order must match the reads.
        dest.writeParcelable(managerConfig, flags);
        dest.writeParcelable(cameraConfig, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ConsumerParams(Parcel in) {
        // The class loader lets readParcelable resolve the stored class name to its CREATOR.
        this.managerConfig = in.readParcelable(ManagerConfig.class.getClassLoader());
        this.cameraConfig = in.readParcelable(CameraConfig.class.getClassLoader());
    }

    public static final Creator<ConsumerParams> CREATOR = new Creator<ConsumerParams>() {
        @Override
        public ConsumerParams createFromParcel(Parcel in) {
            return new ConsumerParams(in);
        }

        @Override
        public ConsumerParams[] newArray(int size) {
            return new ConsumerParams[size];
        }
    };

    //endregion

    private ConsumerParams(Builder builder) {
        // Each call builds fresh config objects from the current builder state, so a Builder can
        // be reused and later setter calls affect only later builds.
        this.cameraConfig = builder.cameraConfigBuilder.build();
        this.managerConfig = builder.managerConfigBuilder.build();
    }

    public static class Builder {

        private CameraConfig.Builder cameraConfigBuilder;
        private ManagerConfig.Builder managerConfigBuilder;

        public Builder() {
            // Defaults come from the nested builders: detailed content and angle info false,
            // zoomed out true, torch off.
            this.cameraConfigBuilder = new CameraConfig.Builder();
            this.managerConfigBuilder = new ManagerConfig.Builder();
        }

        public ConsumerParams build() {
            return new ConsumerParams(this);
        }

        public Builder detailedContent(boolean value) {
            this.managerConfigBuilder.detailedContent(value);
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
