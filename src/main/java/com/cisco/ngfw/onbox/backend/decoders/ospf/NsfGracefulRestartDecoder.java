/*
 * Turns the chosen non-stop-forwarding mechanism into CLI settings. It records the mechanism, adds
 * the strict LSA checking option for the IETF-based mechanisms, and then enables one fixed set of
 * four capability qualifiers for that mechanism. A null graceful-restart object writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.NsfGracefulRestart;
import com.cisco.ngfw.onbox.models.routing.ospf.NsfMechanism;

import org.springframework.stereotype.Component;

@Component
public class NsfGracefulRestartDecoder extends BaseDecoder<NsfGracefulRestart> {

    @Override
    public void decode(NsfGracefulRestart nsfGracefulRestart, SmartCLIWriter writer){
        if(nsfGracefulRestart != null){
            writer.setValue("/pseudoNsfGracefulRestart","mechanism",nsfGracefulRestart.getNsfMechanism());

            // Switching on a null mechanism throws NullPointerException, so a non-null object must
            // carry a mechanism; CISCO and NONE fall through without a case here.
            switch(nsfGracefulRestart.getNsfMechanism()){
                case IETF:
                case BOTH:
                    // The check is by identity with Boolean.TRUE, so a null flag counts as not
                    // set.
                    if(nsfGracefulRestart.getIetfStrictLsaChecking() == Boolean.TRUE) {
                        writer.setValue("/nsfIetf", "mode-option", "strict-lsa-checking");
                    }
                    break;
            }

            // Only the check that matches the mechanism passes, so each of CISCO, IETF, BOTH and
            // NONE enables exactly one of these four-qualifier groups; for example, IETF enables
            // /opaqueCapability, /nsfIetf, /noNsfCisco and /noLlsCapability.
            writer.enableIfTrue(nsfGracefulRestart.getNsfMechanism() == NsfMechanism.CISCO,"/llsCapability",
                    "/nsfCisco","/noNsfIetf","/noOpaqueCapability");

            writer.enableIfTrue(nsfGracefulRestart.getNsfMechanism() == NsfMechanism.IETF,"/opaqueCapability",
                    "/nsfIetf","/noNsfCisco","/noLlsCapability");

            writer.enableIfTrue(nsfGracefulRestart.getNsfMechanism() == NsfMechanism.BOTH,"/llsCapability",
                    "/nsfCisco","/opaqueCapability","/nsfIetf");

            writer.enableIfTrue(nsfGracefulRestart.getNsfMechanism() == NsfMechanism.NONE,"/noNsfCisco",
                    "/noLlsCapability","/noNsfIetf","/noOpaqueCapability");
        }
    }
}
