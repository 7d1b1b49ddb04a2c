/*
 * Writes OSPF settings for one interface. It selects the device interface on the writer, then
 * passes the protocol configuration to its decoder with the same writer, so those values are
 * written after the interface selection.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OSPF Interface Settings decoder.
 */
@Component
public class OSPFInterfaceSettingsDecoder extends BaseDecoder<OSPFInterfaceSettings> {

    private OSPFProtocolConfigurationDecoder ospfProtocolConfigurationDecoder;

    @Autowired
    public OSPFInterfaceSettingsDecoder(OSPFProtocolConfigurationDecoder ospfProtocolConfigurationDecoder) {
        this.ospfProtocolConfigurationDecoder = ospfProtocolConfigurationDecoder;
    }

    @Override
    public void decode(final OSPFInterfaceSettings entity, SmartCLIWriter writer) {
        // Set the selected interface
        writer.setValue("/ospfInterface","select-interface",entity.getDeviceInterface());

        // A null protocol configuration writes nothing further, since that decoder checks for
        // null; entity itself has no null check above, so a null settings object throws.
        ospfProtocolConfigurationDecoder.decode(entity.getOspfProtocolConfiguration(), writer);
    }
}
