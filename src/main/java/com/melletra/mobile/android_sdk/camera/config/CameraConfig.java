/*
 * Holds two camera start-up flags, startZoomedOut and startWithTorchOn, as a Parcelable value that
 * is filled once by the nested Builder. The Builder starts from zoomed out and torch off, its
 * setters return the same Builder for chaining, and build copies the current flags into a new
 * instance. Parcelling writes both flags as ints in a fixed order, and the Parcel constructor
 * reads them back in that order. Subclasses add their own fields after these two.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraConfig implements Parcelable {

    protected boolean startZoomedOut;
    protected boolean startWithTorchOn;

    /**
     * Copies primitive values, so later changes to the same Builder do not reach an instance that
     * is already built.
     */
    protected CameraConfig(Builder builder) {
        this.startZoomedOut = builder.startZoomedOut;
        this.startWithTorchOn = builder.startWithTorchOn;
    }

    //region Getters

    public boolean startWithTorchOn() {
        return startWithTorchOn;
    }

    public boolean startZoomedOut() {
        return startZoomedOut;
    }

    //endregion

    //region Parcelling

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The zoom flag goes first and the torch flag second; the Parcel constructor and subclass
        // constructors rely on this order.
        dest.writeInt(startZoomedOut? 1 : 0);
        dest.writeInt(startWithTorchOn? 1 : 0);
    }

    protected CameraConfig(Parcel in) {
        // Any nonzero int reads back as true.
        this.startZoomedOut = in.readInt() != 0;
        this.startWithTorchOn = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraConfig> CREATOR = new Creator<CameraConfig>() {
        @Override
        public CameraConfig createFromParcel(Parcel in) {
            return new CameraConfig(in);
        }

        @Override
        public CameraConfig[] newArray(int size) {
            return new CameraConfig[size];
        }
    };

    //endregion

    public static class Builder {

        protected boolean startZoomedOut;
        protected boolean startWithTorchOn;

        public Builder() {
            // Defaults: zoomed out true, torch false.
            this.startZoomedOut = true;
            this.startWithTorchOn = false;
        }

        public CameraConfig build() {
            return new CameraConfig(this);
        }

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
