/*
 * Lazily builds one Retrofit instance that is shared through a static field; its OkHttp client
 * logs full request and response bodies, and Gson maps JSON to model objects.
 */
package dev.kansas.freddyvideocallfivenight.api;

import dev.kansas.freddyvideocallfivenight.Config;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit = null;
    public static Retrofit getClient() {
        if (retrofit == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder okb = new OkHttpClient.Builder();
            okb.addInterceptor(interceptor);
            // The base.url system property, when set, overrides Config.BASE_URL, but it is read
            // only when the instance is first built.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("base.url", Config.BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okb.build())
                    .build();
        }
        return retrofit;
    }
}
