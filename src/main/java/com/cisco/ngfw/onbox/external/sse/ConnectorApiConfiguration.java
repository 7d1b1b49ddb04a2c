/*
 * Builds the Retrofit clients that talk to the local connector's HTTP API. At startup `initialize`
 * assembles the base URL from a format string, the connector port read through
 * `ConnectorPropertiesReader` and a sub-location. Every Retrofit built afterwards points at that
 * URL and uses one shared, lenient Jackson mapper. Under the "production" profile the bean is a
 * real `ConnectorApi` proxy. Under "dev" it is a `FakeConnectorApi` given two mock delegates, one
 * whose calls never fail and one whose calls always fail.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorPropertiesReader;
import com.cisco.ngfw.utils.RetrofitUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.mock.BehaviorDelegate;
import retrofit2.mock.MockRetrofit;
import retrofit2.mock.NetworkBehavior;

@Configuration
class ConnectorApiConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Static and shared by every Retrofit instance created here, so all of them parse and write
     * JSON the same way.
     */
    private static final ObjectMapper OBJECT_MAPPER = newObjectMapper();

    @Value("${connector.baseUrl.location}")
    private String connectorBaseUrlFormatter;

    @Value("${connector.sub.location}")
    private String connectorSubLocation;

    @Autowired
    private ConnectorPropertiesReader connectorPropertiesReader;

    /**
     * Null until `initialize` runs. Both bean methods and `newConfiguredRetrofit` read it, so they
     * depend on that method having run first.
     */
    private String connectorBaseUrl;

    @PostConstruct
    public void initialize() {
        String connectorPort = connectorPropertiesReader.getConnectorPort();
        connectorBaseUrl = String.format(connectorBaseUrlFormatter, connectorPort, connectorSubLocation);
        LOGGER.info("Connector properties are populated. The connector base url = " + connectorBaseUrl);
    }

    @Bean
    @Profile("dev")
    FakeConnectorApi fakeConnectorApi(SseConnectorProcess sseConnectorProcess,
                                      ResponseCodes responseCodes) {
        // A failure percent of 0 means no call through this delegate fails, and 100 means every
        // call through the next one does. Both delegates add the same 10 ms delay.
        BehaviorDelegate<ConnectorApi> successBehaviorDelegate = newBehaviorDelegate(newNetworkBehavior(0));
        BehaviorDelegate<ConnectorApi> failureBehaviorDelegate = newBehaviorDelegate(newNetworkBehavior(100));
        return new FakeConnectorApi(successBehaviorDelegate, failureBehaviorDelegate, sseConnectorProcess,
                connectorBaseUrl, responseCodes);
    }

    @Bean
    @Profile("production")
    ConnectorApi connectorApi() {
        return newConfiguredRetrofit().create(ConnectorApi.class);
    }

    /**
     * Each delegate gets its own Retrofit. `MockRetrofit` routes calls through the given
     * `NetworkBehavior` instead of the network, so the base URL is configured but not contacted.
     */
    private BehaviorDelegate<ConnectorApi> newBehaviorDelegate(NetworkBehavior networkBehavior) {
        Retrofit retrofit = newConfiguredRetrofit();
        MockRetrofit mockRetrofit = new MockRetrofit.Builder(retrofit)
                .networkBehavior(networkBehavior)
                .build();
        return mockRetrofit.create(ConnectorApi.class);
    }

    private NetworkBehavior newNetworkBehavior(int failurePercent) {
        NetworkBehavior networkBehavior = NetworkBehavior.create();
        networkBehavior.setFailurePercent(failurePercent);
        networkBehavior.setDelay(10, TimeUnit.MILLISECONDS);
        return networkBehavior;
    }

    private Retrofit newConfiguredRetrofit() {
        JacksonConverterFactory converterFactory = JacksonConverterFactory.create(OBJECT_MAPPER);
        return RetrofitUtils.builder(connectorBaseUrl)
                .addConverterFactory(converterFactory)
                .defaultHttpClient(false, null)
                .build();
    }

    /**
     * The mapper ignores JSON fields with no matching property. It serializes beans that have no
     * properties instead of failing. It reads an empty JSON array as null where an object is
     * expected, and it yields Java arrays rather than Lists for arrays bound to untyped targets.
     */
    private static ObjectMapper newObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
        objectMapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
        return objectMapper;
    }
}
