/*
 * Pairs a code angle with a CameraPoseSetup; both are set in the constructor and only read back
 * through the getters.
 */
package com.melletra.mobile.android_sdk.core.metrics;

import com.melletra.mobile.android_sdk.def.CameraPoseSetup;

public class PoseInfo {
    private double codeAngle;
    private CameraPoseSetup cameraPoseSetup;

    public PoseInfo(double codeAngle, CameraPoseSetup cameraPoseSetup) {
        this.codeAngle = codeAngle;
        this.cameraPoseSetup = cameraPoseSetup;
    }

    public CameraPoseSetup getCameraPoseSetup() {
        return cameraPoseSetup;
    }

    public double getCodeAngle() {
        return codeAngle;
    }
}
