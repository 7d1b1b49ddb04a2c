/*
 * Reads SSL policy JSON as a tree, fills in missing parts, then binds the edited tree to SSLPolicy
 * with a separate mapper. interceptSSLPolicyJson adds the type when it is absent and makes sure
 * externalCACertificates is an array. When that key is missing altogether, the array is seeded
 * with the default group.
 */
package com.cisco.ngfw.onbox.models.serializers.ssl;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.rest.NGFWRepresentation;
import com.cisco.ngfw.onbox.rest.services.converters.UISimpleModule;
import com.cisco.ngfw.onbox.utils.SSLPolicyUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class SSLPolicyDeserializer extends JsonDeserializer<SSLPolicy> {

    protected SSLPolicyUtils sslPolicyUtils = new SSLPolicyUtils();
    private static final String EXTERNAL_CA_CERTIFICATES_FIELD = "externalCACertificates";
    private static final String TYPE = "type";

    private ObjectMapper mapper;

    /**
     * Built on first use and then reused. It adds a module whose two extra-registration hooks do
     * nothing, so anything UISimpleModule registers through them is left out of this mapper.
     */
    private ObjectMapper getObjectMapper() {
        if (mapper == null) {
            mapper = NGFWRepresentation.newMapperWithDefaults();
            mapper.registerModule(new RepeatUISimpleModule());
        }
        return mapper;
    }

    public SSLPolicyDeserializer() { }

    @Override
    public SSLPolicy deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
        JsonNode node = interceptSSLPolicyJson(jp.getCodec().readTree(jp));
        SSLPolicy sslPolicy = getObjectMapper().treeToValue(node, SSLPolicy.class);

        return sslPolicy;
    }

    public Class<SSLPolicy> handledType() {
        return SSLPolicy.class;
    }

    /**
     * The root must be a JSON object, since it is cast to ObjectNode for edits. A non-null
     * externalCACertificates value is kept as sent, an explicit null becomes an empty array, and
     * an absent key becomes a one-element array.
     */
    private JsonNode interceptSSLPolicyJson(JsonNode node) throws IOException {
        if(!node.hasNonNull(TYPE)) {
            ((ObjectNode) node).put(TYPE, Entity.toJsonTypeString(SSLPolicy.class));
        }
        if (node.hasNonNull(EXTERNAL_CA_CERTIFICATES_FIELD)) {
            return node;
        }
        if (node.has(EXTERNAL_CA_CERTIFICATES_FIELD)) {
            ((ObjectNode)node).putArray(EXTERNAL_CA_CERTIFICATES_FIELD);
        } else {
            // The default group is turned into a tree by writing and re-reading it as JSON, and
            // its "objects" member is removed before it is added.
            JsonNode jn = getObjectMapper().readTree(getObjectMapper().writeValueAsString(sslPolicyUtils.getDefaultGroup()));
            ((ObjectNode)jn).remove("objects");
            ((ObjectNode)node).putArray(EXTERNAL_CA_CERTIFICATES_FIELD).add(jn);
        }
        return node;
    }

    private class RepeatUISimpleModule extends UISimpleModule {

        @Override
        protected void registerExtraSerializers(Module.SetupContext context) {
            // no specific serializers
        }

        @Override
        protected void registerExtraDeserializers(Module.SetupContext context) {
            // no specific deserializers
        }
    }
}
