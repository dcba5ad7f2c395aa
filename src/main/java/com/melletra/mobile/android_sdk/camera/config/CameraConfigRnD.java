/*
 * Extends the camera flags with a camera id, a physical camera id, a zoom value and a dummy-output
 * switch. Beside the id and dummy-output values it keeps a set flag that records whether the
 * matching builder setter was called. The subclass Builder defaults zoom to 4 and all set flags to
 * false. build passes the Builder to the base constructor, which fills the two base flags, and
 * then copies the rest. Parcelling writes the base fields through super and then its own, and the
 * Parcel constructor reads them back in the same sequence.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraConfigRnD extends CameraConfig implements Parcelable {

    private String desiredCameraId, desiredPhysicalCameraId;
    /**
     * Each set flag becomes true once the matching builder setter has run, whatever value was
     * passed, so callers can tell an explicit choice from an untouched default.
     */
    private boolean dummyOutputSet, desiredCamSet, desiredPhysCamSet;
    private float desiredZoom;
    private boolean useDummyOutput;

    private CameraConfigRnD(Builder builder) {

        // The base constructor accepts this Builder because it extends CameraConfig.Builder, and
        // it copies startZoomedOut and startWithTorchOn from it.
        super(builder);

        this.desiredZoom = builder.desiredZoom;
        this.useDummyOutput = builder.useDummyOutput;
        this.desiredCameraId = builder.desiredCameraId;
        this.desiredPhysicalCameraId = builder.desiredPhysicalCameraId;
        this.dummyOutputSet = builder.dummyOutputSet;
        this.desiredCamSet = builder.desiredCamSet;
        this.desiredPhysCamSet = builder.desiredPhysCamSet;

    }

    //region Getters

    public boolean desiredCamHasBeenSet() {
        return this.desiredCamSet;
    }

    public boolean desiredPhysCamHasBeenSet() {
        return this.desiredPhysCamSet;
    }

    public boolean dummyOutputHasBeenSet() {
        return this.dummyOutputSet;
    }

    public String getDesiredCameraId() {
        return this.desiredCameraId;
    }

    public String getDesiredPhysicalCameraId() {
        return this.desiredPhysicalCameraId;
    }

    public float getDesiredZoom(){
        return this.desiredZoom;
    }

    @Override
    public boolean startWithTorchOn() {
        return startWithTorchOn;
    }

    @Override
    public boolean startZoomedOut() {
        return startZoomedOut;
    }

    public boolean useDummyOutput(){
        return this.useDummyOutput;
    }

    //endregion

    //region Parcelling

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields come first so that super(in) in the Parcel constructor consumes them before
        // the fields below; the writes that follow must stay in the same order as the reads.
        super.writeToParcel(dest, flags);
        dest.writeFloat(this.desiredZoom);
        dest.writeInt(this.useDummyOutput? 1 : 0);
        // Parcel.writeString accepts a null id, and readString returns it as null.
        dest.writeString(this.desiredCameraId);
        dest.writeString(this.desiredPhysicalCameraId);
        dest.writeInt(this.dummyOutputSet? 1 : 0);
        dest.writeInt(this.desiredCamSet? 1 : 0);
        dest.writeInt(this.desiredPhysCamSet? 1 : 0);
    }

    private CameraConfigRnD(Parcel in) {
        // Reads the two base ints before the subclass fields, mirroring writeToParcel.
        super(in);
        this.desiredZoom = in.readFloat();
        this.useDummyOutput = in.readInt() !=0;
        this.desiredCameraId = in.readString();
        this.desiredPhysicalCameraId = in.readString();
        this.dummyOutputSet = in.readInt() != 0;
        this.desiredCamSet = in.readInt() != 0;
        this.desiredPhysCamSet = in.readInt() != 0;
    }

    public static final Creator<CameraConfigRnD> CREATOR = new Creator<CameraConfigRnD>() {
        @Override
        public CameraConfigRnD createFromParcel(Parcel in) {
            return new CameraConfigRnD(in);
        }

        @Override
        public CameraConfigRnD[] newArray(int size) {
            return new CameraConfigRnD[size];
        }
    };

    //endregion

    public static class Builder extends CameraConfig.Builder {

        private String desiredCameraId, desiredPhysicalCameraId;
        private float desiredZoom;
        private boolean useDummyOutput;
        private boolean dummyOutputSet, desiredCamSet, desiredPhysCamSet;

        public Builder() {
            super();
            // Zoom defaults to 4; the two id strings stay null until their setters run.
            this.desiredZoom = 4f;
            this.useDummyOutput = false;
            this.dummyOutputSet = false;
            this.desiredCamSet = false;
            this.desiredPhysCamSet = false;
        }

        public Builder desiredCameraId(String id) {
            // Marks the id as chosen even when id is null, so desiredCamHasBeenSet can be true
            // while getDesiredCameraId returns null.
            this.desiredCamSet = true;
            this.desiredCameraId = id;
            return this;
        }

        public Builder desiredPhysicalCameraId(String id) {
            this.desiredPhysCamSet = true;
            this.desiredPhysicalCameraId = id;
            return this;
        }

        public Builder desiredZoom(float zoom) {
            this.desiredZoom = zoom;
            return this;
        }

        public Builder useDummyOutput(boolean val) {
            // useDummyOutput(false) still sets dummyOutputSet, which gives useDummyOutput false
            // together with dummyOutputHasBeenSet true.
            this.dummyOutputSet = true;
            this.useDummyOutput = val;
            return this;
        }

        /**
         * Overrides the base build with the narrower return type CameraConfigRnD, so callers need
         * no cast.
         */
        public CameraConfigRnD build() {
            return new CameraConfigRnD(this);
        }

        /**
         * Re-declared to return this subclass Builder, so a chain such as
         * startWithTorchOn(true).desiredZoom(2f) compiles; it writes the inherited protected
         * fields.
         */
        public Builder startWithTorchOn(boolean value) {
            this.startWithTorchOn = value;
            return this;
        }

        public Builder startZoomedOut(boolean value) {
            this.startZoomedOut = value;
            return this;
        }

    }

}
