package com.melletra.mobile.android_sdk.core.metrics;

import static org.junit.Assert.assertEquals;

import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.def.CameraPoseSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPoseEstimatorTest {
    private static final int QR_SIZE = 25;

    /**
     * Pattern centres (bottom-left, top-left, top-right, alignment) of a 25-module code with 8 mm
     * modules, tilted by tiltDeg about an in-plane axis at axisDeg, 300 mm in front of a 1280×720
     * camera with f = 1000 px.
     */
    private static FPoint[] view(double tiltDeg, double axisDeg) {
        double[][] modules = {{3.5, QR_SIZE - 3.5}, {3.5, 3.5}, {QR_SIZE - 3.5, 3.5}, {QR_SIZE - 6.5, QR_SIZE - 6.5}};
        double t = Math.toRadians(tiltDeg), a = Math.toRadians(axisDeg);
        double ax = Math.cos(a), ay = Math.sin(a), c = Math.cos(t), s = Math.sin(t);
        FPoint[] points = new FPoint[4];
        for (int i = 0; i < 4; i++) {
            double x = (modules[i][0] - QR_SIZE / 2.0) * 8, y = (modules[i][1] - QR_SIZE / 2.0) * 8;
            // Rodrigues rotation of (x, y, 0) about the unit axis (ax, ay, 0)
            double dot = ax * x + ay * y;
            double rx = x * c + ax * dot * (1 - c), ry = y * c + ay * dot * (1 - c);
            double rz = (ax * y - ay * x) * s + 300;
            points[i] = new FPoint((float) (1000 * rx / rz + 640), (float) (1000 * ry / rz + 360));
        }
        return points;
    }

    @Test
    public void uncalibratedCameraLearnsItsIntrinsicsAndGivesTheTilt() {
        CameraPoseEstimator estimator = new CameraPoseEstimator();
        double[][] views = {{10, 0}, {25, 60}, {40, 120}, {30, 30}};
        PoseInfo pose = estimator.computeAngle("CODE", view(0, 0), QR_SIZE, 2, 1280, 720);
        for (double[] v : views) {
            pose = estimator.computeAngle("CODE", view(v[0], v[1]), QR_SIZE, 2, 1280, 720);
        }
        assertEquals(CameraPoseSetup.REFINED_CALIBRATION, pose.getCameraPoseSetup());
        assertEquals(30, pose.getCodeAngle(), 0.5);
    }

    @Test
    public void basicCalibrationAlreadyUsesTheEstimatedIntrinsics() {
        CameraPoseEstimator estimator = new CameraPoseEstimator();
        estimator.computeAngle("CODE", view(0, 0), QR_SIZE, 2, 1280, 720);
        estimator.computeAngle("CODE", view(10, 0), QR_SIZE, 2, 1280, 720);
        estimator.computeAngle("CODE", view(25, 60), QR_SIZE, 2, 1280, 720);
        // the third distinct angle: intrinsics are estimated from the three frames
        PoseInfo pose = estimator.computeAngle("CODE", view(40, 120), QR_SIZE, 2, 1280, 720);
        assertEquals(CameraPoseSetup.BASIC_CALIBRATION, pose.getCameraPoseSetup());
        assertEquals(40, pose.getCodeAngle(), 0.5);
    }
}
