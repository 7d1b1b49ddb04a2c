/*
 * Collects every interface listed under "/passiveInclude" into an EigrpPassiveInterfaces marked
 * passive. It is the counterpart of the active-interfaces encoder, which reads "/passiveExclude"
 * and sets passive to false.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpPassiveInterfaces;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EigrpPassiveInterfacesEncoder extends BaseEncoder<EigrpPassiveInterfaces> {

    @Override
    public EigrpPassiveInterfaces encode(SmartCLIReader reader) {

        EigrpPassiveInterfaces passiveInterfaces = new EigrpPassiveInterfaces();
        passiveInterfaces.setPassive(true);
        // The list is created before the loop, so members is an empty list rather than null when
        // no entry exists. Entries keep the order in which the reader reports them.
        List<AddressableNetworkInterface> networkInterfaces = new ArrayList<AddressableNetworkInterface>();
        while (reader.hasNext("/passiveInclude")) {
            AddressableNetworkInterface addressableNetworkInterface = reader.getEntityValue(AddressableNetworkInterface.class,
                    "/passiveInclude", "interface");
            networkInterfaces.add(addressableNetworkInterface);
        }
        passiveInterfaces.setMembers(networkInterfaces);

        return passiveInterfaces;

    }
}
