/*
 * Serializes an HTTPProxy by fetching the chassis's current call-home proxy JSON through
 * HTTPProxyService. It overwrites the enable flag, URL and port on the first entry, then writes
 * the whole fetched document. Fields unset on the value keep their chassis values.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.cisco.ngfw.onbox.ssp.service.HTTPProxyService;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HTTPProxySerializer extends NGFWJsonSerializer<HTTPProxy> {
    private static final String CALL_HOME_PROXY = "callhomeHttpProxy";

    @Autowired
    HTTPProxyService httpProxyService;

    @Override
    public void serialize(HTTPProxy value, JsonGenerator gen, SerializerProvider serializers) throws IOException {}

    @Override
    public void serializeWithType(HTTPProxy value, JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer) throws IOException {
        JsonNode originalJson = httpProxyService.getJsonNodeFromChassis();
        // A null or empty callhomeHttpProxy array cannot be edited, so serialization aborts.
        if (originalJson.get(CALL_HOME_PROXY).isNull() || originalJson.get(CALL_HOME_PROXY).size() == 0) {
            throw new SSPCommunicationException("Missing callhomeHttpProxy in response", 0);
        }
        ObjectNode originalProxy = (ObjectNode) originalJson.get(CALL_HOME_PROXY).get(0);
        // The boolean becomes a string, e.g. true is written as "on".
        originalProxy.put("proxyServerEnable", value.getEnabled() ? "on" : "off");
        if (value.getProxyServer() != null) {
            originalProxy.put("proxyServerUrl", "http://" + value.getProxyServer());
        }
        // Port 0 counts as unset, and 3128 is written as "3128".
        if (value.getPort() != 0) {
            originalProxy.put("proxyServerPort", Integer.toString(value.getPort()));
        }
        // The edited chassis response is written in place of the value.
        gen.writeObject(originalJson);
    }
}
