/*
 * Converts an SSP management-IP JSON payload into the ManagementIP model. deserializeWithType
 * binds the whole stream to SSPManagementIP through the injected SSPObjectMapper. It then reads
 * the first network element, the first IPv6 address entry (or a placeholder) and the first DHCP
 * control entry, and copies their fields into a new ManagementIP. The steps run in a fixed order,
 * and later blocks overwrite fields that earlier ones set: the gateway clean-up, the
 * route-internally block and the DHCP block all replace earlier values.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.CommDhcpCtl;
import com.cisco.ngfw.onbox.ssp.models.MgmtIPv6IfAddr;
import com.cisco.ngfw.onbox.ssp.models.NetworkElement;
import com.cisco.ngfw.onbox.ssp.models.SSPManagementIP;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ManagementIPDeserializer extends JsonDeserializer<ManagementIP> {

    /**
     * Injected from the property any.incoming.address. It is compared with both the raw
     * out-of-band address and the resulting IPv4 gateway to detect an unset value.
     */
    @Value("${any.incoming.address}")
    private String inaddr_any;

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public ManagementIP deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        return null;
    }

    @Override
    public ManagementIP deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException {
        // Consumes the full current JSON value from p, so every later step works on the bound
        // SSPManagementIP rather than the parser.
        SSPManagementIP mgmtIP = sspObjectMapper.readValue(p, SSPManagementIP.class);

        //these objects cannot be null
        NetworkElement networkElem= mgmtIP.getNetworkElement().get(0);
        MgmtIPv6IfAddr mgmtIPv6IfAddr;
        List<MgmtIPv6IfAddr> iPv6IfAddrList = mgmtIP.getMgmtIPv6IfAddr();
        // having mgmtIPv6IfAddr as null is allowed and the default value for address is "::".
        if(iPv6IfAddrList == null || iPv6IfAddrList.size() == 0){
            // The placeholder has address "::", so the IPv6 block below takes its null branch. Its
            // boot protocol is unset, so IPv6 mode ends up STATIC.
            mgmtIPv6IfAddr = new MgmtIPv6IfAddr();
            mgmtIPv6IfAddr.setAddr("::");
        }
        else{
            mgmtIPv6IfAddr = mgmtIP.getMgmtIPv6IfAddr().get(0);
        }

        ManagementIP mgmtIPEntity = new ManagementIP();

        // Because equals is called on the injected value, a null out-of-band address falls into
        // the else branch and is copied as null.
        if(inaddr_any.equals(networkElem.getOobIfIp())) {
            // management ip is 0.0.0.0
            mgmtIPEntity.setIpv4Address("");
            mgmtIPEntity.setIpv4Gateway("");
            mgmtIPEntity.setIpv4NetMask("");
            // This value is always replaced by the DHCP block at the end of the method.
            mgmtIPEntity.setdhcpServerEnabled(false);
        } else {
            mgmtIPEntity.setIpv4Address(networkElem.getOobIfIp());
            mgmtIPEntity.setIpv4Gateway(networkElem.getOobIfGw());
            mgmtIPEntity.setIpv4NetMask(networkElem.getOobIfMask());
        }

        // Only the exact lowercase string "dhcp" selects DHCP. Null, "static" or "DHCP" all give
        // STATIC.
        if("dhcp".equals(networkElem.getOobBootProto())) {
            mgmtIPEntity.setIpv4Mode(ManagementIP.ipMode.DHCP);
        }
        else{
            mgmtIPEntity.setIpv4Mode(ManagementIP.ipMode.STATIC);
        }
        // This runs after the IPv4 block, so a gateway equal to inaddr_any is blanked even when
        // the address itself was copied.
        if(inaddr_any.equals(mgmtIPEntity.getIpv4Gateway())){
            mgmtIPEntity.setIpv4Gateway("");
        }

        // Route Internally
        if("yes".equals(networkElem.getOobIfGwUseDp())){
            mgmtIPEntity.setRouteInternally(true);
            // When "yes" is set, both gateways are cleared. The IPv6 block below still runs
            // afterwards and sets the IPv6 gateway again in both of its branches.
            mgmtIPEntity.setIpv4Gateway("");
            mgmtIPEntity.setIpv6Gateway("");
        }
        else{
            mgmtIPEntity.setRouteInternally(false);
        }

        // IPV6 parameters
        if(mgmtIPv6IfAddr.getAddr().equals("::")){
            mgmtIPEntity.setIpv6Address(null);
            mgmtIPEntity.setIpv6Gateway(null);
            mgmtIPEntity.setIpv6Prefix(null);
        }
        else{
            mgmtIPEntity.setIpv6Address(mgmtIPv6IfAddr.getAddr());
            // A "::" default gateway becomes "", so a configured address without a gateway yields
            // an empty string rather than null.
            if("::".equals(mgmtIPv6IfAddr.getDefGw())){
                mgmtIPEntity.setIpv6Gateway("");
            }
            else{
                mgmtIPEntity.setIpv6Gateway(mgmtIPv6IfAddr.getDefGw());
            }
            if(mgmtIPv6IfAddr.getPrefix() == null) {
                mgmtIPEntity.setIpv6Prefix(null);
            } else {
                // The prefix arrives as a string; for example, "64" becomes 64. A non-numeric
                // value throws NumberFormatException out of the deserializer.
                mgmtIPEntity.setIpv6Prefix(Integer.parseInt(mgmtIPv6IfAddr.getPrefix()));
            }
        }

        if("dhcp".equals(mgmtIPv6IfAddr.getBootProto())) {
            mgmtIPEntity.setIpv6Mode(ManagementIP.ipMode.DHCP);
        }
        else{
            mgmtIPEntity.setIpv6Mode(ManagementIP.ipMode.STATIC);
        }
        // Takes only the first DHCP control entry; the list must be present and non-empty.
        CommDhcpCtl commDhcpCtl = mgmtIP.getCommDhcpCtl().get(0);

        // set only if the dhcp server is enabled
        if("dhcp-server-enabled".equals(commDhcpCtl.getDhcpAdminState())){
            mgmtIPEntity.setdhcpServerEnabled(true);
            mgmtIPEntity.setdhcpServerAddressPool(commDhcpCtl.getDhcpdIpRangeStart() + "-" + commDhcpCtl.getDhcpdIpRangeEnd());
        }
        // else just set the values to false/null
        else {
            mgmtIPEntity.setdhcpServerEnabled(false);
            mgmtIPEntity.setdhcpServerAddressPool(null);
        }
        return mgmtIPEntity;
    }
}
