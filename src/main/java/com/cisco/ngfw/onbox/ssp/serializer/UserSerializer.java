/*
 * Turns a User into chassis aaaUser JSON. It fetches the current chassis JSON for that user name,
 * fills a one-entry UserWrapper with the name, a SHA-512 crypt hash of the new password and fixed
 * account settings, then merges the two trees and writes the result. Output happens only through
 * serializeWithType; plain serialize writes nothing. The user service supplies the original JSON,
 * the base DN and the merge depth.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.ssp.models.AAAUser;
import com.cisco.ngfw.onbox.ssp.models.UserWrapper;
import com.cisco.ngfw.onbox.ssp.service.UserService;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class serializes @link{com.cisco.ngfw.onbox.models.User} to the @link{com.cisco.ngfw.onbox.ssp.models.UserWrapper} model
 */
@SuppressWarnings("rawtypes")
@Component
public class UserSerializer extends NGFWJsonSerializer<User> {

	@Autowired
	UserService userService;
	
	@Override
	public void serialize(User value, JsonGenerator gen, SerializerProvider serializers)
			throws IOException, JsonProcessingException {
		// NO OP
	}
	
	@Override
    public void serializeWithType(User value, 
    							JsonGenerator gen, 
                                SerializerProvider serializers,
                                TypeSerializer typeSer)
        throws IOException
    {
		// Fetched before building the update so that the merge below has the chassis's current
		// values to combine with.
		JsonNode originalJson = userService.getJsonNodeFromChassis(value.getName());
		UserWrapper userWrapper = new UserWrapper();
		userWrapper.setAaaUser(new ArrayList<AAAUser>(1));
		AAAUser aaaUser = new AAAUser();
		userWrapper.getAaaUser().add(aaaUser);		
		aaaUser.setName(value.getName());
		// The callers hand the new password in clear text (SSPUserProfileChangeListener decrypts
		// it), and the chassis receives a "$6$" hash of it.
		aaaUser.setEncPwd(encodePw(value.getNewPassword().getEncryptedString()));

		aaaUser.setAccountStatus("active");
		aaaUser.setClearPwdHistory("yes");
		aaaUser.setExpiration("never");
		aaaUser.setPwdLifeTime("no-password-expire");
		aaaUser.setExpires("no");
		// baseDN is joined to the name with no separator added, so it must already end with
		// whatever divides DN parts.
		aaaUser.setDn(userService.baseDN + value.getName());
        JsonNode updatingJson = sspObjectMapper.convertValue(userWrapper, JsonNode.class);
        // The merge depth comes from the user service, so changing that service's
        // getSSPConfigMergeLevel changes how deep the new fields replace chassis fields.
        JsonNode mergedJson = mergeTrees(originalJson, updatingJson, userService.getSSPConfigMergeLevel());
        gen.writeObject(mergedJson);
	}

	// SHA-512 crypt ("$6$") with a random 12-character alphanumeric salt
	private String encodePw(String pass) {
		// A fresh salt on every call means hashing the same password twice gives different
		// strings; the result keeps the "$6$" prefix and the salt in front of the hash.
		String salt = RandomStringUtils.random(12, true, true);
		Crypt crypt = new Crypt();
		String shaPass = crypt.crypt(pass, "$6$" + salt);
		return shaPass;
	}

}
