/*
 * Chooses between the active and passive interface encoders for EIGRP routing interfaces and
 * returns the result of whichever one it delegates to.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpRoutingInterfaces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EigrpRoutingInterfacesEncoder extends BaseEncoder<EigrpRoutingInterfaces> {

    /**
     * Both delegates arrive through constructor injection and are reused on every encode call.
     */
    private EigrpActiveInterfacesEncoder activeInterfacesEncoder;
    private EigrpPassiveInterfacesEncoder passiveInterfacesEncoder;

    @Autowired
    public EigrpRoutingInterfacesEncoder(EigrpActiveInterfacesEncoder activeInterfacesEncoder, EigrpPassiveInterfacesEncoder passiveInterfacesEncoder) {
        this.activeInterfacesEncoder = activeInterfacesEncoder;
        this.passiveInterfacesEncoder = passiveInterfacesEncoder;
    }

    @Override
    public EigrpRoutingInterfaces encode(SmartCLIReader reader) {
        if (reader.hasNext("/pseudoPassiveIntfOptions")) {
            String parameter = reader.getValue("/pseudoPassiveIntfOptions", "parameters");
            // Only the exact value "active" selects the active encoder. Any other value goes to
            // the passive encoder, the same as when no options entry exists. That includes null,
            // since equals is called on the literal.
            if ("active".equals(parameter)) {
                return activeInterfacesEncoder.encode(reader);
            } else {
                return passiveInterfacesEncoder.encode(reader);
            }
        }

        // it will be passive by default
        return passiveInterfacesEncoder.encode(reader);
    }
}
