/*
 * Plain data classes for the connector calls, grouped by area in static holder classes that cannot
 * be created. A context creation request nests ClientInfo and Settings. Settings nests the client
 * endpoints, the exchange target and the data inputs, and the creation response carries both again
 * with an id, a status and endpoints. Lombok's Data gives each class getters, setters, equals,
 * hashCode and toString. The no-argument constructor lets the JSON reader build an object, and the
 * all-arguments one, where present, lets callers build a request in one call.
 */
package com.cisco.ngfw.onbox.external.sse;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Bodies exchanged with the local cloud connector's REST API (JSON through Retrofit).
 */
public final class ConnectorModels {

    /**
     * Holder only: the private constructor keeps it from being created, as in each nested holder.
     */
    private ConnectorModels() {
    }

    /** Context (enrollment) creation, activation and status. */
    public static final class ContextModels {

        private ContextModels() {
        }

        /**
         * There is no all-arguments constructor, so a ClientInfo is filled through its setters.
         */
        @Data
        @NoArgsConstructor
        public static class ClientInfo {
            private String name;
            private String version;
            private String description;
            private String guid;
            private String type;
            private String ip;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Settings {
            private Client client;
            private Exchange exchange;
            private DataInput dataInput;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Client {
            /**
             * Administration carries the auth key together with its uri, so the key travels inside
             * the request body.
             */
            private Administration administration;
            private StatusCallBack statusCallBack;
            private Events events;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Administration {
            private Auth auth;
            private String uri;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Auth {
            private String key;
        }

        @Data
        @NoArgsConstructor
        public static class StatusCallBack {
            private String uri;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Events {
            private String uri;
            private String type;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Exchange {
            private Registration registration;
            private String fqdn;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Registration {
            /**
             * An int, so it reads 0 when the JSON leaves it out.
             */
            private int refreshInterval;
        }

        @Data
        @NoArgsConstructor
        public static class DataInput {
            /**
             * One Http entry per named HTTP input.
             */
            private List<Http> http;
        }

        @Data
        @NoArgsConstructor
        public static class Http {
            private String name;
            /**
             * port and tls are primitives, so they are 0 and false unless set.
             */
            private int port;
            private boolean tls;
            private String topic;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class EndPointInfo {
            private String type;
            private String uri;
        }

        @Data
        @NoArgsConstructor
        public static class StatusInfo {
            private String type;
            private String status;
            private String description;
        }

        public static final class Requests {

            private Requests() {
            }

            /**
             * Body of the creation call: the same two parts the creation response carries, besides
             * its id, status and endpoints.
             */
            @Data
            @NoArgsConstructor
            @AllArgsConstructor
            public static class ContextCreationRequest {
                private ClientInfo clientInfo;
                private Settings settings;
            }

            @Data
            @NoArgsConstructor
            @AllArgsConstructor
            public static class ContextActivationRequest {
                private String token;
            }
        }

        public static final class Responses {

            private Responses() {
            }

            @Data
            @NoArgsConstructor
            public static class ContextCreationResponse {
                private String id;
                private ClientInfo clientInfo;
                private Settings settings;
                /**
                 * The status has the ContextStatusResponse shape: client and exchange lists of
                 * StatusInfo.
                 */
                private ContextStatusResponse status;
                private List<EndPointInfo> endpoints;

                /** The region the context was created for: the exchange target of its settings. */
                public String getRegionFqdn() {
                    // Guards both levels, so a response without settings or without an exchange
                    // yields null instead of throwing; when an exchange is present, its fqdn is
                    // returned as is.
                    if (settings == null || settings.getExchange() == null) {
                        return null;
                    }
                    return settings.getExchange().getFqdn();
                }
            }

            @Data
            @NoArgsConstructor
            public static class ContextStatusResponse {
                private List<StatusInfo> client;
                private List<StatusInfo> exchange;
            }
        }
    }

    /** Messages sent through the connector. */
    public static final class Communications {

        private Communications() {
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Message {
            /**
             * A LinkedHashMap keeps the payload keys in insertion order when the message is
             * written.
             */
            private LinkedHashMap<String, Object> payload;
        }
    }

    /** Token generation for the cloud services. */
    public static final class TokenModels {

        private TokenModels() {
        }

        /**
         * Written out as lombok.Data because the nested class named Data shadows the imported
         * annotation inside TokenModels.
         */
        @lombok.Data
        @NoArgsConstructor
        public static class Data {
            private String encoding;
            private String payload;
        }

        @lombok.Data
        @NoArgsConstructor
        public static class GenerateToken {
            private String type;
            /**
             * The payload with its encoding name; both are strings passed on as given.
             */
            private Data data;
        }

        @lombok.Data
        @NoArgsConstructor
        public static class GenerateTokenResponse {
            private String token;
            /**
             * A boxed Long, so a missing expiry reads null, not 0; the field keeps its underscore
             * name, and Lombok names its getter getExpiry_time.
             */
            private Long expiry_time;
        }
    }

    /** Services offered to this device. */
    public static final class ServicesModels {

        private ServicesModels() {
        }

        @Data
        @NoArgsConstructor
        public static class Api {
            private String type;
            private String url;
            private String version;
            private String subtype;
        }

        @Data
        @NoArgsConstructor
        public static class Service {
            private String type;
            private List<Api> apis;
        }

        @Data
        @NoArgsConstructor
        public static class ServiceResponse {
            /**
             * A service groups its apis under one type.
             */
            private List<Service> services;
        }
    }

    /** Tenants that claimed this device. The status of a tenant is carried in spId. */
    public static final class TenantModels {

        private TenantModels() {
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Tenant {
            private String uid;
            private String companyName;
            private String name;
            private String spId;
        }

        @Data
        @NoArgsConstructor
        public static class TenancyResponse {
            private Tenant registeredTenantInfo;
            /**
             * The claiming tenants come as a list here, while TenancyResponseDeprecated holds the
             * same field as a single tenant.
             */
            private List<Tenant> tenantInfo;
        }

        @Data
        @NoArgsConstructor
        public static class TenancyResponseDeprecated {
            private Tenant registeredTenantInfo;
            private Tenant tenantInfo;
        }
    }
}
