/*
 * Assembles Retrofit instances. Builder collects converter factories, per-type request and
 * response mapping functions and interceptors. build() folds the mappings into one extra converter
 * factory and creates a default OkHttp client when none was set. The default client has read and
 * write timeouts in seconds, a network interceptor that sets the JSON and Host headers plus any
 * caller headers, a logging interceptor, and then the caller's interceptors. Interceptors are
 * copied only when this Builder creates the client, so addInterceptor must come before
 * defaultHttpClient or build, and a client passed to setHttpClient gets none of them.
 */
package com.cisco.ngfw.utils;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RetrofitUtils {
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    /**
     * In seconds, used for read and write timeouts only; the connect timeout stays at OkHttp's
     * default.
     */
    private static final int DEFAULT_HTTP_TIMEOUT = 60;

    private static final Logger LOGGER = LoggerFactory.getLogger(RetrofitUtils.class);

    public static Builder builder(String baseUrl) {
        return new Builder(baseUrl);
    }

    public static Builder builder(String baseUrl, int timeout) {
        return new Builder(baseUrl, timeout);
    }

    public static Retrofit getRetrofit(String baseUrl) {
        return builder(baseUrl).build();
    }

    public static Retrofit getRetrofit(String baseUrl, Converter.Factory converterFactory) {
        return builder(baseUrl).addConverterFactory(converterFactory).build();
    }

    /**
     * Transport failures escape as IOException. A non-2xx reply is only logged, and since
     * Retrofit's body() is null for unsuccessful responses, the caller receives null.
     */
    public static <T> T execute(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            String errorBody = response.errorBody().string();
            LOGGER.error("Error communicating with remote server:\n" + errorBody);
        }
        return response.body();
    }

    public static class HttpInterceptor implements Interceptor {
        private final Map<String, String> requestHeaders;
        private final String baseUrl;

        HttpInterceptor(String baseUrl, Map<String, String> requestHeaders) throws URISyntaxException {
            this.baseUrl = baseUrl;
            this.requestHeaders = new HashMap<String, String>();
            this.requestHeaders.put("Accept", "application/json");
            this.requestHeaders.put("Content-Type", "application/json");
            this.requestHeaders.put("Host", new URI(baseUrl).getHost());
            if (requestHeaders != null) {
                this.requestHeaders.putAll(requestHeaders);
            }
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            long contentLength = 0;
            if (Objects.nonNull(originalRequest.body())) {
                contentLength = originalRequest.body().contentLength();
            }

            // The fixed set is applied on top of the original headers, so other headers added
            // earlier on the request are kept. A body's own content type is kept. Content-Length is
            // always set, to 0 when there is no body and to -1 when the body length is unknown.
            Request.Builder builder = originalRequest.newBuilder();
            // header() replaces any value already on the request under the same name.
            requestHeaders.forEach(builder::header);
            if (Objects.nonNull(originalRequest.body()) && Objects.nonNull(originalRequest.body().contentType())) {
                builder.header("Content-Type", originalRequest.body().contentType().toString());
            }
            Request newRequest = builder
                    .header("Content-Length", String.valueOf(contentLength))
                    .build();
            return chain.proceed(newRequest);
        }

        public Map<String, String> getRequestHeaders() {
            // Returns a snapshot that callers cannot modify.
            return ImmutableMap.copyOf(requestHeaders);
        }
    }

    public static class Builder {
        private final String baseUrl;
        private final int timeout;
        /**
         * Retrofit asks factories in the order they were added and uses the first non-null
         * converter. The mapping factory is appended at build, so an earlier factory that accepts
         * every type would shadow it.
         */
        private final Collection<Converter.Factory> converterFactories = new ArrayList<>();
        private final Collection<Interceptor> clientInterceptors = new ArrayList<>();
        /**
         * Keys are Class objects matched by Type equality, so a mapping applies to the raw class
         * only, not to a parameterised type such as List<Foo>.
         */
        private final Map<Type, Converter<ResponseBody, ?>> responseConverters = new HashMap<>();
        private final Map<Type, Converter<?, RequestBody>> requestConverters = new HashMap<>();
        /**
         * Set at most once, either by setHttpClient or by defaultHttpClient; a second attempt
         * through either method throws IllegalStateException.
         */
        private OkHttpClient httpClient;

        public Builder(String baseUrl) {
            this(baseUrl, DEFAULT_HTTP_TIMEOUT);
        }

        public Builder(String baseUrl, int timeout) {
            this.baseUrl = baseUrl;
            this.timeout = timeout;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            this.converterFactories.add(factory);
            return this;
        }

        /**
         * The function maps the source object to an intermediate value, which Gson serialises as
         * requestType into a JSON body. Registering the same class again replaces the earlier
         * mapping.
         */
        public <T, R> Builder addRequestConverter(Class<T> sourceClass, Type requestType, Function<T, R> requestConverter) {
            Converter<?, RequestBody> converter = buildRequestConverter(requestType, requestConverter);
            requestConverters.put(sourceClass, converter);
            return this;
        }

        /**
         * The body is parsed by Gson as responseType and then mapped to targetClass. A later
         * registration for the same class replaces the earlier one.
         */
        public <T, R> Builder addResponseConverter(Class<T> targetClass, Type responseType, Function<R, T> responseConverter) {
            Converter<ResponseBody, T> converter = buildResponseConverter(responseType, responseConverter);
            responseConverters.put(targetClass, converter);
            return this;
        }

        public Builder setHttpClient(OkHttpClient httpClient) {
            if (this.httpClient != null) {
                throw new IllegalStateException("OkHttpClient has already been set");
            }
            this.httpClient = httpClient;
            return this;
        }

        public Builder defaultHttpClient(boolean verboseLogging, Map<String, String> requestHeaders) {
            if (httpClient != null) {
                throw new IllegalStateException("OkHttPClient has already been set");
            }
            this.httpClient = buildDefaultOkHttpClient(verboseLogging, baseUrl, timeout, requestHeaders);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            // A null interceptor is ignored.
            if (interceptor != null) {
                this.clientInterceptors.add(interceptor);
            }

            return this;
        }

        public Retrofit build() {
            if (!requestConverters.isEmpty() || !responseConverters.isEmpty()) {
                addConverterFactory(buildConverterFactory());
            }

            // With no client set, a non-verbose client with no extra headers is used, which logs
            // only request and response lines.
            if (httpClient == null) {
                httpClient = buildDefaultOkHttpClient(false, baseUrl, timeout, null);
            }

            // Retrofit rejects a base URL with path segments unless it ends with "/".
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient);
            converterFactories.forEach(retrofitBuilder::addConverterFactory);

            return retrofitBuilder.build();
        }

        private Converter.Factory buildConverterFactory() {
            return new Converter.Factory() {
                @Override
                public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
                    if (requestConverters.containsKey(type)) {
                        return requestConverters.get(type);
                    } else {
                        // The default implementation returns null, which tells Retrofit to try the
                        // next factory.
                        return super.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
                    }
                }

                @Override
                public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                    if (responseConverters.containsKey(type)) {
                        return responseConverters.get(type);
                    } else {
                        return super.responseBodyConverter(type, annotations, retrofit);
                    }
                }
            };
        }

        private <T, R> Converter<T, RequestBody> buildRequestConverter(Type requestType, Function<T, R> requestConverter) {
            return value -> {
                R request = requestConverter.apply(value);
                // A new Gson with default settings is used on each call, so no custom type
                // adapters apply.
                String requestJson = new Gson().toJson(request, requestType);
                return RequestBody.create(MEDIA_TYPE, requestJson);
            };
        }

        private <T, R> Converter<ResponseBody, T> buildResponseConverter(Type responseType, Function<R, T> responseConverter) {
            // Parses the body as the given type before mapping; the body is closed afterwards.
            return value -> {
                try (ResponseBody body = value) {
                    return responseConverter.apply(new Gson().fromJson(body.charStream(), responseType));
                }
            };
        }

        /**
         * The header interceptor is a network interceptor, so it runs on each actual network
         * request. Logging is the first application interceptor, so it logs requests before the
         * caller's interceptors and the header interceptor change them.
         */
        private OkHttpClient buildDefaultOkHttpClient(boolean verbose, String baseUrl, int timeout, Map<String, String> requestHeaders) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(timeout, TimeUnit.SECONDS);
            httpClient.writeTimeout(timeout, TimeUnit.SECONDS);

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            if (verbose) {
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            } else {
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            }
            try {
                httpClient.addNetworkInterceptor(new HttpInterceptor(baseUrl, requestHeaders));
            } catch (URISyntaxException e) {
                // On a malformed base URL the client is still built, with logging but without the
                // header interceptor.
                LOGGER.error("Cannot add http interceptor. Error during parsing baseUrl: {}", baseUrl);
            }
            httpClient.addInterceptor(logging);
            clientInterceptors.forEach(httpClient::addInterceptor);
            return httpClient.build();
        }
    }
}
