/*
 * Creates Retrofit service proxies from one static builder that holds the base URL, the shared
 * OkHttp client and the fastjson converter.
 */
package com.oblarel.net.retrofit;

import com.oblarel.net.okhttp.OkHttpClientManager;

import retrofit2.Retrofit;

public class ApiService {
    static private Retrofit.Builder retrofitBuilder
            = new Retrofit.Builder()
            .baseUrl("http://api.travel.example")
            .client(OkHttpClientManager.getInstance().getClient())
            .addConverterFactory(FastJsonConverterFactory.create());

    public static <T> T create(Class<T> serviceClazz) {
        return retrofitBuilder.build().create(serviceClazz);
    }
}
