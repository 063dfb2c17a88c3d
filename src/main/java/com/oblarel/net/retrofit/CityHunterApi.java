/*
 * Retrofit endpoint that GETs a spot list from a URL supplied on each call.
 */
package com.oblarel.net.retrofit;

import com.oblarel.net.bean.NetCityHunterBase;
import com.oblarel.net.bean.SpotList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface CityHunterApi {
    @GET
    Call<NetCityHunterBase<SpotList>> fetchUrl(@Url String url);
}
