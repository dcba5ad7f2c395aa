/*
 * Checks LocalProcessing on synthetic gray frames. readQR must return the message, corners, size
 * and decoded parameters of a proprietary code and reject regular URLs and malformed ids.
 * verifyScan must tell sharp, too small, blurry and glared codes apart. The FP crop must have the
 * placeholder's size and place and keep gray levels when turned into a bitmap. verify wraps
 * verifyScan with an 800 x 800 frame and its copy scaled by 2.
 */
package com.melletra.mobile.android_sdk.core.auth;

import static com.melletra.mobile.android_sdk.TestImages.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.melletra.mobile.android_sdk.core.CropResult;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.sgv.Sgv4EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.CropType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalProcessingTest {
    private static final int W = 800, H = 800;
    private final LocalProcessing processing = new LocalProcessing(1400, 90, 90);

    private QRCodeData verify(byte[] frame) {
        // The scaled frame and the factor 2 are passed together, so both must change together.
        return processing.verifyScan(frame, W, H, scale(frame, W, H, 2), 2, false, false);
    }

    @Test
    public void readQrGivesMessageCornersSizeAndDecodedParams() {
        QRCodeData data = processing.readQR(qr(PROPRIETARY, 8, 400, 400), 400, 400, true);

        assertEquals(CodeState.OK, data.getState());
        assertEquals(PROPRIETARY, data.getMessage());
        assertEquals(CodeOrigin.REGULAR, data.getOrigin());
        // 29 modules of 8 px give a 232 px code centred in 400 px, starting at (400 - 232) / 2 =
        // 84 px.
        assertEquals(29, data.getQrSize());
        assertEquals(4, data.getCorners().length);
        // the top-left finder pattern centre: 3.5 modules in from the code's corner at 84 px
        assertEquals(84 + 3.5 * 8, data.getCorners()[1].getX(), 2);
        Sgv4EncodedParams params = (Sgv4EncodedParams) data.getEncodedParams();
        assertEquals(4, params.getVersion());
        assertEquals(30, params.getCellSizeInPixels());
        assertEquals(11, params.getPlaceholderSizeCells());
        assertEquals(104, params.getPhysicalSize());
    }

    @Test
    public void regularQrIsNotProprietary() {
        QRCodeData data = processing.readQR(qr("https://other.example/Q/8CF537310D043OMQ1GF3O1D14EFA929", 8, 400, 400), 400, 400, true);
        assertEquals(CodeState.NOT_PROPRIETARY, data.getState());
        assertEquals("https://other.example/Q/8CF537310D043OMQ1GF3O1D14EFA929", data.getMessage());
    }

    @Test
    public void idsThatDoNotDecodeAreNotProprietary() {
        // version 5 has no field table; 'Z' is outside the 0-9A-V alphabet; the id is too short
        for (String id : new String[]{"8CF537310D05SOMQ1GF3O1D14EFA929", "8CF537310D04ZOMQ1GF3O1D14EFA929", "8CF537310D04OMQ1D14EFA929"}) {
            // The id is the assertion message, so a failure names the case that was accepted.
            QRCodeData data = processing.readQR(qr("https://s1.example/Q/" + id, 8, 400, 400), 400, 400, true);
            assertEquals(id, CodeState.NOT_PROPRIETARY, data.getState());
        }
    }

    @Test
    public void verifyScanTellsOkTooSmallBlurryAndGlare() {
        byte[] sharp = qr(PROPRIETARY, 24, W, H);
        QRCodeData ok = verify(sharp);
        assertEquals(CodeState.OK, ok.getState());
        assertTrue(ok.getBlurScore() > 90);

        // At 12 px per module the code spans 29 * 12 = 348 px, against 696 px for the OK case, and
        // is reported as TOO_SMALL.
        assertEquals(CodeState.TOO_SMALL, verify(qr(PROPRIETARY, 12, W, H)).getState());

        // The same sharp frame with a blur of 6 must be BLURRY and score lower than the sharp one.
        QRCodeData blurry = verify(blur(sharp, W, H, 6));
        assertEquals(CodeState.BLURRY, blurry.getState());
        assertTrue(blurry.getBlurScore() < ok.getBlurScore());

        // A glare spot at the centre of the frame, over the code, gives GLARE.
        assertEquals(CodeState.GLARE, verify(glare(sharp, W, W / 2, H / 2, 90)).getState());
    }

    @Test
    public void fpCropIsThePlaceholderInTheMiddleOfTheCode() {
        QRCodeData data = verify(qr(PROPRIETARY, 24, W, H));
        CropResult crop = processing.getCrop(data, CropType.FP, false);

        // 11 placeholder cells of 24 px, centred in the code
        assertEquals(11 * 24, crop.getCrop().getWidth(), 8);
        assertEquals(11 * 24, crop.getCrop().getHeight(), 8);
        // The crop starts at 400 - 11 * 24 / 2 = 268 px, since the 800 px frame is centred on the
        // code.
        assertEquals(W / 2 - 11 * 24 / 2, crop.getOffsets()[0], 8);
        // paper (a gray above 127) keeps its level in the bitmap made for the upload
        int i = 0;
        while ((crop.getCrop().getData()[i] & 0xFF) != PAPER) i++;
        // The while loop above found the first paper byte of the crop; the bitmap pixel at that
        // index must be opaque, with all three channels equal to PAPER, meaning the gray level was
        // copied unchanged.
        Bitmap bitmap = crop.getCrop().CreateBitmap();
        assertEquals(0xFF000000 | PAPER * 0x010101, bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth()));
    }
}
