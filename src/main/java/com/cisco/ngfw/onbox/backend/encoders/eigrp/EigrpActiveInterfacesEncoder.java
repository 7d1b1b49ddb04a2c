/*
 * Collects every interface listed under "/passiveExclude" into an EigrpActiveInterfaces marked
 * non-passive. It mirrors the passive-interfaces encoder, which reads "/passiveInclude" and sets
 * passive to true.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpActiveInterfaces;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EigrpActiveInterfacesEncoder extends BaseEncoder<EigrpActiveInterfaces> {

    @Override
    public EigrpActiveInterfaces encode(SmartCLIReader reader) {

        EigrpActiveInterfaces activeInterfaces = new EigrpActiveInterfaces();
        activeInterfaces.setPassive(false);
        // The list is created before the loop, so members is an empty list rather than null when
        // no entry exists. Entries keep the order in which the reader reports them.
        List<AddressableNetworkInterface> addressableNetworkInterfaces = new ArrayList<>();
        while (reader.hasNext("/passiveExclude")) {
            AddressableNetworkInterface addressableNetworkInterface = reader.getEntityValue(AddressableNetworkInterface.class,
                    "/passiveExclude", "interface");
            addressableNetworkInterfaces.add(addressableNetworkInterface);
        }
        activeInterfaces.setMembers(addressableNetworkInterfaces);

        return activeInterfaces;

    }
}
