package com.melletra.mobile.android_sdk.util;

import java.nio.ByteBuffer;

/**
 * Frame copies for the camera managers, in plain Java. The downscaled image keeps the top-left
 * pixel of each scale x scale block, so a point found on it maps back to the full frame by a plain
 * multiplication.
 */
public class JniInterfacer {

    /** Packs a Y plane whose rows are rowStride apart into out, width bytes per row. */
    public void getYArray(ByteBuffer yPlane, int width, int height, int rowStride, byte[] out) {
        ByteBuffer plane = yPlane.duplicate();
        for (int y = 0; y < height; y++) {
            plane.position(y * rowStride);
            plane.get(out, y * width, width);
        }
    }

    /** Copies the Y plane of an NV21 frame into gray and its downscaled copy into scaled. */
    public void scaleAndExtractFromArray(byte[] nv21, int width, int height, int scale, byte[] gray, byte[] scaled) {
        System.arraycopy(nv21, 0, gray, 0, width * height);
        downscale(gray, width, height, scale, scaled);
    }

    /** The same from a strided Y plane. */
    public void scaleAndExtractFromBuffer(ByteBuffer yPlane, int width, int height, int rowStride, int scale, byte[] gray, byte[] scaled) {
        getYArray(yPlane, width, height, rowStride, gray);
        downscale(gray, width, height, scale, scaled);
    }

    private static void downscale(byte[] gray, int width, int height, int scale, byte[] scaled) {
        if (scale < 1) {
            throw new IllegalArgumentException("scale must be at least 1: " + scale);
        }
        int sw = width / scale, sh = height / scale;
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                scaled[y * sw + x] = gray[y * scale * width + x * scale];
            }
        }
    }
}
