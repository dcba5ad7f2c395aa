/*
 * Builds HTTP header maps carrying the app id and install id, plus an Authorization header with a
 * JWT prefix when a token is present; every overload validates both ids first and throws on null.
 */
package com.melletra.mobile.android_sdk.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides utility methods to generate request header maps.<br>
 */
public class HeaderHelper {

    public interface HeaderInterface {
        String getAppId();

        String getInstallId();

        String getToken();
    }

    private static void validateIds(String appId, String installId) {
        if (appId == null)
            throw new RuntimeException("Argument 'appId' can't be 'null'");
        if (installId == null)
            throw new RuntimeException("Argument 'installId' can't be 'null'");
    }

    public static Map<String, String> getHeaderMap(HeaderInterface hi) {
        // The getters are called again after validation, and getToken twice, so an implementation
        // should return the same values on each call.
        validateIds(hi.getAppId(), hi.getInstallId());
        Map<String, String> hm = new HashMap<>();
        hm.put("x-melletra-app", hi.getAppId());
        hm.put("x-melletra-install-id", hi.getInstallId());
        if (hi.getToken() != null) {
            hm.put("Authorization", "JWT " + hi.getToken());
        }
        return hm;
    }

    public static Map<String, String> getHeaderMap(String appId, String installId, String token) {
        validateIds(appId, installId);
        Map<String, String> hm = new HashMap<>();
        hm.put("x-melletra-app", appId);
        hm.put("x-melletra-install-id", installId);
        // A null token omits Authorization entirely, while an empty token still yields the header
        // value "JWT ".
        if (token != null) {
            hm.put("Authorization", "JWT " + token);
        }
        return hm;
    }

    public static Map<String, String> getHeaderMap(String appId, String installId) {
        return getHeaderMap(appId, installId, null);
    }
}
