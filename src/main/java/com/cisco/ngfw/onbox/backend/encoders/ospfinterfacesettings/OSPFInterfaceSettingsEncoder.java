/*
 * Encodes an OSPF interface settings model by resolving the selected interface from
 * /ospfInterface. It then hands the same reader to the protocol configuration encoder, which in
 * turn pulls authentication and lost-neighbor detection. The chain runs interface settings, then
 * protocol configuration, then authentication and the detection mechanism, all on one shared
 * reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OSPFInterfaceSettingsEncoder extends BaseEncoder<OSPFInterfaceSettings> {

    private OSPFProtocolConfigurationEncoder ospfProtocolConfigurationEncoder;

    @Autowired
    public OSPFInterfaceSettingsEncoder(OSPFProtocolConfigurationEncoder ospfProtocolConfigurationEncoder) {
        this.ospfProtocolConfigurationEncoder = ospfProtocolConfigurationEncoder;
    }

    @Override
    public OSPFInterfaceSettings encode(final SmartCLIReader reader) {
        final OSPFInterfaceSettings ospfInterfaceSettings = new OSPFInterfaceSettings();
        // The interface is resolved as an AddressableNetworkInterface entity rather than as a raw
        // value.
        ospfInterfaceSettings.setDeviceInterface(reader.getEntityValue(AddressableNetworkInterface.class, "/ospfInterface", "select-interface"));
        ospfInterfaceSettings.setOspfProtocolConfiguration(ospfProtocolConfigurationEncoder.encode(reader));
        return ospfInterfaceSettings;
    }
}
