package com.melletra.mobile.android_sdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/** Gray test frames: codes drawn dark on light paper (not saturated), with blur and glare. */
public class TestImages {
    public static final String PROPRIETARY = "https://s1.example/Q/8CF537310D043OMQ1GF3O1D14EFA929";
    public static final int INK = 30, PAPER = 200;

    /**
     * A code of the given format, module size px, centred on a w x h frame. A 1D code is drawn with
     * its bars across the frame's rows, as the landscape sensor of an upright phone sees it.
     */
    public static byte[] code(String text, BarcodeFormat format, int px, int w, int h) {
        try {
            BitMatrix m = new MultiFormatWriter().encode(text, format, 0, 0,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
            boolean qr = format == BarcodeFormat.QR_CODE;
            int cw = qr ? m.getWidth() : 40, ch = qr ? m.getHeight() : m.getWidth();
            int ox = (w - cw * px) / 2, oy = (h - ch * px) / 2;
            byte[] out = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int mx = Math.floorDiv(x - ox, px), my = Math.floorDiv(y - oy, px);
                    boolean ink = mx >= 0 && my >= 0 && mx < cw && my < ch && (qr ? m.get(mx, my) : m.get(my, 0));
                    out[y * w + x] = (byte) (ink ? INK : PAPER);
                }
            }
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] qr(String text, int px, int w, int h) {
        return code(text, BarcodeFormat.QR_CODE, px, w, h);
    }

    /** Box blur of the given radius, applied three times (close to a Gaussian). */
    public static byte[] blur(byte[] in, int w, int h, int r) {
        byte[] a = in.clone();
        for (int pass = 0; pass < 3; pass++) {
            byte[] b = new byte[a.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sum = 0, n = 0;
                    for (int k = -r; k <= r; k++) {
                        int xx = Math.min(w - 1, Math.max(0, x + k));
                        sum += a[y * w + xx] & 0xFF;
                        n++;
                    }
                    b[y * w + x] = (byte) (sum / n);
                }
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sum = 0, n = 0;
                    for (int k = -r; k <= r; k++) {
                        int yy = Math.min(h - 1, Math.max(0, y + k));
                        sum += b[yy * w + x] & 0xFF;
                        n++;
                    }
                    a[y * w + x] = (byte) (sum / n);
                }
            }
        }
        return a;
    }

    /** A saturated (255) square, as a light reflection gives. */
    public static byte[] glare(byte[] in, int w, int cx, int cy, int size) {
        byte[] out = in.clone();
        for (int y = cy - size / 2; y < cy + size / 2; y++) {
            for (int x = cx - size / 2; x < cx + size / 2; x++) {
                out[y * w + x] = (byte) 255;
            }
        }
        return out;
    }

    /** The frame downscaled by s (block average), as the camera managers hand it to detection. */
    public static byte[] scale(byte[] in, int w, int h, int s) {
        byte[] out = new byte[(w / s) * (h / s)];
        for (int y = 0; y < h / s; y++) {
            for (int x = 0; x < w / s; x++) {
                int sum = 0;
                for (int j = 0; j < s; j++) {
                    for (int i = 0; i < s; i++) {
                        sum += in[(y * s + j) * w + x * s + i] & 0xFF;
                    }
                }
                out[y * (w / s) + x] = (byte) (sum / (s * s));
            }
        }
        return out;
    }
}
