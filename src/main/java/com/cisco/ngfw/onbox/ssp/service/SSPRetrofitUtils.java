package com.cisco.ngfw.onbox.ssp.service;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Converter.Factory;

/**
 * An interface utility to get Retrofit generated repo.
 *
 */
public interface SSPRetrofitUtils {
 
	/**
	 * Get a retrofit repo for the given service class.
	 * @param serviceClass repo interface to create
	 * @param innerWrapperClass wrapper class of the object handled by the repo
	 * @param requiredReturnTypeClazz SSP type returned by the chassis
	 * @param useTrustedHttpClient whether to use the trusted http client
	 * @return Retrofit Repo
	 */
	<S, T, P> S getRetrofit(Class<S> serviceClass, Class<T> innerWrapperClass, Class<P> requiredReturnTypeClazz, boolean useTrustedHttpClient);
	
	<S> S getRetrofit(Class<S> serviceClass, Factory converterFactory, boolean useTrustedHttpClient);
	
	<T> T execute(Call<T> iface) throws IOException;
	
	/**
	 * Token used afterwards by repos created with useTrustedHttpClient set.
	 */
	void setTrustedToken(String token);

}
