package com.melletra.mobile.android_sdk.core.auth;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melletra.mobile.android_sdk.core.CropResult;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.core.sgv.Sgv8EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CropType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalProcessingCropTest {
    private static final int M = 6, LEFT = 40, TOP = 30;
    private QRCodeData code;
    private int q;

    /** A 6 px-module code whose top-left corner is at (40, 30) of a 400×400 frame. */
    @Before
    public void renderCode() throws Exception {
        BitMatrix bits = new QRCodeWriter().encode("HTTPS://EXAMPLE.COM/Q/ABC123", BarcodeFormat.QR_CODE, 1, 1,
                Collections.singletonMap(EncodeHintType.MARGIN, 0));
        q = bits.getWidth();
        byte[] frame = new byte[400 * 400];
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                int mx = Math.floorDiv(x - LEFT, M), my = Math.floorDiv(y - TOP, M);
                boolean dark = mx >= 0 && my >= 0 && mx < q && my < q && bits.get(mx, my);
                frame[y * 400 + x] = (byte) (dark ? 30 : 200);
            }
        }
        code = new QRCodeData();
        code.setQrSize(q);
        code.setOrigin(CodeOrigin.REGULAR);
        code.setEncodedParams(new Sgv8EncodedParams(8, 4, 9, 100, 1, 4, 1, 0));
        code.setBaseImage(new SimpleImage(400, 400, frame));
        code.setCorners(new FPoint[]{at(3.5f, q - 3.5f), at(3.5f, 3.5f), at(q - 3.5f, 3.5f), at(q - 6.5f, q - 6.5f)});
    }

    private static FPoint at(float moduleX, float moduleY) {
        return new FPoint(LEFT + moduleX * M, TOP + moduleY * M);
    }

    @Test
    public void qrCropFramesTheWholeCodeWithATwoIn33Margin() {
        CropResult crop = new LocalProcessing(0, 90, 90).getCrop(code, CropType.QR, true);
        int codePx = q * M;
        assertEquals(codePx * 37 / 33.0, crop.getCrop().getWidth(), 2);
        assertEquals(3.5 * M + codePx * 2 / 33.0, crop.getNewPatternCenters()[1].getX(), 2);
    }

    @Test
    public void fpCropIsTheCentrePlaceholderSquare() {
        CropResult crop = new LocalProcessing(0, 90, 90).getCrop(code, CropType.FP, true);
        int first = (q - 9) / 2;
        assertEquals(LEFT + first * M, crop.getOffsets()[0], 1);
        assertEquals(TOP + first * M, crop.getOffsets()[1], 1);
        assertEquals(9 * M, crop.getCrop().getWidth(), 1);
    }
}
