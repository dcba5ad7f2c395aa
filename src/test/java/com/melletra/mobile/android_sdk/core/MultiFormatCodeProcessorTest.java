/*
 * Checks that a processor built for CODE_128 and QR_CODE reads both kinds from plain gray frames.
 * A 1D barcode comes back NOT_PROPRIETARY in the CODE_128 format; the proprietary QR code comes
 * back OK with version-4 encoded parameters. Runs as plain JUnit, without Robolectric.
 */
package com.melletra.mobile.android_sdk.core;

import static com.melletra.mobile.android_sdk.TestImages.*;
import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CodeState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class MultiFormatCodeProcessorTest {
    @Test
    public void readsA1DBarcodeAndAQrCode() {
        MultiFormatCodeProcessor processor = new MultiFormatCodeProcessor(
                new ArrayList<>(Arrays.asList(BarcodeFormatST.CODE_128, BarcodeFormatST.QR_CODE)), true);

        BarcodeData bar = processor.getData(code("ST-4711", BarcodeFormat.CODE_128, 3, 640, 480), 640, 480);
        assertEquals("ST-4711", bar.getMessage());
        assertEquals(BarcodeFormatST.CODE_128, bar.getBarcodeFormat());
        assertEquals(CodeState.NOT_PROPRIETARY, bar.getState());

        BarcodeData qr = processor.getData(qr(PROPRIETARY, 8, 640, 480), 640, 480);
        assertEquals(BarcodeFormatST.QR_CODE, qr.getBarcodeFormat());
        assertEquals(CodeState.OK, qr.getState());
        // The encoded parameters exist only because the QR message is proprietary; a barcode
        // result has no such check here.
        assertEquals(4, qr.getEncodedParams().getVersion());
    }
}
