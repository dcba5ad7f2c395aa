/*
 * Extends the two manager flags with a CropType, qa, a quality timeout, a quality lower margin,
 * minCaptureResolution and qrBlurThreshold. The subclass Builder sets crop type to CropType.FP, qa
 * to false, the timeout to 5 and the lower margin to 20. minCaptureResolution and qrBlurThreshold
 * stay at Java's default of 0 unless they are set. build passes the Builder up so the base
 * constructor fills the inherited flags, then copies the rest. Parcelling writes the base bytes
 * through super and then its own fields, read back in that sequence.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletra.mobile.android_sdk.def.CropType;

public class ManagerConfigRnD extends ManagerConfig implements Parcelable {

    private CropType cropType;
    private boolean qa;
    private int qualityTimeout;
    private int qualityLowerMargin;
    private float minCaptureResolution;
    private int qrBlurThreshold;

    //region Getters

    public CropType getCropType() { return this.cropType; }
    public float getMinCaptureResolution() { return this.minCaptureResolution; }
    public int getQrBlurThreshold() { return this.qrBlurThreshold; }
    public int getQualityLowerMargin() { return this.qualityLowerMargin; }
    public int getQualityTimeout() { return this.qualityTimeout; }
    public boolean isQa() { return this.qa; }

    //endregion

    //region Parcelling

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two base bytes come first, so super(in) in the Parcel constructor consumes them
        // before the subclass fields.
        super.writeToParcel(dest, flags);
        // The enum is written as its ordinal, so cropType must be non-null here; the Parcel
        // constructor maps the ordinal back through CropType.values().
        dest.writeInt(this.cropType.ordinal());
        dest.writeInt(this.qa? 1 : 0);
        dest.writeInt(this.qualityTimeout);
        dest.writeInt(this.qualityLowerMargin);
        dest.writeFloat(this.minCaptureResolution);
        dest.writeInt(this.qrBlurThreshold);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ManagerConfigRnD(Parcel in) {
        super(in);
        // Indexes values() by the stored ordinal, so both ends need the same CropType constant
        // order; an ordinal outside the array throws ArrayIndexOutOfBoundsException.
        this.cropType = CropType.values()[in.readInt()];
        this.qa = in.readByte() != 0;
        this.qualityTimeout = in.readInt();
        this.qualityLowerMargin = in.readInt();
        // The float and the last int follow in the order they were written.
        this.minCaptureResolution = in.readFloat();
        this.qrBlurThreshold = in.readInt();
    }

    public static final Creator<ManagerConfigRnD> CREATOR = new Creator<ManagerConfigRnD>() {
        @Override
        public ManagerConfigRnD createFromParcel(Parcel in) {
            return new ManagerConfigRnD(in);
        }

        @Override
        public ManagerConfigRnD[] newArray(int size) {
            return new ManagerConfigRnD[size];
        }
    };

    //endregion

    private ManagerConfigRnD(Builder builder) {
        // The base constructor takes returnAngleInfo and requireDetailedContent from this Builder,
        // since it extends ManagerConfig.Builder.
        super(builder);
        this.cropType = builder.cropType;
        this.qa = builder.qa;
        this.qualityTimeout = builder.qualityTimeout;
        this.qualityLowerMargin = builder.qualityLowerMargin;
        this.minCaptureResolution = builder.minCaptureResolution;
        this.qrBlurThreshold = builder.qrBlurThreshold;
    }

    public static class Builder extends ManagerConfig.Builder {

        private CropType cropType;
        private boolean qa;
        private int qualityTimeout;
        private int qualityLowerMargin;
        private float minCaptureResolution;
        private int qrBlurThreshold;

        public Builder() {
            super();
            cropType = CropType.FP;
            qa = false;
            qualityTimeout = 5;
            qualityLowerMargin = 20;
        }

        public Builder cropType(CropType type) {
            this.cropType = type;
            return this;
        }

        public Builder isQa(boolean value) {
            this.qa = value;
            return this;
        }

        /**
         * When never called, the value stays at 0f.
         */
        public Builder minCaptureResolution(float value) {
            this.minCaptureResolution = value;
            return this;
        }

        public Builder qrBlurThreshold(int value) {
            this.qrBlurThreshold = value;
            return this;
        }

        public Builder qualityLowerMargin(int value) {
            this.qualityLowerMargin = value;
            return this;
        }

        public Builder qualityTimeout(int value) {
            this.qualityTimeout = value;
            return this;
        }

        /**
         * Overrides the base build with the narrower return type ManagerConfigRnD, so callers need
         * no cast.
         */
        public ManagerConfigRnD build() {
            return new ManagerConfigRnD(this);
        }

        /**
         * Re-declared to return this Builder type so a chain can go on to cropType or isQa; it
         * writes the inherited protected fields directly.
         */
        public Builder detailedContent(boolean value) {
            this.requireDetailedContent = value;
            return this;
        }

        public Builder returnAngleInfo(boolean value) {
            this.returnAngleInfo = value;
            return this;
        }
    }
}
