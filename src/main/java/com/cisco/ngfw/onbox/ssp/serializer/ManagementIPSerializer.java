/*
 * Writes the management IP settings into the chassis JSON by editing the fetched tree directly
 * rather than merging a separate update. serializeWithType takes the chassis tree from
 * ManagementIPService. It overwrites the IPv4 fields of the first networkElement entry and
 * replaces or creates its IPv6 address list. It then sets the first commDhcpCtl entry from the
 * DHCP server settings and writes the whole edited tree. Empty or missing inputs are replaced by
 * all-zero IPv4 or "::" IPv6 values, so every field the code touches is always written.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.MgmtIPv6IfAddr;
import com.cisco.ngfw.onbox.ssp.service.ManagementIPService;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManagementIPSerializer extends JsonSerializer<ManagementIP> {

    @Autowired
    ManagementIPService managementIPService;

    @Autowired
    SSPObjectMapper sspObjectMapper;

    /**
     * The text form of the wildcard address of an unbound socket address, used to blank the DHCP
     * range when the server is off.
     */
    private final static String IPV4_SSP_EMPTY = new InetSocketAddress(0).getAddress().getHostAddress();

    private static Logger logger = LoggerFactory.getLogger(ManagementIPSerializer.class);

    @Override
    public void serialize(ManagementIP value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {

    }

    @Override
    public void serializeWithType(ManagementIP value, JsonGenerator gen, SerializerProvider serializers,
            TypeSerializer typeSer) throws IOException {
        // The chassis tree is assumed to be a JSON object and is changed in place, so the written
        // output is this same tree.
        ObjectNode chassisJson = (ObjectNode) managementIPService.getJsonNodeFromChassis();
        // Only the first networkElement entry is edited; if the key is absent, get returns null
        // and the next call throws.
        ObjectNode networkElement = (ObjectNode) chassisJson.get("networkElement").get(0);
        // Read before any edits so the branch further down can tell whether the chassis already
        // has an IPv6 config.
        JsonNode ipv6 = networkElement.get("mgmtIPv6IfConfig");
        networkElement.put("oobIfIp",value.getIpv4Address());
        String ipMaskStr = null;
        logger.info("db ipMask: "+value.getIpv4NetMask());
        if(value.getIpv4NetMask()!=null &&  !value.getIpv4NetMask().isEmpty() && !"0.0.0.0".equals(value.getIpv4NetMask())){
           IPMask ipMask= IPMask.parseSubnetMask(value.getIpv4NetMask());
           ipMaskStr = ipMask.toString(); 
        } else {
            ipMaskStr ="0.0.0.0";
        }
        networkElement.put("oobIfMask", ipMaskStr);
        String gatewayStr = value.getIpv4Gateway();
        if(gatewayStr==null||"".equals(gatewayStr)){
            gatewayStr ="0.0.0.0";
        }
        logger.info("db gateway: "+gatewayStr);
        networkElement.put("oobIfGw",gatewayStr);
        networkElement.put("oobIfGwUseDp", value.getRouteInternally()?"yes":"no");
        // Any mode other than DHCP, including null, is sent as "static".
        networkElement.put("oobBootProto",ManagementIP.ipMode.DHCP.equals(value.getIpv4Mode())?"dhcp":"static");

        List<MgmtIPv6IfAddr> iPv6IfAddrList = new ArrayList<MgmtIPv6IfAddr>();

        // With an IPv6 address, one entry carries it, its gateway (or "::" when none), prefix,
        // route flag and mode.
        if(value.getIpv6Address() != null && value.getIpv6Address().length() != 0) {
            MgmtIPv6IfAddr mgmtIPv6IfAddr = new MgmtIPv6IfAddr();
            mgmtIPv6IfAddr.setAddr(value.getIpv6Address());
            if(value.getIpv6Gateway() != null && !value.getIpv6Gateway().isEmpty()) {
                mgmtIPv6IfAddr.setDefGw(value.getIpv6Gateway());
            } else {
                mgmtIPv6IfAddr.setDefGw("::");
            }
            mgmtIPv6IfAddr.setPrefix(String.valueOf(value.getIpv6Prefix()));
            mgmtIPv6IfAddr.setDefGwUseDp(value.getRouteInternally()?"yes":"no");
            mgmtIPv6IfAddr.setBootProto(ManagementIP.ipMode.DHCP.equals(value.getIpv6Mode())?"dhcp":"static");
            iPv6IfAddrList.add(mgmtIPv6IfAddr);
        } else {
            // Without an IPv6 address, a "::"/64 entry is still built, so the list sent always has
            // exactly one element.
            MgmtIPv6IfAddr mgmtIPv6IfAddr = new MgmtIPv6IfAddr();
            mgmtIPv6IfAddr.setAddr("::");
            mgmtIPv6IfAddr.setDefGw("::");
            mgmtIPv6IfAddr.setPrefix("64");
            mgmtIPv6IfAddr.setDefGwUseDp(value.getRouteInternally()?"yes":"no");
            mgmtIPv6IfAddr.setBootProto(ManagementIP.ipMode.DHCP.equals(value.getIpv6Mode())?"dhcp":"static");
            iPv6IfAddrList.add(mgmtIPv6IfAddr);
        }
        JsonNode ipv6JsonTree = sspObjectMapper.valueToTree(iPv6IfAddrList);
        // If the chassis has no mgmtIPv6IfConfig, a one-element array is made holding an object
        // with the address list; otherwise only mgmtIPv6IfAddr of its first element is replaced.
        if (ipv6 == null) {
            ObjectNode mgmtIPv6IfConfig = sspObjectMapper.createObjectNode();
            mgmtIPv6IfConfig.set("mgmtIPv6IfAddr", ipv6JsonTree);
            ArrayNode mgmtIPv6IfConfigList = sspObjectMapper.createArrayNode();
            mgmtIPv6IfConfigList.add(mgmtIPv6IfConfig);
            networkElement.set("mgmtIPv6IfConfig", mgmtIPv6IfConfigList);
        } else {
            ((ObjectNode) ipv6.get(0)).replace("mgmtIPv6IfAddr", ipv6JsonTree);
        }

        ObjectNode commDhcpCtl = (ObjectNode) chassisJson.get("commDhcpCtl").get(0);
        if (value.getdhcpServerEnabled()){
            String[] dhcpPool = value.getdhcpServerAddressPool().split("-");
            commDhcpCtl.put("dhcpAdminState","dhcp-server-enabled");
            commDhcpCtl.put("dhcpdIpRangeStart",dhcpPool[0]);
            commDhcpCtl.put("dhcpdIpRangeEnd",dhcpPool[1]);
        } else {
            commDhcpCtl.put("dhcpAdminState","dhcp-server-disabled");
            commDhcpCtl.put("dhcpdIpRangeStart",IPV4_SSP_EMPTY);
            commDhcpCtl.put("dhcpdIpRangeEnd",IPV4_SSP_EMPTY);
        }

        // writeTree sends the full chassis tree, including every field the code did not touch.
        gen.writeTree(chassisJson);
    }
}
