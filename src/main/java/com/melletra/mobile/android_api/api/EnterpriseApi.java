/*
 * Retrofit service whose one GET takes the full request URL as its argument.
 */
package com.melletra.mobile.android_api.api;

import com.melletra.mobile.android_api.model.QA.VersionInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface EnterpriseApi {

    @GET
    Call<VersionInfo> checkAppVersionInfo(@Url String url);
}
