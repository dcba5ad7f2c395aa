package com.melletra.mobile.android_sdk.core.auth;

import static com.melletra.mobile.android_sdk.TestImages.PROPRIETARY;
import static com.melletra.mobile.android_sdk.TestImages.qr;
import static com.melletra.mobile.android_sdk.TestImages.scale;
import static org.junit.Assert.assertEquals;

import com.melletra.mobile.android_sdk.core.CropResult;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.CropType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalProcessingCropTest {

    /** The QR crop is the whole code (29 modules of 24 px, from 52 px) widened by 2/33 a side. */
    @Test
    public void qrCropFramesTheWholeCodeWithAMargin() {
        LocalProcessing processing = new LocalProcessing(1400, 90, 90);
        byte[] frame = qr(PROPRIETARY, 24, 800, 800);
        QRCodeData data = processing.verifyScan(frame, 800, 800, scale(frame, 800, 800, 2), 2, false, false);
        assertEquals(CodeState.OK, data.getState());

        CropResult crop = processing.getCrop(data, CropType.QR, false);
        int codePx = 29 * 24;
        assertEquals(codePx * 37 / 33.0, crop.getCrop().getWidth(), 3);
        // the top-left finder centre, 3.5 modules into the code, lies past the margin
        assertEquals(3.5 * 24 + codePx * 2 / 33.0, crop.getNewPatternCenters()[1].getX(), 3);
    }
}
