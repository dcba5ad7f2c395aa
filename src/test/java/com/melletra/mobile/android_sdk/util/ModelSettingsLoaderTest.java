/*
 * Checks the per-model settings that ModelSettingsLoader and PhoneCompatibilityManager derive from
 * the device model, which each case sets through ShadowBuild before asking. One model matches a
 * tuned entry and gets its values. Another gets different values and is unsupported. The auth
 * check is shown to keep its first answer after the model changes.
 */
package com.melletra.mobile.android_sdk.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.melletra.mobile.android_sdk.def.CameraApiVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ModelSettingsLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The model is set before the loader is built, so each loader made here sees the model passed
     * in.
     */
    private ModelSettingsLoader on(String model) {
        ShadowBuild.setModel(model);
        return new ModelSettingsLoader(context);
    }

    @Test
    public void perModelSettingsAndListsFollowTheRawFiles() {
        // "SM-A5??F" in per_model_settings; the vendor prefix is ignored
        ModelSettingsLoader tuned = on("SAMSUNG-SM-A515F");
        assertEquals(1200f, tuned.getMinCaptureResolution(), 0);
        assertEquals(80, tuned.getQrBlurThresh());
        assertEquals(90, tuned.getMarkerBlurThresh());
        assertEquals(CameraApiVersion.CAMERA_V1, tuned.getEnforcedCameraApi());
        assertTrue(tuned.isSupported());
        assertTrue(tuned.isZoomConsistent());

        ModelSettingsLoader plain = on("SM-J500F");
        assertEquals(1400f, plain.getMinCaptureResolution(), 0);
        assertEquals(90, plain.getQrBlurThresh());
        assertEquals(CameraApiVersion.NONE, plain.getEnforcedCameraApi());
        assertFalse(plain.isSupported());
        assertFalse(plain.isZoomConsistent());

        assertTrue(on("SM-G960F").isSupported());
        // This runs on SM-G960F, the model left in place by on() just above. The same check on
        // SM-A515F, the tuned model without its vendor prefix, then fails.
        assertTrue(PhoneCompatibilityManager.checkPhoneQACompatibility(context));
        ShadowBuild.setModel("SM-A515F");
        assertFalse(PhoneCompatibilityManager.checkPhoneQACompatibility(context));
    }

    @Test
    public void authSupportIsCheckedOnFirstLaunchAndThenRemembered() {
        ShadowBuild.setModel("SM-G960F");
        assertTrue(PhoneCompatibilityManager.isAuthSupported(context));
        // After its first answer for SM-G960F, isAuthSupported stays true on this model.
        // checkPhoneCompatibility, asked afresh, turns false.
        ShadowBuild.setModel("robolectric");
        assertTrue(PhoneCompatibilityManager.isAuthSupported(context));
        assertFalse(PhoneCompatibilityManager.checkPhoneCompatibility(context));
    }
}
