/*
 * Checks that the three request maps AuthRequestHelper builds from one scanned code are accepted
 * by a local auth server through the consumer API, with each call returning the result string the
 * test expects. The server starts first and its URL goes into a system property. One QRCodeData,
 * location, device info, app info and header set then feed all three calls. The finally block
 * stops the server and clears the property, so later tests never see this URL.
 */
package com.melletra.mobile.android_sdk.network;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.melletra.mobile.android_api.ApiManager;
import com.melletra.mobile.android_api.api.ConsumerApi;
import com.melletra.mobile.android_sdk.TestImages;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.util.AppInfo;
import com.melletra.mobile.android_sdk.util.DeviceInfo;
import com.melletra.mobile.server_standin.AuthServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestHelperTest {

    @Test
    public void partMapsWithHeadersAreAcceptedByTheServer() throws Exception {
        AuthServerStandIn server = AuthServerStandIn.start(0);
        // This is set before getConsumerApi runs below, and that call is given a different base
        // URL. The assertions therefore pass only if the requests still reach this server.
        System.setProperty(ApiManager.API_URL_PROPERTY, server.getUrl());
        try {
            QRCodeData qrd = new QRCodeData();
            qrd.setMessage(TestImages.PROPRIETARY);
            qrd.setBlurScore(93.5f);
            qrd.setCorners(new FPoint[]{new FPoint(40, 160), new FPoint(40, 40), new FPoint(160, 40), new FPoint(150, 150)});
            qrd.setCropOffsets(new int[]{12, 30});
            qrd.setCropImage(new SimpleImage(200, 200, TestImages.qr(TestImages.PROPRIETARY, 4, 200, 200)));
            Location location = new Location("gps");
            location.setLatitude(47.1234567);
            location.setLongitude(8.5);
            DeviceInfo device = DeviceInfo.getDeviceInfo("0");
            AppInfo app = new AppInfo("1.2.14");
            Map<String, String> headers = HeaderHelper.getHeaderMap("CLIENT_ID_PLACEHOLDER", "install-1", "token-1");
            // The three header values are read back from HeaderHelper's map by name, so every call
            // carries exactly what that helper produces.
            String appId = headers.get("x-melletra-app"), installId = headers.get("x-melletra-install-id"), auth = headers.get("Authorization");
            ConsumerApi api = ApiManager.getConsumerApi("https://s1.example");
            AuthRequestHelper helper = new AuthRequestHelper();

            // Each call runs synchronously through execute(). A missing body would end the test
            // with a NullPointerException rather than a failed assertion.
            assertEquals("genuine", api.authenticate(appId, installId, auth,
                    helper.makeMapForAuth(qrd, location, device, app)).execute().body().getResult());
            // The insufficient-quality map is built without the location, unlike the other two.
            assertEquals("unreadable", api.sendInsufficientQualityCode(appId, installId, auth,
                    helper.makeMapForInsufficientQuality(qrd, device, app)).execute().body().getResult());
            assertEquals("regular", api.sendUnsupportedRequest(appId, installId, auth,
                    helper.makeMapForUnsupportedRequest(qrd, location, device, app)).execute().body().getResult());
        } finally {
            server.stop();
            System.clearProperty(ApiManager.API_URL_PROPERTY);
        }
    }
}
