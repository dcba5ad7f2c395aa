/*
 * Adapts Retrofit's two outcomes into onMySuccess and a single onMyErrorResponse(code, title,
 * errors) path. Transport failures become NET_EXCEPTION_CODE with a "Network: " message. Non-2xx
 * responses pass their status code and the error body decoded as UTF-8, and every status except
 * 404 is also logged to Sentry.
 */
package com.renvorio.android.arziroqrplus.network;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renvorio.android.arziroqrplus.util.SentryUtils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class MyCallback<T> implements Callback<T> {
    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        Log.e("net-error", "from processSystemLevelError()");
        t.printStackTrace();
        String msg = "Network: ";
        // A throwable with no message leaves the text as the bare prefix "Network: ".
        if(!TextUtils.isEmpty(t.getLocalizedMessage()))
            msg+=t.getLocalizedMessage();
        onMyErrorResponse(HttpHelper.NET_EXCEPTION_CODE,"Error",msg);
    }



    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        Log.i("----------->myCallBack","response.code()::"+response.code());
        // isSuccessful covers statuses 200 to 299, so any other status takes the error path.
        if(response.isSuccessful())
            onMySuccess(call,response);
        else {
            String errors="Error";
            try {
                // If reading the body throws IOException, the text stays "Error".
                errors = new String(response.errorBody().bytes(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 404 responses are not reported to Sentry
            if (!(response.code()==404)) {
                SentryUtils.getInstance().logHttpIssueWithNewFormat(response);
            }
            onMyErrorResponse(response.code(),"Error", errors);
        }
    }

    public abstract  void onMyErrorResponse(int httpCode,String title,String errors);
    public abstract  void onMySuccess(Call<T> call, Response<T> response);
}
