/*
 * Retrofit endpoints for destinations: one fetches hot countries as a NetArrayBase list, and the
 * other searches by the keyword query parameter and returns a NetBase result.
 */
package com.oblarel.net.retrofit;

import com.oblarel.net.bean.DestinationHotCountry;
import com.oblarel.net.bean.DestinationSearchResult;
import com.oblarel.net.bean.NetArrayBase;
import com.oblarel.net.bean.NetBase;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DestinationApi {
    @GET("/product/search/hot/")
    Call<NetArrayBase<DestinationHotCountry>> getHotCountries();

    @GET("/product/search/")
    Call<NetBase<DestinationSearchResult>> searchDestinations(@Query("keyword") String keyword);
}
