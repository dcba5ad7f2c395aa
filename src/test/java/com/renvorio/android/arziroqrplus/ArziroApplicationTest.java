/*
 * Checks that running the application's onCreate a second time leaves the stored install id
 * unchanged.
 */
package com.renvorio.android.arziroqrplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArziroApplicationTest {

    /** The install id the server calls carry is made once and kept by later starts. */
    @Test
    public void startMakesTheInstallIdOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // This id is read before the extra onCreate below, and the second read must match it.
        String id = SharedPreferencesHelper.getUuid(context);
        assertNotNull(id);
        ((ArziroApplication) context).onCreate();
        assertEquals(id, SharedPreferencesHelper.getUuid(context));
    }
}
