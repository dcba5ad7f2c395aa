package com.melletra.mobile.android_sdk.camera;

import static com.melletra.mobile.android_sdk.CameraRig.*;
import static com.melletra.mobile.android_sdk.TestImages.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.android_sdk.core.BarcodeData;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraRig.LiveSurfaceView.class)
public class ReadOnlyCameraManagerTest {
    private ProcessingStatus status;
    private BarcodeData data;

    private Camera start(Activity phone, BarcodeFormatST format) throws Exception {
        ReadOnlyCameraManager manager = new ReadOnlyCameraManager.Builder(phone, (s, d) -> { status = s; data = d; })
                .formatList(new ArrayList<>(Collections.singletonList(format))).build();
        manager.startCamera();
        return ((CameraInstance) ReflectionHelpers.getField(manager, "cameraV1")).getCamera();
    }

    @Test
    public void reportsAQrCodeAndA1DBarcodeInTheGivenFormats() throws Exception {
        Activity phone = phone("robolectric");
        feed(start(phone, BarcodeFormatST.QR_CODE), nv21(qr(PROPRIETARY, 8, W, H)));
        assertEquals(ProcessingStatus.COMPLETED, status);
        assertEquals(PROPRIETARY, data.getMessage());
        assertEquals(BarcodeFormatST.QR_CODE, data.getBarcodeFormat());

        feed(start(phone, BarcodeFormatST.CODE_128), nv21(code("ST-4711", BarcodeFormat.CODE_128, 4, W, H)));
        assertEquals(ProcessingStatus.COMPLETED, status);
        assertEquals("ST-4711", data.getMessage());
        assertEquals(BarcodeFormatST.CODE_128, data.getBarcodeFormat());
    }
}
