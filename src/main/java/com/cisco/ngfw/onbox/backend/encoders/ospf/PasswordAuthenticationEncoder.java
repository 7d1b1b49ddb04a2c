/*
 * Reads OSPF password authentication from an /ospfAuthKey entry, or else from a
 * /virtualLinkAuthKey entry, storing the key as a Secret entity through a shared private helper;
 * it returns null when neither entry exists.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.routing.ospf.PasswordAuthentication;

import org.springframework.stereotype.Component;

@Component
public class PasswordAuthenticationEncoder extends BaseEncoder<PasswordAuthentication> {
    private PasswordAuthentication encode(final String qualifier, final String key, final SmartCLIReader reader) {
        final PasswordAuthentication passwordAuthentication = new PasswordAuthentication();
        // The key is the only field here, so it is read with getEntityValue, whereas the MD5
        // helper peeks its key after reading the key id.
        passwordAuthentication.setAuthKey(reader.getEntityValue(Secret.class, qualifier, key));
        return passwordAuthentication;
    }

    @Override
    public PasswordAuthentication encode(final SmartCLIReader reader) {
        if (reader.hasNext("/ospfAuthKey")) {
            return encode("/ospfAuthKey", "key", reader);
        }
        if (reader.hasNext("/virtualLinkAuthKey")) {
            return encode("/virtualLinkAuthKey", "key", reader);
        }
        return null;
    }
}
