/*
 * Adds the stored login token as the Authorization header and replaces the User-Agent on every
 * request passing through the OkHttp client it is installed in, keeping the method and body
 * unchanged.
 */
package com.oblarel.net.okhttp;

import com.oblarel.sharepreferences.ConfigSharePreference;
import com.oblarel.utility.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OblaRelIterceptor implements Interceptor {

    private String userAgent;
    public OblaRelIterceptor(String userAgent){
       this.userAgent= userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        String cookie = ConfigSharePreference.getInstance().getCookie();
        Logger.e("Authorization" + (cookie == null ? "" : "<hidden>"));
        // addHeader rejects a null value, so a missing token is sent as an empty Authorization
        // header.
        if (cookie==null){
            cookie="";
        }
        Request request =originalRequest.newBuilder()
                .addHeader("Authorization", cookie)
                .removeHeader("User-Agent")
                .addHeader("User-Agent",userAgent)
                .method(originalRequest.method(), originalRequest.body())
                .build();
        return chain.proceed(request);
    }
}
