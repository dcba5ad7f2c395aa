/*
 * Holds two boolean options, returnAngleInfo and requireDetailedContent, as a Parcelable value
 * built through the nested Builder, which defaults both to false. Setters return the Builder for
 * chaining, and build copies its flags into a new instance. Each flag is parcelled as one byte,
 * angle info first, and the Parcel constructor reads them in that order. ManagerConfigRnD appends
 * its fields after these two bytes.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

public class ManagerConfig implements Parcelable {

    protected boolean returnAngleInfo;
    protected boolean requireDetailedContent;

    /**
     * Protected so ManagerConfigRnD can pass its own Builder subclass up and reuse this copying.
     */
    protected ManagerConfig(Builder builder) {
        this.returnAngleInfo = builder.returnAngleInfo;
        this.requireDetailedContent = builder.requireDetailedContent;
    }

    public boolean requireDetailedContent() {
        return this.requireDetailedContent;
    }

    public boolean returnAngleInfo() {
        return this.returnAngleInfo;
    }

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as single bytes here, not as ints as in CameraConfig, so the Parcel
        // constructor must read them with readByte.
        dest.writeByte((byte) (this.returnAngleInfo? 1 : 0));
        dest.writeByte((byte) (this.requireDetailedContent? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ManagerConfig(Parcel in) {
        // Any nonzero byte reads back as true.
        this.returnAngleInfo = in.readByte() != 0;
        this.requireDetailedContent = in.readByte() != 0;
    }

    public static final Creator<ManagerConfig> CREATOR = new Creator<ManagerConfig>() {
        @Override
        public ManagerConfig createFromParcel(Parcel in) {
            return new ManagerConfig(in);
        }

        @Override
        public ManagerConfig[] newArray(int size) {
            return new ManagerConfig[size];
        }
    };

    //endregion

    public static class Builder {

        protected boolean returnAngleInfo;
        protected boolean requireDetailedContent;

        //Default

        public Builder() {
            this.returnAngleInfo = false;
            this.requireDetailedContent = false;
        }

        public ManagerConfig build() {
            return new ManagerConfig(this);
        }

        /**
         * The builder method detailedContent sets the field requireDetailedContent.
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
