/*
 * Rewrites the chassis HTTPS certificate configuration around a key ring and trust point named
 * "FDM". It reads the current chassis JSON from the certificate service and points the first
 * commHttps entry at that key ring. It then creates or updates the first pkiKeyRing and pkiTP
 * entries with the decrypted certificate and private key from the model, and writes the edited
 * tree itself. Output happens only through serializeWithType; plain serialize writes nothing.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.ssp.models.PkiKeyRing;
import com.cisco.ngfw.onbox.ssp.models.PkiTP;
import com.cisco.ngfw.onbox.ssp.service.WebUICertificateService;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class serializes @link{com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate} into the chassis commHttps/pkiKeyRing/pkiTP json
 */
@SuppressWarnings("rawtypes")
@Component
public class WebUICertificateSerializer extends NGFWJsonSerializer<WebUICertificate> {

	@Autowired
	WebUICertificateService webUICertificateService;
	
	static final String PKI_KEY_RING = "pkiKeyRing";
	
	@Override
	public void serialize(WebUICertificate value, JsonGenerator gen, SerializerProvider serializers)
			throws IOException, JsonProcessingException {
		// NO OP
	}
	
	
	@Override
    public void serializeWithType(WebUICertificate value, 
    							JsonGenerator gen, 
                                SerializerProvider serializers,
                                TypeSerializer typeSer)
        throws IOException
    {
		JsonNode originalJson = webUICertificateService.getJsonNodeFromChassis();
	// Missing HTTPS settings stop serialization with SSPCommunicationException before any node is
	// changed; a JSON null and an empty array both count as missing.
	if (originalJson.get("commHttps").isNull() || originalJson.get("commHttps").size() == 0) {
		throw new SSPCommunicationException("Missing commHttps in response", 0);
	}else {
		((ObjectNode) originalJson.get("commHttps").get(0)).put("keyRing", "FDM");
		
		// An absent key ring (JSON null or empty array) gets a new one-entry array built from the
		// model; putArray replaces the field, so the new node becomes element 0.
		if ( originalJson.get("pkiKeyRing").isNull() || originalJson.get("pkiKeyRing").size() == 0 )  {
			PkiKeyRing pkiKeyRing = new PkiKeyRing();
	        pkiKeyRing.setCert(EncryptionUtil.decrypt(value.getCertificate().getCert().getEncryptedString()));
	        pkiKeyRing.setTp("FDM");
	        // This dn and the tp above use the same "FDM" name that commHttps was pointed at, so
	        // all three stay in step.
	        pkiKeyRing.setDn("sys/pki/keyring/FDM");
	        pkiKeyRing.setKey(EncryptionUtil.decrypt(value.getCertificate().getPrivateKey().getEncryptedString()));
	        ((ObjectNode) originalJson).putArray(PKI_KEY_RING); 
	        ((ArrayNode) originalJson.get(PKI_KEY_RING)).add(sspObjectMapper.valueToTree(pkiKeyRing));
	        
		}else {
			// Only the first existing key ring is edited: its tp, cert and key are overwritten,
			// while its other fields and any later entries are kept.
			ObjectNode certificate = (ObjectNode) originalJson.get("pkiKeyRing").get(0);
			certificate.put("tp", "FDM");
			certificate.put("cert", EncryptionUtil.decrypt(value.getCertificate().getCert().getEncryptedString()));
	        certificate.put("key", EncryptionUtil.decrypt(value.getCertificate().getPrivateKey().getEncryptedString()));

		}

		// When no trust point exists, one is built from the model. Otherwise only the
		// existing first entry gets the new certChain.
		if ( originalJson.get("pkiTP").isNull() || originalJson.get("pkiTP").size() == 0 )  {
			PkiTP pkiTP = new PkiTP();
			pkiTP.setCertChain(EncryptionUtil.decrypt(value.getCertificate().getCert().getEncryptedString()));
			pkiTP.setDn("sys/pki/tp/FDM");
			((ObjectNode) originalJson).putArray("pkiTP");
			((ArrayNode) originalJson.get("pkiTP")).add(sspObjectMapper.valueToTree(pkiTP));
		}else {

			ObjectNode trustPoint = (ObjectNode) originalJson.get("pkiTP").get(0);
			trustPoint.put("certChain", EncryptionUtil.decrypt(value.getCertificate().getCert().getEncryptedString()));
		    }
        // The edited chassis tree is written whole, with no merge step, so every field read from
        // the chassis goes back out unchanged unless it was set above.
        gen.writeObject(originalJson);
        
	}
     return;	
    }

}
