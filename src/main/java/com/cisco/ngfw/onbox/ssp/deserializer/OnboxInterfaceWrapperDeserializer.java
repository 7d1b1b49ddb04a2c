/*
 * Converts an SSP external-ports payload into an OnboxInterfaceWrapper holding one
 * PhysicalInterface per port. SSPDeserializerFactory maps requests for InterfaceBase to this class
 * through its deserializerMap entry. Unlike the sibling deserializers, the work here happens in
 * deserialize: it binds the stream to Ports, walks each fabricEthLan entry and each of its
 * fabricEthLanEp ports, and maps admin state, name, speed and duplex. Any missing list or
 * unmappable speed or duplex value becomes an SSPCommunicationException, so one bad port fails the
 * whole result.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.ExternalPort;
import com.cisco.ngfw.onbox.ssp.models.OnboxInterfaceWrapper;
import com.cisco.ngfw.onbox.ssp.models.PortTypes;
import com.cisco.ngfw.onbox.ssp.models.Ports;
import com.cisco.ngfw.onbox.ssp.models.enums.SSPInterfaceDuplex;
import com.cisco.ngfw.onbox.ssp.models.enums.SSPInterfaceSpeed;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Custom deserializer class.
 */
@Component
public class OnboxInterfaceWrapperDeserializer extends JsonDeserializer<OnboxInterfaceWrapper> {

    private static Logger logger = LoggerFactory.getLogger(OnboxInterfaceWrapperDeserializer.class);

    @Autowired
    SSPObjectMapper sspObjectMapper;

/*
    This method performs custom deserialization of SSP interface externalPorts resource.
*/
    @Override
    public OnboxInterfaceWrapper deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        logger.debug("Start of Deserializer");

        // Collects the interfaces across all port types. The final order is port-type order, then
        // port order within each type.
        ArrayList<InterfaceBase> interfaceBaseList = new ArrayList<>();
        PhysicalInterface physicalInterface;
        Ports ports = sspObjectMapper.readValue(p, Ports.class);

        // Only a null fabricEthLan list is rejected. An empty list passes and yields a wrapper
        // with an empty interface list.
        if (null == ports.getFabricEthLan()){
            throw new SSPCommunicationException("Missing external ports fabricEthLan in response", 0);
        }

        // get the externalPorts
        List<PortTypes> portTypes = ports.getFabricEthLan();
        List<ExternalPort> externalPortList;
        for (PortTypes portType : portTypes) {
            // Each port type must carry at least one port. One empty entry fails the call even if
            // other entries have ports.
            if (null == portType.getFabricEthLanEp() || portType.getFabricEthLanEp().size() == 0) {
                throw new SSPCommunicationException("Missing external ports fabricEthLanEp in response", 0);
            }
            externalPortList = portType.getFabricEthLanEp();
            for (ExternalPort externalPort : externalPortList) {
                physicalInterface = new PhysicalInterface();
                // Enabled unless the admin state is exactly "disabled"; a null admin state throws
                // NullPointerException.
                physicalInterface.setEnabled(!externalPort.getAdminState().equals("disabled"));
                physicalInterface.setHardwareName(externalPort.getName());
                try {
                    // Conversion takes two steps: getEnum turns the raw admin speed string into an
                    // SSPInterfaceSpeed, and getInterfaceSpeed turns that into the model's speed
                    // type. An ApplicationException from either step is rethrown with its message
                    // appended.
                    physicalInterface.setSpeedType(SSPInterfaceSpeed.getInterfaceSpeed(SSPInterfaceSpeed.getEnum(externalPort.getAdminSpeed())));
                } catch (ApplicationException e) {
                    throw new SSPCommunicationException("Exception while deserializing interface speed " + e.getMessage(), 0);
                }
                try {
                    // Duplex uses the same two-step mapping and rewrapping as speed.
                    physicalInterface.setDuplexType(SSPInterfaceDuplex.getInterfaceDuplexType(SSPInterfaceDuplex.getEnum(externalPort.getAdminDuplex())));
                } catch (ApplicationException e) {
                    throw new SSPCommunicationException("Exception while deserializing interface duplex" + e.getMessage(), 0);
                }
                interfaceBaseList.add(physicalInterface);
            }
        }
        // Wraps the flat list so callers that asked for InterfaceBase receive every interface in
        // one object.
        OnboxInterfaceWrapper onboxInterfaceWrapper = new OnboxInterfaceWrapper();
        onboxInterfaceWrapper.setInterfaceBaseList(interfaceBaseList);
        return onboxInterfaceWrapper;
    }
}
