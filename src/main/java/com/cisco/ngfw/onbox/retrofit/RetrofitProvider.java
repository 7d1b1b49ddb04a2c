/*
 * Hands out a new ConfigurableRetrofitBuilder for each base URL, each wrapping its own
 * RetrofitUtils.Builder and the single configurer given to this provider. Callers chain the add
 * and set methods, which forward to the wrapped builder and return the same wrapper. They then
 * call build, which passes the accumulated builder to the configurer to produce the Retrofit.
 */
package com.cisco.ngfw.onbox.retrofit;

import com.cisco.ngfw.utils.RetrofitUtils;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class RetrofitProvider {

    /**
     * Shared by every builder this provider creates; the provider holds no other state.
     */
    private final RetrofitBuilderConfigurer builderConfigurer;

    public RetrofitProvider(RetrofitBuilderConfigurer builderConfigurer) {
        this.builderConfigurer = builderConfigurer;
    }

    public ConfigurableRetrofitBuilder forBaseUrl(String baseUrl) {
        return new ConfigurableRetrofitBuilder(baseUrl, builderConfigurer);
    }

    /**
     * Works like forBaseUrl, except that the wrapped builder is created with the given timeout.
     */
    public ConfigurableRetrofitBuilder forBaseUrlWithTimeout(String baseUrl, int timeout) {
        return new ConfigurableRetrofitBuilder(baseUrl, timeout, builderConfigurer);
    }

    /**
     * Keeps the configuration steps apart from the final creation step, which is left to the
     * configurer.
     */
    public static class ConfigurableRetrofitBuilder {
        private final RetrofitUtils.Builder builder;
        private final RetrofitBuilderConfigurer configurer;

        public ConfigurableRetrofitBuilder(String baseUrl, RetrofitBuilderConfigurer builderConfigurer) {
            builder = new RetrofitUtils.Builder(baseUrl);
            this.configurer = builderConfigurer;
        }

        public ConfigurableRetrofitBuilder(String baseUrl, int timeout, RetrofitBuilderConfigurer builderConfigurer) {
            builder = new RetrofitUtils.Builder(baseUrl, timeout);
            this.configurer = builderConfigurer;
        }

        public ConfigurableRetrofitBuilder addConverterFactory(Converter.Factory factory) {
            this.builder.addConverterFactory(factory);
            return this;
        }

        public <T, R> ConfigurableRetrofitBuilder addRequestConverter(Class<T> sourceClass, Type requestType, Function<T, R> requestConverter) {
            this.builder.addRequestConverter(sourceClass, requestType, requestConverter);
            return this;
        }

        public <T, R> ConfigurableRetrofitBuilder addResponseConverter(Class<T> targetClass, Type responseType, Function<R, T> responseConverter) {
            this.builder.addResponseConverter(targetClass, responseType, responseConverter);
            return this;
        }

        public ConfigurableRetrofitBuilder setHttpClient(OkHttpClient httpClient) {
            this.builder.setHttpClient(httpClient);
            return this;
        }

        public ConfigurableRetrofitBuilder defaultHttpClient(boolean verboseLogging, Map<String, String> requestHeaders) {
            this.builder.defaultHttpClient(verboseLogging, requestHeaders);
            return this;
        }

        public ConfigurableRetrofitBuilder addInterceptor(Interceptor interceptor) {
            this.builder.addInterceptor(interceptor);
            return this;
        }

        /**
         * The configurer makes the Retrofit, so settings made on this wrapper take effect only
         * through what the configurer does with the builder.
         */
        public Retrofit build() {
            return configurer.getRetrofit(builder);
        }
    }
}
