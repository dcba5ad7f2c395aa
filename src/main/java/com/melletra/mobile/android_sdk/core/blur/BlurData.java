package com.melletra.mobile.android_sdk.core.blur;

/**
 * A blur score, higher meaning sharper, and whether it fell below the threshold it was tested
 * against.
 */
public class BlurData {
    private final float score;
    private final boolean blurry;

    public BlurData(float score, int threshold) {
        this.score = score;
        this.blurry = score < threshold;
    }

    public float getScore() {
        return score;
    }

    public boolean isBlurry() {
        return blurry;
    }
}
