/*
 * Turns an SSP HTTP proxy response into the HTTPProxy model. Only deserializeWithType does the
 * conversion: it reads HTTPProxySvc through the shared SSP mapper, then maps the enable flag,
 * server URL and port.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.HTTPProxySvc;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HTTPProxyDeserializer extends JsonDeserializer<HTTPProxySvc> {
    protected static final Logger LOGGER = LoggerFactory.getLogger(HTTPProxyDeserializer.class);

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public HTTPProxySvc deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The untyped path yields null, so the conversion happens only when Jackson calls
        // deserializeWithType.
        return null;
    }

    @Override
    public HTTPProxy deserializeWithType(JsonParser p,
            DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException {

        HTTPProxySvc sspProxy = sspObjectMapper.readValue(p, HTTPProxySvc.class);

        if(null == sspProxy){
            // A null result is treated as a missing section and raised with code 0.
            throw new SSPCommunicationException("Missing httpproxy in response",0);
        }

        HTTPProxy httpProxy = new HTTPProxy();
        // Any value other than "off", in any case, turns the proxy on, including a null value.
        // "off" leaves enabled at the HTTPProxy default.
        if(!"off".equalsIgnoreCase(sspProxy.getProxyServerEnable())){
            httpProxy.setEnabled(Boolean.TRUE);
        }
        if (sspProxy.getProxyServerUrl() != null) {
            httpProxy.setProxyServer(sspProxy.getProxyServerUrl().replace("http://", ""));
        }
        try {
            // "8080" gives 8080. A null or non-numeric port throws NumberFormatException, which is
            // only logged, so the proxy is still returned with no port set.
            httpProxy.setPort(Integer.valueOf(sspProxy.getProxyServerPort()));
        } catch (NumberFormatException nfe){
            LOGGER.error("invalid port: ", nfe);
        }
        return httpProxy;
    }
}
