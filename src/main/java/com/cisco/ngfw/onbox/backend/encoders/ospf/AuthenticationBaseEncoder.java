/*
 * Builds OSPF authentication settings for either router or virtual-link configuration. It tries
 * the two qualifiers in a fixed order, reads the auth-type of the first one present, and
 * dispatches to the MD5 or password encoder.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Authentication;
import com.cisco.ngfw.onbox.models.routing.ospf.AuthenticationBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is the encoder dispatcher for handling OSPF authentication
 * configuration for both router and virtual link
 */
@Component
public class AuthenticationBaseEncoder extends BaseEncoder<AuthenticationBase> {

  /**
   * Concrete encoders injected by Spring, one for each authentication kind that produces an
   * object.
   */
  private MD5AuthenticationEncoder md5AuthenticationEncoder;
  private PasswordAuthenticationEncoder passwordAuthenticationEncoder;

  @Autowired
  public AuthenticationBaseEncoder(
      MD5AuthenticationEncoder md5AuthenticationEncoder,
      PasswordAuthenticationEncoder passwordAuthenticationEncoder) {
    this.md5AuthenticationEncoder = md5AuthenticationEncoder;
    this.passwordAuthenticationEncoder = passwordAuthenticationEncoder;
  }

  /**
   * MESSAGE_DIGEST goes to the MD5 encoder and PASSWORD to the password encoder. NONE, and any
   * other value, gives null.
   */
  private AuthenticationBase encode(Authentication authentication, SmartCLIReader reader) {

    switch (authentication) {
      case MESSAGE_DIGEST:
        return md5AuthenticationEncoder.encode(reader);
      case PASSWORD:
        return passwordAuthenticationEncoder.encode(reader);
      default:
        return null;
    }
  }

  @Override
  public AuthenticationBase encode(SmartCLIReader reader) {

    // The order matters: when both records are available, only "/pseudoConfigureOspfAuth" is used,
    // because the method returns on the first match.
    String[] qualifiers = new String[] { "/pseudoConfigureOspfAuth", "/pseudoVirtualLinkAuth" };

    for (String qualifier : qualifiers) {
      if (reader.hasNext(qualifier)) {
        Authentication auth = reader.getEnumValue(Authentication.class, qualifier, "auth-type");
        // A missing auth-type becomes NONE, which the dispatcher turns into null, so a record with
        // no type produces no authentication object.
        auth = (auth == null) ? Authentication.NONE : auth;
        return encode(auth, reader);
      }
    }

    // Reached only when neither qualifier has a record.
    return null;
  }
}
