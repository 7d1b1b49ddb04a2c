/*
 * Builds NSF graceful-restart settings only when a /pseudoNsfGracefulRestart entry exists, reading
 * the mechanism enum from it; otherwise it returns null.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.NsfGracefulRestart;
import com.cisco.ngfw.onbox.models.routing.ospf.NsfMechanism;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class NsfGracefulRestartEncoder extends BaseEncoder<NsfGracefulRestart> {
    @Override
    public NsfGracefulRestart encode(final SmartCLIReader reader) {
        if (reader.hasNext("/pseudoNsfGracefulRestart")) {
            final NsfGracefulRestart nsf = new NsfGracefulRestart();
            nsf.setNsfMechanism(reader.getEnumValue(NsfMechanism.class, "/pseudoNsfGracefulRestart", "mechanism"));
            // Strict LSA checking comes from a different qualifier, /nsfIetf: a non-blank
            // mode-option gives true, while a null, empty or whitespace-only value gives false.
            nsf.setIetfStrictLsaChecking(StringUtils.isNotBlank(reader.peekValue("/nsfIetf", "mode-option")));
            return nsf;
        }
        return null;
    }
}
