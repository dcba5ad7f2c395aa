package com.melletra.mobile.android_sdk.core.blur;

import com.melletra.mobile.android_sdk.core.FPoint;

import java.util.Arrays;

/**
 * QR blur from the edge sharpness of the three finder patterns. The score is 50 times the module
 * size over the edge width (contrast over the steepest gradients): edges 0.55 of a module wide
 * (a Gaussian blur of about 0.22 module) score 90, a pixel-sharp code with 4 px modules 200.
 */
public class BlurDetector {

    public static BlurData testBlur(byte[] gray, int imageWidth, FPoint[] corners, int modulePx, int threshold) {
        int size = Math.max(modulePx, 1);
        float sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += edgeSharpness(gray, imageWidth, (int) corners[i].getX(), (int) corners[i].getY(), 4 * size);
        }
        return new BlurData(50 * size * sum / 3, threshold);
    }

    /**
     * Mean of the steepest 2% of horizontal and vertical pixel differences in the square of the
     * given half side around (cx, cy), clamped to the image, over the 2nd to 98th percentile
     * contrast of the square: 1 for a pixel-sharp step, about 1/(2.5σ) for a Gaussian blur of σ px.
     */
    static float edgeSharpness(byte[] gray, int width, int cx, int cy, int half) {
        int height = gray.length / width;
        int x0 = Math.max(cx - half, 0), x1 = Math.min(cx + half, width - 2);
        int y0 = Math.max(cy - half, 0), y1 = Math.min(cy + half, height - 2);
        if (x1 <= x0 || y1 <= y0) {
            return 0;
        }
        int[] grads = new int[2 * (x1 - x0 + 1) * (y1 - y0 + 1)];
        int[] levels = new int[grads.length / 2];
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int p = gray[y * width + x] & 0xff;
                levels[n / 2] = p;
                grads[n++] = Math.abs((gray[y * width + x + 1] & 0xff) - p);
                grads[n++] = Math.abs((gray[(y + 1) * width + x] & 0xff) - p);
            }
        }
        Arrays.sort(grads);
        Arrays.sort(levels);
        int top = Math.max(grads.length / 50, 1);
        float gradSum = 0;
        for (int i = grads.length - top; i < grads.length; i++) {
            gradSum += grads[i];
        }
        int contrast = levels[levels.length * 98 / 100] - levels[levels.length * 2 / 100];
        return contrast > 0 ? Math.min(gradSum / top / contrast, 1f) : 0;
    }
}
