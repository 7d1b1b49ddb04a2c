/*
 * Builds the WebUICertificate model from an SSP HTTPS service payload. deserializeWithType binds
 * the stream to HttpsSvc and logs when commHttps is missing, but continues. It returns an empty
 * WebUICertificate when no key ring exists. Otherwise it wraps the first key ring's certificate
 * and key in EncryptedString values inside an InternalCertificate.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.HttpsSvc;
import com.cisco.ngfw.onbox.ssp.models.PkiKeyRing;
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
public class WebUICertificateDeserializer extends JsonDeserializer<WebUICertificate> {

    private static Logger logger = LoggerFactory.getLogger(WebUICertificateDeserializer.class);

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public WebUICertificate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return null;
    }

    @Override
    public WebUICertificate deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException {
        HttpsSvc httpsSvc = sspObjectMapper.readValue(p, HttpsSvc.class);
        // A missing commHttps list is only logged. Nothing below reads that list, so conversion
        // continues.
        if(httpsSvc.getCommHttps() == null || httpsSvc.getCommHttps().size() == 0){
            logger.error("Missing commHttps in response");
        }

        WebUICertificate webUICertificate = new WebUICertificate();
        // With no key ring, the caller gets a fresh WebUICertificate with no certificate set, not
        // null.
        if(httpsSvc.getPkiKeyRing() == null || httpsSvc.getPkiKeyRing().size()==0){
            return webUICertificate;
        }
        // Only the first key ring is used; any others are ignored.
        PkiKeyRing pkiKeyRing = httpsSvc.getPkiKeyRing().get(0);
        //setting internal certificate
        InternalCertificate internalCertificate = new InternalCertificate();
        // The certificate and key strings are passed unchanged to the EncryptedString
        // constructors.
        internalCertificate.setCert(new EncryptedString(pkiKeyRing.getCert()));
        internalCertificate.setPrivateKey(new EncryptedString(pkiKeyRing.getKey()));
        webUICertificate.setCertificate(internalCertificate);


        return webUICertificate;
    }
}
