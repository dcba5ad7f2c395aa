/*
 * Captures the device model, kernel version, OS name and OS release when constructed, with an
 * optional caller-supplied IMEI; every field can be overwritten afterwards through its setter.
 */
package com.melletra.mobile.android_sdk.util;

import android.os.Build;

public class DeviceInfo {

    private String imei;
    private String model;
    private String kernelVersion;
    private String os;
    private String osVersion;

    public DeviceInfo() {
        model = Build.MODEL;
        // Read from the JVM system property, which on Android holds the running kernel's release
        // string; System.getProperty returns null if the property is absent.
        kernelVersion = System.getProperty("os.version");
        os = "android";
        osVersion = Build.VERSION.RELEASE;
    }

    public static DeviceInfo getDeviceInfo() {
        return new DeviceInfo();
    }

    public static DeviceInfo getDeviceInfo(String imei) {
        return new DeviceInfo(imei);
    }

    /**
     * Same capture as the no-argument constructor, which leaves imei null.
     */
    public DeviceInfo(String imei) {
        this.imei = imei;
        model = Build.MODEL;
        kernelVersion = System.getProperty("os.version");
        os = "android";
        osVersion = Build.VERSION.RELEASE;
    }

    public String getImei() {
        return imei;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

}
