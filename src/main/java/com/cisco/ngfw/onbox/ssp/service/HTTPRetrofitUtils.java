/*
 * Plain-HTTP RetrofitUtils that builds Retrofit repo proxies against the SSP platform base URL and
 * runs their calls. Each getRetrofit call assembles a new OkHttp client. That client's network
 * interceptor stamps fixed headers onto every request, and its logging interceptor logs at BODY or
 * BASIC level depending on verbose. execute runs a call synchronously and logs the error body of
 * any non-2xx response while still returning the response. The token passed to setTrustedToken
 * lives in one static SSPToken shared by every instance and read back by getToken.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.ssp.models.SSPToken;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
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
 * Plain HTTP implementation of the Retrofit utility methods.
 * 
 */
public class HTTPRetrofitUtils implements  RetrofitUtils{

	private static Logger logger = LoggerFactory.getLogger(HTTPSRetrofitUtils.class);

    /**
     * Taken from the sspplatform.url system property, with the local address and port as the
     * fallback when the property is unset.
     */
    @Value("#{systemProperties['sspplatform.url'] ?: 'http://127.0.0.1:5985'}")
    public String baseUrl;

    /**
     * Static, so a token set through any instance is visible to all of them; the interceptor sends
     * the fixed fdmToken header, not this value.
     */
    protected static SSPToken trustedToken = new SSPToken();
    static final String fdmToken = "fdm";

    /**
     * Seconds, applied to both the read and write timeout of every client built.
     */
    static final int httpTimeout = 60;

    private static OkHttpClient getOkHttpClient(boolean verbose) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.readTimeout(httpTimeout, TimeUnit.SECONDS);
        httpClient.writeTimeout(httpTimeout, TimeUnit.SECONDS);


        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        if(verbose) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        }

        // A network interceptor runs just before the request goes on the wire, while the logging
        // interceptor is an application interceptor and sees the request before these headers are
        // added.
        httpClient.addNetworkInterceptor(new SSPHttpInterceptor());
        httpClient.addInterceptor(logging);
        return httpClient.build();
    }

    @Override
    public <S, T> S getRetrofit(Class<S> repoType, Class<T> objType, Converter.Factory ngfwJsonConverter, boolean verbose) {
        logger.info("platfrom rest url is: {}", baseUrl);
        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(ngfwJsonConverter)
                        .client(getOkHttpClient(verbose))
                        .build();

        return retrofit.create(repoType);
    }

    @Override
    public void setTrustedToken(String newToken) {
        trustedToken.setToken(newToken);

    }

    public static String getToken(){
    	return trustedToken.getToken();
}

    public static class SSPHttpInterceptor implements Interceptor {
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any existing value of the same name, so these four override
            // anything the repo method declared.
            Request newRequest = originalRequest.newBuilder()
                    .header("FTD-ONBOX", "true")
                    .header("TOKEN", fdmToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .build();

            return chain.proceed(newRequest);
        }
    }


    /**
     * Executes a Retrofit based REST call and logs the error body when the
     * call is not successful.
     * 
     * @param call REST call to execute
     * @return the response of the call
     * @throws IOException
     */
    @Override
    public <T> Response<T> execute(Call<T> call) throws IOException {
        Response<T> response = call.execute();

        // For a non-2xx status the error body is read once and logged, but no exception is raised;
        // callers get the response back and see a null body().
        if (false == response.isSuccessful()) {
            String errorBody = response.errorBody().string();
            logger.error("Error communicating with SSP:\n" + errorBody);
            
        }
        
        return response;
    }

}
