package com.melletra.mobile.android_sdk.core.glare;

import com.melletra.mobile.android_sdk.core.ROI;
import com.melletra.mobile.android_sdk.core.SimpleImage;

/**
 * Glare as the share of saturated pixels, grey level 250 or more, in a region.
 */
public class GlareDetector {
    private static final int SATURATION_LEVEL = 250;

    /**
     * Proportion, 0 to 1, of saturated pixels in roi; an empty roi gives 0.
     */
    public float detectGlare(byte[] gray, int imageWidth, ROI roi) {
        int count = 0;
        for (int y = roi.getY(); y < roi.getY() + roi.getHeight(); y++) {
            for (int x = roi.getX(); x < roi.getX() + roi.getWidth(); x++) {
                if ((gray[y * imageWidth + x] & 0xff) >= SATURATION_LEVEL) {
                    count++;
                }
            }
        }
        int area = roi.getWidth() * roi.getHeight();
        return area > 0 ? (float) count / area : 0;
    }

    public float detectGlareInRoi(SimpleImage img, ROI roi) {
        return detectGlare(img.getData(), img.getWidth(), roi);
    }
}
