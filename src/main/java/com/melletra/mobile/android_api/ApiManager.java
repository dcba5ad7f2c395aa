package com.melletra.mobile.android_api;

import android.os.Handler;
import android.os.Looper;

import com.melletra.mobile.android_api.api.ConsumerApi;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Creates the Retrofit services, one ConsumerApi per base URL.
 */
public class ApiManager {

    /**
     * System property: a server such as http://127.0.0.1:8080 that receives every API request in
     * place of the request's own scheme, host and port. Read per request; unset, nothing changes.
     */
    public static final String API_URL_PROPERTY = "arziroqrplus.api.url";

    private static final Map<String, ConsumerApi> consumerApis = new HashMap<>();

    private static final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
        Request request = chain.request();
        HttpUrl to = HttpUrl.parse(System.getProperty(API_URL_PROPERTY, ""));
        if (to == null) {
            return chain.proceed(request);
        }
        HttpUrl url = request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }).build();

    public static synchronized ConsumerApi getConsumerApi(String baseUrl) {
        ConsumerApi api = consumerApis.get(baseUrl);
        if (api == null) {
            api = retrofit(baseUrl).create(ConsumerApi.class);
            consumerApis.put(baseUrl, api);
        }
        return api;
    }

    /**
     * Scalars come first, so String parts and fields go out as plain text rather than as Gson's
     * quoted JSON strings. Callbacks run on the main thread, as Retrofit does on a device (on a
     * desktop JVM it would call back on OkHttp's threads).
     */
    public static Retrofit retrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
