package com.melletra.mobile.android_sdk.core.blur;

import com.melletra.mobile.android_sdk.core.SimpleImage;

/**
 * Round blob filter: the scale-normalised Laplacian of Gaussian, σ²·∇²G, computed with separable
 * kernels. A disc of radius σ√2 gives the strongest response at its centre, about 0.74 of its
 * contrast. Only the chosen polarity is kept (negatives become 0); the output is w·h row-major.
 */
public class FRBD {

    /**
     * Dark blobs, kernel radius kernelSize; normalise scales the maximum to 255.
     */
    public static int[] process(SimpleImage img, int kernelSize, float sigma, boolean normalise) {
        return filter(img, Math.max(kernelSize, 1), sigma, normalise, true);
    }

    /**
     * Kernel radius 3σ; normalise scales the maximum to 255, otherwise the values are in grey
     * levels. darkBlobs picks dark blobs on a light ground, false bright ones.
     */
    public static int[] process(SimpleImage img, float sigma, boolean normalise, boolean darkBlobs) {
        return filter(img, Math.max((int) Math.ceil(3 * sigma), 1), sigma, normalise, darkBlobs);
    }

    private static int[] filter(SimpleImage img, int radius, float sigma, boolean normalise, boolean darkBlobs) {
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] data = img.getData();
        double[] g = new double[2 * radius + 1];
        double[] g2 = new double[2 * radius + 1];
        double s2 = sigma * sigma;
        double sum = 0;
        for (int i = -radius; i <= radius; i++) {
            g[i + radius] = Math.exp(-i * i / (2 * s2));
            sum += g[i + radius];
        }
        double mean = 0;
        for (int i = -radius; i <= radius; i++) {
            g[i + radius] /= sum;
            // σ² times the second derivative of the Gaussian
            g2[i + radius] = (i * i / s2 - 1) * g[i + radius];
            mean += g2[i + radius];
        }
        // zero-sum second-derivative kernel, so flat areas give 0
        for (int i = 0; i < g2.length; i++) {
            g2[i] -= mean / g2.length;
        }
        double[] src = new double[w * h];
        for (int i = 0; i < src.length; i++) {
            src[i] = data[i] & 0xff;
        }
        double[] rowG = convolve(src, w, h, g, true);
        double[] rowG2 = convolve(src, w, h, g2, true);
        double[] dyy = convolve(rowG, w, h, g2, false);
        double[] dxx = convolve(rowG2, w, h, g, false);
        int[] out = new int[w * h];
        double max = 0;
        for (int i = 0; i < out.length; i++) {
            double v = (dxx[i] + dyy[i]) * (darkBlobs ? 1 : -1);
            dxx[i] = v > 0 ? v : 0;
            max = Math.max(max, dxx[i]);
        }
        double scale = normalise && max > 0 ? 255 / max : 1;
        for (int i = 0; i < out.length; i++) {
            out[i] = (int) Math.round(dxx[i] * scale);
        }
        return out;
    }

    /**
     * 1-D convolution along rows or columns, with the border pixel repeated outside the image.
     */
    private static double[] convolve(double[] src, int w, int h, double[] kernel, boolean alongRows) {
        int r = kernel.length / 2;
        double[] dst = new double[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double acc = 0;
                for (int k = -r; k <= r; k++) {
                    int xx = alongRows ? Math.min(Math.max(x + k, 0), w - 1) : x;
                    int yy = alongRows ? y : Math.min(Math.max(y + k, 0), h - 1);
                    acc += kernel[k + r] * src[yy * w + xx];
                }
                dst[y * w + x] = acc;
            }
        }
        return dst;
    }
}
