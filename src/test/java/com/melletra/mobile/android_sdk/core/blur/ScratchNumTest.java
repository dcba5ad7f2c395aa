package com.melletra.mobile.android_sdk.core.blur;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.ROI;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import android.graphics.Point;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchNumTest {
    static byte[] blur(byte[] img, int w, double sigma) {
        int h = img.length / w; int r = (int) Math.ceil(3 * sigma);
        double[] k = new double[2 * r + 1]; double s = 0;
        for (int i = -r; i <= r; i++) { k[i + r] = Math.exp(-i * i / (2 * sigma * sigma)); s += k[i + r]; }
        double[] a = new double[img.length], b = new double[img.length];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { double acc = 0; for (int i = -r; i <= r; i++) acc += k[i + r] / s * (img[y * w + Math.min(Math.max(x + i, 0), w - 1)] & 0xff); a[y * w + x] = acc; }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { double acc = 0; for (int i = -r; i <= r; i++) acc += k[i + r] / s * a[Math.min(Math.max(y + i, 0), h - 1) * w + x]; b[y * w + x] = acc; }
        byte[] out = new byte[img.length]; for (int i = 0; i < out.length; i++) out[i] = (byte) Math.round(b[i]); return out;
    }

    @Test
    public void qr() throws Exception {
        for (int m : new int[]{3, 4, 6, 10, 22}) {
            Map<EncodeHintType, Object> hints = new HashMap<>(); hints.put(EncodeHintType.MARGIN, 4);
            BitMatrix bm = new QRCodeWriter().encode("HTTPS://EXAMPLE.COM/Q/ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", BarcodeFormat.QR_CODE, 1, 1, hints);
            int q = bm.getWidth() - 8; int w = bm.getWidth() * m;
            byte[] img = new byte[w * w];
            for (int y = 0; y < w; y++) for (int x = 0; x < w; x++) img[y * w + x] = (byte) (bm.get(x / m, y / m) ? 30 : 200);
            FPoint[] c = {new FPoint(7.5f * m, (q + 0.5f) * m), new FPoint(7.5f * m, 7.5f * m), new FPoint((q + 0.5f) * m, 7.5f * m), new FPoint((q - 2.5f) * m, (q - 2.5f) * m)};
            System.out.println("m=" + m + " q=" + q + " sharp=" + BlurDetector.testBlur(img, w, c, m, 90).getScore()
                + " s0.25m=" + BlurDetector.testBlur(blur(img, w, m * 0.25), w, c, m, 90).getScore()
                + " s0.5m=" + BlurDetector.testBlur(blur(img, w, m * 0.5), w, c, m, 90).getScore()
                + " s1px=" + BlurDetector.testBlur(blur(img, w, 1), w, c, m, 90).getScore());
        }
    }

    @Test
    public void detect() {
        int w = 400, h = 300, cell = 10; byte[] img = new byte[w * h]; Arrays.fill(img, (byte) 210);
        com.melletra.mobile.android_sdk.core.sgv.Sgv8EncodedParams p = new com.melletra.mobile.android_sdk.core.sgv.Sgv8EncodedParams(8, 4, 12, 50, 1, 4, 1, 0);
        int D = 10; Random rnd = new Random(2);
        for (int i = 0; i < 6000; i++) img[rnd.nextInt(w * h)] = (byte) (120 + rnd.nextInt(80));
        List<int[]> centres = new ArrayList<>();
        for (int i = 0; i < 12; i++) { double a = i * Math.PI / 6; centres.add(new int[]{200 + (int) Math.round(45 * Math.cos(a)), 150 + (int) Math.round(45 * Math.sin(a))}); }
        for (int[] c : centres) for (int y = -D; y <= D; y++) for (int x = -D; x <= D; x++) if (x * x + y * y <= D * D / 4.0) img[(c[1] + y) * w + c[0] + x] = 40;
        SecureGraphicProcessor.MarkersResult r = SecureGraphicProcessor.detectMarkers(img, w, new ROI(140, 90, 120, 120), cell, p);
        System.out.println("result " + (r == null ? null : r.getCandidates().size()));
        if (r != null) for (SecureGraphicProcessor.Candidate c : r.getCandidates()) System.out.println(" cand " + c.getPoint() + " v=" + c.getValue());
        if (r != null) System.out.println("crop " + r.getCrop().getWidth() + "x" + r.getCrop().getHeight() + " blur=" + BlurDetector2D.testBlur(r.getCrop().getData(), r.getCrop().getWidth(), r.getCandidates(), D, 90).getScore());
    }

    @Test
    public void markers() {
        int w = 200, D = 8; byte[] img = new byte[w * w]; Arrays.fill(img, (byte) 200);
        Random rnd = new Random(1);
        List<int[]> centres = new ArrayList<>();
        for (int i = 0; i < 12; i++) centres.add(new int[]{30 + (i % 4) * 45 + rnd.nextInt(5), 40 + (i / 4) * 55 + rnd.nextInt(5)});
        for (int[] c : centres) for (int y = -D; y <= D; y++) for (int x = -D; x <= D; x++) if ((x + 0.5) * (x + 0.5) + (y + 0.5) * (y + 0.5) <= D * D / 4.0) img[(c[1] + y) * w + c[0] + x] = 40;
        for (int i = 0; i < 3000; i++) img[rnd.nextInt(w * w)] = (byte) (100 + rnd.nextInt(100));
        double sigma = D / 2.0 / Math.sqrt(2);
        for (byte[] im : new byte[][]{img, blur(img, w, D / 4.0)}) {
            long t = System.currentTimeMillis();
            int[] mag = FRBD.process(new SimpleImage(w, w, im), (float) sigma, false, true);
            int max = 0; for (int v : mag) max = Math.max(max, v);
            ArrayList<SecureGraphicProcessor.Candidate> cands = new ArrayList<>();
            for (int[] c : centres) cands.add(new SecureGraphicProcessor.Candidate(new Point(c[0], c[1]), 1));
            System.out.println("max=" + max + " t=" + (System.currentTimeMillis() - t) + " blur2d=" + BlurDetector2D.testBlur(im, w, cands, D, 90).getScore());
        }
    }
}
