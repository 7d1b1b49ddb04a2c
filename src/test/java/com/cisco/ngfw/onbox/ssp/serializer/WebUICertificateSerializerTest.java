/*
 * Checks that serializing a web UI certificate against a chassis with empty pkiKeyRing and pkiTP
 * lists writes a trust point with dn sys/pki/tp/FDM. An anonymous WebUICertificateService returns
 * the chassis JSON, and the serializer's mapper and service fields are set directly. The output
 * goes to a StringWriter and is read back as a tree.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.service.WebUICertificateService;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A chassis with no trust point gets one, named as the keyring refers to it.
 */
class WebUICertificateSerializerTest {

    @Test
    void missingTrustPointIsCreated() throws Exception {
        SSPObjectMapper mapper = new SSPObjectMapper();
        // commHttps holds one empty object, while pkiKeyRing and pkiTP are empty arrays, the state
        // with no trust point.
        JsonNode chassis = mapper.readTree("{\"commHttps\":[{}],\"pkiKeyRing\":[],\"pkiTP\":[]}");
        WebUICertificateSerializer serializer = new WebUICertificateSerializer();
        serializer.sspObjectMapper = mapper;
        serializer.webUICertificateService = new WebUICertificateService() {
            @Override
            protected JsonNode getJsonNodeFromChassisImpl() {
                return chassis;
            }
        };
        InternalCertificate certificate = new InternalCertificate();
        certificate.setCert(new EncryptedString(""));
        certificate.setPrivateKey(new EncryptedString(""));
        WebUICertificate value = new WebUICertificate();
        value.setCertificate(certificate);

        StringWriter out = new StringWriter();
        // Try-with-resources closes the generator, which flushes it before out is read.
        try (JsonGenerator gen = mapper.getFactory().createGenerator(out)) {
            // The provider and type serializer are passed as null.
            serializer.serializeWithType(value, gen, null, null);
        }

        JsonNode written = mapper.readTree(out.toString());
        // The first element of the written pkiTP array must carry the dn.
        assertEquals("sys/pki/tp/FDM", written.get("pkiTP").get(0).get("dn").asText());
    }
}
