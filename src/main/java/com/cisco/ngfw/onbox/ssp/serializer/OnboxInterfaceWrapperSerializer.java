/*
 * Turns the physical interfaces in an OnboxInterfaceWrapper into the chassis port JSON. For each
 * PhysicalInterface, serialize builds an ExternalPort with name, admin state, duplex, speed or
 * auto-negotiation, and an rn derived from the hardware name by autoGenerateRn. It then wraps the
 * ports as Ports, then a fabricEthLan list of one PortTypes, then a fabricEthLanEp list, and
 * writes {"fabricEthLan": [...]}. Mapping failures for duplex or speed abort the whole
 * serialization as SSPCommunicationException.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.ssp.models.ExternalPort;
import com.cisco.ngfw.onbox.ssp.models.OnboxInterfaceWrapper;
import com.cisco.ngfw.onbox.ssp.models.PortTypes;
import com.cisco.ngfw.onbox.ssp.models.Ports;
import com.cisco.ngfw.onbox.ssp.models.enums.SSPInterfaceDuplex;
import com.cisco.ngfw.onbox.ssp.models.enums.SSPInterfaceSpeed;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OnboxInterfaceWrapperSerializer extends JsonSerializer<OnboxInterfaceWrapper> {

    private static Logger logger = LoggerFactory.getLogger(OnboxInterfaceWrapperSerializer.class);

    @Autowired
    InterfaceBaseService portsService;

    private static final String PHYS = "phys";
    private static final String SLOT = "slot";
    private static final String PORT = "port";

    /**
     * Selects the rn format in autoGenerateRn; only PHYSICAL_INTERFACE produces text.
     */
    public static enum InterfaceTypes {
        PHYSICAL_INTERFACE, PORT_CHANNEL
    };

    @Override
    public void serialize(OnboxInterfaceWrapper onboxInterfaceWrapper, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {
        logger.debug("Start of Serializer");

        List<ExternalPort> externalPortsList = new ArrayList<>();

        // Entries that are not PhysicalInterface, such as other InterfaceBase kinds, are skipped
        // and do not appear in the output.
        for (InterfaceBase physicalInterface : onboxInterfaceWrapper.getInterfaceBaseList()) {
            if (physicalInterface instanceof PhysicalInterface) {

                ExternalPort externalPort = new ExternalPort();
                externalPort.setName(physicalInterface.getHardwareName());
                externalPort.setAdminState(physicalInterface.isEnabled() ? "enabled" : "disabled");

                try {
                    // An unmappable duplex value stops serialization, rethrown with code 0 and the
                    // original message appended.
                    externalPort.setAdminDuplex(SSPInterfaceDuplex
                            .getSSPInterfaceDuplex(((PhysicalInterface) physicalInterface).getDuplexType()));
                } catch (ApplicationException appEx) {
                    throw new SSPCommunicationException(
                            "Exception while serializing interface duplex" + appEx.getMessage(), 0);
                }

                InterfaceSpeedType speedType = ((PhysicalInterface) physicalInterface).getSpeedType();

                // AUTO speed sends no admin speed and turns auto-negotiation on; any fixed speed
                // must map through SSPInterfaceSpeed or serialization fails.
                if (speedType == InterfaceSpeedType.AUTO) {
                    externalPort.setAdminSpeed(null);
                    externalPort.setAutoNeg("yes");
                } else {
                    try {
                        externalPort.setAdminSpeed(SSPInterfaceSpeed.getSSPInterfaceSpeed(speedType));
                    } catch (ApplicationException appEx) {
                        throw new SSPCommunicationException(
                                "Exception while serializing interface speed" + appEx.getMessage(), 0);
                    }
                    externalPort.setAutoNeg("no");

                }
                // A hardware name that autoGenerateRn cannot parse yields an empty rn rather than
                // an error.
                externalPort.setRn(autoGenerateRn(externalPort.getName(), InterfaceTypes.PHYSICAL_INTERFACE));
                externalPortsList.add(externalPort);

            }
        }

        PortTypes portTypes = new PortTypes();
        portTypes.setFabricEthLanEp(externalPortsList);

        List<PortTypes> portTypesList = new ArrayList<>();
        portTypesList.add(portTypes);

        Ports ports = new Ports();
        ports.setFabricEthLan(portTypesList);

        // Serialize the output
        gen.writeStartObject();
        gen.writeObjectField("fabricEthLan", ports.getFabricEthLan());
        gen.writeEndObject();
    }

    /**
     * Builds the rn from a "<name><slot>/<port>" interface name. For example, "Ethernet1/3" splits
     * into "Ethernet1" and "3"; the trailing digits of the first part give slot 1, so the result
     * is "phys-slot-1-port-3".
     */
    public static String autoGenerateRn(String interfaceName, InterfaceTypes type) {

        StringBuffer rn = new StringBuffer();

        // A null name or null type returns an empty string.
        if ((null != interfaceName) && (null != type)) {

            // The whole name must match, so "Ethernet1/3/1" or a name with no digit before the
            // slash is rejected.
            String pattern = "(\\w+\\d+)\\/(\\d+)";
            String slotId = null;
            String portId = null;

            if (interfaceName.matches(pattern)) {

                String[] arr = StringUtils.split(interfaceName, "/");
                // Takes only the trailing digit run of the first part as the slot, e.g.
                // "Ethernet12" gives "12".
                Pattern p = Pattern.compile("[0-9]+$");
                Matcher m = p.matcher(arr[0]);
                if (m.find()) {
                    slotId = m.group();
                }
                portId = arr[1];

                switch (type) {

                case PHYSICAL_INTERFACE:
                    rn.append(PHYS).append('-').append(SLOT).append('-').append(slotId).append('-').append(PORT)
                            .append('-').append(portId);
                    break;

                // PORT_CHANNEL has no rn format, so an empty string is returned.
                case PORT_CHANNEL:
                    break;

                default:
                    logger.error("Interface Type not supported");
                    break;
                }

            } else {
                logger.error(
                        "Interface name does not match the required regular expression, rn cannot be auto generated.");
            }
        }

        // The result is empty for every case except a matching PHYSICAL_INTERFACE name.
        return rn.toString();
    }

}
