package com.melletra.mobile.android_api;

import com.melletra.mobile.android_api.api.EnterpriseApi;

/**
 * Creates the enterprise Retrofit service. Its calls take absolute URLs, so the base URL is only
 * the default host; ApiManager's client redirects them like every other request.
 */
public class EnterpriseApiManager {

    private static EnterpriseApi enterpriseApi;

    public static synchronized EnterpriseApi getEnterpriseApi() {
        if (enterpriseApi == null) {
            enterpriseApi = ApiManager.retrofit("https://downloads.example/").create(EnterpriseApi.class);
        }
        return enterpriseApi;
    }
}
