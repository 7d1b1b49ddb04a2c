/*
 * Writes the OSPF authentication choice by setting the same Authentication value in two places,
 * /pseudoConfigureOspfAuth and the virtual link path /pseudoVirtualLinkAuth, and enabling the
 * matching mode path under each. The subclass of the entity picks the mode, and for MD5 and
 * password the detailed fields are passed to the matching injected decoder.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Authentication;
import com.cisco.ngfw.onbox.models.routing.ospf.AuthenticationBase;
import com.cisco.ngfw.onbox.models.routing.ospf.MD5Authentication;
import com.cisco.ngfw.onbox.models.routing.ospf.PasswordAuthentication;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationBaseDecoder extends BaseDecoder<AuthenticationBase> {

    private MD5AuthenticationDecoder md5AuthenticationDecoder;
    private PasswordAuthenticationDecoder passwordAuthenticationDecoder;

    @Autowired
    public AuthenticationBaseDecoder(MD5AuthenticationDecoder md5AuthenticationDecoder,
            PasswordAuthenticationDecoder passwordAuthenticationDecoder) {

        this.md5AuthenticationDecoder = md5AuthenticationDecoder;
        this.passwordAuthenticationDecoder = passwordAuthenticationDecoder;
    }

    @Override
    public void decode(AuthenticationBase entity, SmartCLIWriter writer) {
        typedDecode(entity, writer)
            .applyOnNull(() -> {
                writer.setValue("/pseudoConfigureOspfAuth", "auth-type", Authentication.NONE);
                writer.enable("/ospfNoneAuthentication");

                writer.setValue("/pseudoVirtualLinkAuth", "auth-type", Authentication.NONE);
                writer.enable("/virtualLinkAuthNone");
            })
            .when(MD5Authentication.class, () -> {
                writer.setValue("/pseudoConfigureOspfAuth", "auth-type", Authentication.MESSAGE_DIGEST);
                writer.enable("/ospfMD5Authentication");

                writer.setValue("/pseudoVirtualLinkAuth", "auth-type", Authentication.MESSAGE_DIGEST);
                writer.enable("/virtualLinkAuthMD5");
            }, md5AuthenticationDecoder::decode)
            .when(PasswordAuthentication.class, () -> {
                writer.setValue("/pseudoConfigureOspfAuth", "auth-type", Authentication.PASSWORD);
                writer.enable("/ospfPasswordAuthentication");

                writer.setValue("/pseudoVirtualLinkAuth", "auth-type", Authentication.PASSWORD);
                writer.enable("/virtualLinkAuthPassword");
            }, passwordAuthenticationDecoder::decode);
    }

}
