/*
 * Declares two GET endpoints at paths taken from Config, each returning a Retrofit call that Gson
 * turns into the ads or all-data model.
 */
package dev.kansas.freddyvideocallfivenight.rest;

import dev.kansas.freddyvideocallfivenight.Config;
import dev.kansas.freddyvideocallfivenight.model.Madsdata;
import dev.kansas.freddyvideocallfivenight.model.Malldata;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RestApi {
    @GET(Config.URL_ADS)
    Call<Madsdata> getJSONAllads();

    @GET(Config.URL_DATA)
    Call<Malldata> getJSONAlldata();
}
