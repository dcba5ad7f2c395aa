/*
 * Checks STAppVerCheckUtil.compareVers against version info served by a local auth server. The
 * test points ApiManager's URL property at the server and fetches the Android "ste" entry's
 * minimum and latest. It splits them into parts and compares sample versions and
 * CURRENT_APP_VER_ARR against them, covering the force, warning and no-need outcomes.
 */
package com.renvorio.android.arziroqrplus.util;

import static com.renvorio.android.arziroqrplus.util.STAppVerCheckUtil.CURRENT_APP_VER_ARR;
import static com.renvorio.android.arziroqrplus.util.STAppVerCheckUtil.EVerCompareResultType.EQUAL;
import static com.renvorio.android.arziroqrplus.util.STAppVerCheckUtil.EVerCompareResultType.HIGHER;
import static com.renvorio.android.arziroqrplus.util.STAppVerCheckUtil.EVerCompareResultType.LOWER;
import static com.renvorio.android.arziroqrplus.util.STAppVerCheckUtil.compareVers;
import static org.junit.Assert.assertEquals;

import com.melletra.mobile.android_api.ApiManager;
import com.melletra.mobile.android_api.EnterpriseApiManager;
import com.melletra.mobile.android_api.model.QA.VersionInfo;
import com.melletra.mobile.server_standin.AuthServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STAppVerCheckUtilTest {

    @Test
    public void fetchedVersionInfoGivesForceWarningOrNoNeed() throws Exception {
        AuthServerStandIn server = AuthServerStandIn.start(0);
        // Set before the request is made, so the enterprise API client talks to this server's URL.
        System.setProperty(ApiManager.API_URL_PROPERTY, server.getUrl());
        try {
            // the URL HttpHelper.getAppVersionInfo asks for
            VersionInfo.AppVersion ste = EnterpriseApiManager.getEnterpriseApi()
                    .checkAppVersionInfo("https://downloads.example/mobile/versions.json").execute().body().getAndroid().get("ste");
            // split takes a regular expression, so the dot is escaped; a bare "." would match
            // every character and leave no parts.
            String[] minimum = ste.getMinimum().split("\\."), latest = ste.getLatest().split("\\.");
            // FORCE: below the minimum 1.2.9
            assertEquals(LOWER, compareVers("1.2.8".split("\\."), minimum));
            // WARNING: the app's 1.2.14 passes the minimum (as numbers, not text) but is below the latest
            assertEquals(HIGHER, compareVers(CURRENT_APP_VER_ARR, minimum));
            assertEquals(LOWER, compareVers(CURRENT_APP_VER_ARR, latest));
            // NO_NEED: the latest itself
            assertEquals(EQUAL, compareVers("1.3.0".split("\\."), latest));
        } finally {
            // Runs even when an assertion fails, so the server always stops and the property
            // cannot leak into later tests.
            server.stop();
            System.clearProperty(ApiManager.API_URL_PROPERTY);
        }
    }
}
