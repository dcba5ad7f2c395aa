/*
 * Runs ConsumerApi's calls against a local auth server that is started once for the class and
 * stopped after all tests. The server's URL is put into a system property before the API is built.
 * A QR code image is written once to a temporary JPEG, and every upload reuses it. verify() fills
 * authenticate's long argument list with fixed values, so each test only varies the uploaded file.
 */
package com.melletra.mobile.android_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melletra.mobile.android_api.api.ConsumerApi;
import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_api.model.common.PreCheckResult;
import com.melletra.mobile.android_sdk.TestImages;
import com.melletra.mobile.server_standin.AuthServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;

/** ConsumerApi's String overloads called with the arguments the app's HttpHelper passes. */
public class ConsumerApiTest {
    private static final String ID = "8CF537310D043OMQ1GF3O1D14EFA929";
    private static final String APP = "CLIENT_ID_PLACEHOLDER", INSTALL = "install-1";
    /**
     * Six center values and two offsets, sent as string arrays by the authenticate and
     * insufficient-quality calls.
     */
    private static final String[] CENTERS = {"40.5", "40.5", "160.5", "40.5", "40.5", "160.5"}, OFFSETS = {"12", "30"};

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static AuthServerStandIn server;
    private static ConsumerApi api;
    private static File crop;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AuthServerStandIn.start(0);
        System.setProperty(ApiManager.API_URL_PROPERTY, server.getUrl());
        // HttpHelper's base URL: "https://" + the code's host
        api = ApiManager.getConsumerApi("https://s1.example");
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
        // The QR has 4-pixel modules and is centred in the 200x200 frame. The raster takes one
        // byte per pixel because the image is TYPE_BYTE_GRAY.
        image.getRaster().setDataElements(0, 0, 200, 200, TestImages.qr(TestImages.PROPRIETARY, 4, 200, 200));
        crop = folder.newFile("crop.jpg");
        ImageIO.write(image, "jpg", crop);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps it from reaching other test classes run in the same JVM.
        System.clearProperty(ApiManager.API_URL_PROPERTY);
    }

    private static RequestBody file(File file) {
        // Every upload is labelled multipart/form-data, whatever the file holds.
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    private static Call<AuthResult> verify(File image) {
        return api.authenticate(APP, INSTALL, null, ID, null, "93.5", "1700000000000", "1.2.14", CENTERS, OFFSETS,
                "47.1234568", "8.5000000", "1", "Pixel 7", "6.1.0", "0", "android", "15", file(image));
    }

    @Test
    public void preCheckGivesTheCodesSettingsAndUnknownCodesAre404() throws Exception {
        PreCheckResult preCheck = api.getPreCheck(APP, INSTALL, ID, "Pixel 7").execute().body();
        assertEquals(true, preCheck.isExists());
        assertEquals(5, preCheck.getBlurThresholdAdjustment());
        assertEquals(1, preCheck.getActivationStatus());
        // An ID that differs only in its last three characters is unknown to the server and gets
        // 404.
        assertEquals(404, api.getPreCheck(APP, INSTALL, "8CF537310D043OMQ1GF3O1D14EFA999", "Pixel 7").execute().code());
    }

    @Test
    public void verifyGivesTheRegisteredResult() throws Exception {
        AuthResult result = verify(crop).execute().body();
        assertEquals("genuine", result.getResult());
        assertEquals("Sample Sealant", result.getProduct().getName());
        assertEquals("E20000172211014418900001", result.getScmData().get("rfid"));
    }

    @Test
    public void verifyWithoutAnImageIs400() throws Exception {
        File notAnImage = folder.newFile("crop.txt");
        // TemporaryFolder.newFile creates an empty file, which is no image, so the server answers
        // 400.
        assertEquals(400, verify(notAnImage).execute().code());
    }

    @Test
    public void insufficientQualityGivesAnUnreadableResult() throws Exception {
        // This call takes the same arguments as authenticate, plus one extra value before the
        // 41.0.
        AuthResult result = api.sendInsufficientQualityCode(APP, INSTALL, null, ID, null, "1", "41.0", "1700000000000",
                "1.2.14", CENTERS, OFFSETS, "47.1234568", "8.5000000", "1", "Pixel 7", "6.1.0", "0", "android", "15",
                file(crop)).execute().body();
        assertEquals("unreadable", result.getResult());
        assertEquals("SN-000101", result.getSerialNumber());
    }

    @Test
    public void unsupportedPhoneGetsTheCodesData() throws Exception {
        // An unsupported phone sends no image and no center or offset arrays, and its location
        // values are zeros.
        AuthResult result = api.sendUnsupportedRequest(APP, INSTALL, null, ID, "1700000000000", "1.2.14",
                "0.0000000", "0.0000000", "0", "Pixel 7", "6.1.0", "0", "android", "15").execute().body();
        assertEquals("regular", result.getResult());
        assertEquals("Sample Brand", result.getBrand().getName());
    }

    @Test
    public void syncQrImageIsAcceptedForAScannedUuid() throws Exception {
        // Here only the app, the install, a scanned UUID and the image are sent.
        Response<?> response = api.syncQr(APP, INSTALL, "3f2a7c1e-5b7d-4e1a-9c39-0d4e8b6f1a01", file(crop)).execute();
        assertEquals(200, response.code());
        // Only a non-null body is checked, since Response<?> fixes no body type.
        assertNotNull(response.body());
    }
}
