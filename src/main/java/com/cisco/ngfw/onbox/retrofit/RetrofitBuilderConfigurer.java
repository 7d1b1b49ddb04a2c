package com.cisco.ngfw.onbox.retrofit;

import com.cisco.ngfw.utils.RetrofitUtils;

import retrofit2.Retrofit;

/**
 * Delegate to configure the {@link Retrofit} builder.
 */
public interface RetrofitBuilderConfigurer {

    /**
     * Get the {@link Retrofit}, applying the required configuration on the builder.
     * @param builder the builder to be configured.
     * @return properly configured {@link Retrofit}.
     */
    Retrofit getRetrofit(RetrofitUtils.Builder builder);
}
