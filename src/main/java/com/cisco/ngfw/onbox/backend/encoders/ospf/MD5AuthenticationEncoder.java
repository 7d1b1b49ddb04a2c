/*
 * Reads OSPF MD5 authentication from an /ospfDigestKey entry, or else from a
 * /virtualLinkMessageDigestKey entry, checking them in that order. One private helper fills the
 * key id and secret key for either qualifier, and null comes back when neither entry is present.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.routing.ospf.MD5Authentication;

import org.springframework.stereotype.Component;

@Component
public class MD5AuthenticationEncoder extends BaseEncoder<MD5Authentication> {
    /**
     * Reads the key id as a short with getShortValue, then peeks the key as a Secret entity under
     * the qualifier the caller chose.
     */
    private MD5Authentication encode(final String qualifier, final String keyId, final String key, final SmartCLIReader reader) {
        final MD5Authentication md5Authentication = new MD5Authentication();
        md5Authentication.setMd5KeyId(reader.getShortValue(qualifier, keyId));
        md5Authentication.setMd5Key(reader.peekEntityValue(Secret.class, qualifier, key));
        return md5Authentication;
    }

    @Override
    public MD5Authentication encode(final SmartCLIReader reader) {
        if (reader.hasNext("/ospfDigestKey")) {
            return encode("/ospfDigestKey", "key-id", "key", reader);
        }
        if(reader.hasNext("/virtualLinkMessageDigestKey")) {
            return encode("/virtualLinkMessageDigestKey", "key-id", "key", reader);
        }
        // Callers must handle null here, because no empty MD5Authentication is built for the
        // absent case.
        return null;
    }
}
