/*
 * Builds Retrofit service proxies that talk HTTPS to the platform at baseUrl, and runs their
 * calls. Each getRetrofit call builds a new OkHttp client. Its network interceptor stamps every
 * outgoing request with fixed JSON and FTD-ONBOX headers and a TOKEN header, using whatever
 * HTTPRetrofitUtils.getToken() returns at the moment the request is sent rather than a value
 * captured when the client is built. execute runs a call synchronously and leaves the success
 * check to the caller.
 */
package com.cisco.ngfw.onbox.ssp.service;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * HTTPS implementation of the Retrofit utility methods: calls carry the token of the last
 * login (LoginService sets it through setTrustedToken).
 */
public class HTTPSRetrofitUtils implements RetrofitUtils {

    private static Logger logger = LoggerFactory.getLogger(HTTPSRetrofitUtils.class);

    /**
     * This is a Spring expression: the system property sspplatform.url is used if set, else the
     * local default. Retrofit rejects a base URL whose path does not end in "/".
     */
    @Value("#{systemProperties['sspplatform.url'] ?: 'https://127.0.0.1:443'}")
    public String baseUrl;

    private static OkHttpClient getOkHttpClient(boolean verbose) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // The read and write timeouts are in seconds and come from HTTPRetrofitUtils.httpTimeout;
        // the connect timeout keeps OkHttp's default.
        httpClient.readTimeout(HTTPRetrofitUtils.httpTimeout, TimeUnit.SECONDS);
        httpClient.writeTimeout(HTTPRetrofitUtils.httpTimeout, TimeUnit.SECONDS);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY logs headers and full bodies; BASIC logs only the request and response lines.
        logging.setLevel(verbose ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);

        // A network interceptor runs for every request that actually goes out, redirects included,
        // and header() replaces any value the service interface set.
        httpClient.addNetworkInterceptor(chain -> {
            Request newRequest = chain.request().newBuilder()
                    .header("FTD-ONBOX", "true")
                    .header("TOKEN", String.valueOf(HTTPRetrofitUtils.getToken()))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .build();
            return chain.proceed(newRequest);
        });
        // The logger is an application interceptor, so it sees each request before the network
        // interceptor has added the headers above.
        httpClient.addInterceptor(logging);
        return httpClient.build();
    }

    @Override
    public <S, T> S getRetrofit(Class<S> repoType, Class<T> objType, Converter.Factory converterFactory, boolean verbose) {
        logger.info("platform rest url is: {}", baseUrl);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(converterFactory)
                .client(getOkHttpClient(verbose))
                .build();
        // Every call makes a new client with its own connection pool, so proxies from separate
        // calls share no connections.
        return retrofit.create(repoType);
    }

    @Override
    public <T> Response<T> execute(Call<T> call) throws IOException {
        // The call runs on the caller's thread; a network failure comes out as IOException rather
        // than as an unsuccessful response.
        Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            // string() consumes the error body, so a caller of execute can no longer read it; the
            // unsuccessful response is still returned.
            logger.error("Error communicating with SSP:\n" + response.errorBody().string());
        }
        return response;
    }

    @Override
    public void setTrustedToken(String newToken) {
        // The token goes into the static holder of HTTPRetrofitUtils, so every instance and proxy
        // shares it.
        HTTPRetrofitUtils.trustedToken.setToken(newToken);
    }
}
