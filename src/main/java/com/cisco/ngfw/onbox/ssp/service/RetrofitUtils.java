package com.cisco.ngfw.onbox.ssp.service;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Interface for all Retrofit Utility methods.
 * 
 */
public interface RetrofitUtils {
    
    /**
     * repoType is the Retrofit interface to create; objType is accepted but not used by the HTTP
     * implementation shown.
     */
    public <S, T> S getRetrofit(Class<S> repoType, Class<T> objType, Converter.Factory converterFactory,
            boolean verbose);
    
    /**
     * Wrapper for Retrofit based REST calls.
     * 
     * @param call REST call to execute
     * @return the response of the call
     * @throws IOException
     */
    public <T> Response<T> execute(Call<T> call) throws IOException;
    
    /**
     * Stores the session token returned by login for use by the implementation.
     */
    public void setTrustedToken(String newToken);
}
