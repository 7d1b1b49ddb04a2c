/*
 * Checks the key of an OSPF authentication setting against a length and format pattern. validate
 * picks the pattern by authentication type, plain password or MD5, and validateSecret decrypts the
 * stored key and adds one violation when it does not match. Any other authentication type is left
 * unchecked.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.routing.ospf.AuthenticationBase;
import com.cisco.ngfw.onbox.models.routing.ospf.MD5Authentication;
import com.cisco.ngfw.onbox.models.routing.ospf.PasswordAuthentication;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationBaseValidator implements TraceableValidator {

	private static final Logger LOGGER = Logger.getLogger(AuthenticationBaseValidator.class);

	private void validateSecret(List<MessageData> violations, Tracer<? extends AuthenticationBase> authTracer,
			Secret authKey, String regex) {

		// The key is stored encrypted, so it is decrypted before matching; String.matches requires
		// the whole value to fit the pattern.
		String password = EncryptionUtil.decrypt(authKey.getPassword().getEncryptedString());

		if (!password.matches(regex)) {
			LOGGER.error("Password set as authentication key does not match its requirements");
			addViolation(violations, "VAL.invalidOspfInterfaceSecretRequirements", authTracer.extendTrace(),
					authKey.getName(), "key");
		}
	}

	public void validate(final List<MessageData> violations, Tracer<AuthenticationBase> authenticationBaseTracer,
			ValidationContext context) {

		// Plain password keys must be 1 to 8 characters, and a key starting with a digit must have
		// a non-whitespace second character; "a" and "7x" pass, but "7" and "7 x" fail.
		authenticationBaseTracer.filter(PasswordAuthentication.class::isInstance)
				.ifPresent(t -> validateSecret(violations, t,
						t.cast(PasswordAuthentication.class).getEntity(PasswordAuthentication::getAuthKey).value(),
						"(\\D.{0,7}|\\d\\S.{0,6})"));

		// MD5 keys follow the same rule with a 16-character limit.
		authenticationBaseTracer.filter(MD5Authentication.class::isInstance).ifPresent(
				t -> validateSecret(violations, t, t.cast(MD5Authentication.class)
						.getEntity(MD5Authentication::getMd5Key).value(), "(\\D.{0,15}|\\d\\S.{0,14})"));
	}
}
