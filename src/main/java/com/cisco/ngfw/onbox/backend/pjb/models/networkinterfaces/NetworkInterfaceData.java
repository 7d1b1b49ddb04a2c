/*
 * Builds the flat, all-string record that describes one network interface in cloud data, either
 * from an interface model object or from a map of values already read. The model constructor
 * derives each field from the interface and fills the rest with fixed defaults, while the map
 * constructor copies each key as a string. defaultInterfaceMode and stripSubId are the helpers the
 * model constructor uses to derive interfaceType and physicalInterface.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.networkinterfaces;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NetworkInterfaceData extends ObjectData {

    public String physicalInterface;
    public String deviceUuid;
    public String interfaceType;
    public String literal;
    public String mtu;
    public String group;
    public String securityZoneUuid;
    public String sensorPolicyUuid;
    public String subInterfaceId;
    public String vlanTag;

    /**
     * Extra nested values; the model constructor stores a "domain" entry here as a map holding
     * literal and uuid.
     */
    public HashMap<String,Object> attributes = new HashMap<>();

    /**
     * Converts from an interface model: name, uuid, MTU and hardware name are copied, group and
     * literal are set to "false", and securityZoneUuid is left null. The subinterface fields are
     * filled only when ifb is a SubInterface.
     */
    @JsonCreator
    public NetworkInterfaceData (InterfaceBase ifb) {
        super.setName(ifb.getName());

        // The hardware name loses everything from its first dot, so a subinterface named eth0.100
        // reports the parent eth0.
        this.physicalInterface = stripSubId(ifb.getHardwareName());
        this.deviceUuid        = ifb.getUuid();
        this.group             = "false";
        this.interfaceType     = defaultInterfaceMode(ifb);
        this.literal           = "false";
        // MTU is kept as decimal text, e.g. 1500 becomes "1500".
        this.mtu               = Integer.toString(ifb.getMtu());
        this.sensorPolicyUuid  = "961e4d32-fd8d-11e4-a8e5-190a39994445";

        HashMap<String, Object> domain = new HashMap<>();
        domain.put("literal","false");
        domain.put("uuid","e276abec-e0f2-11e3-8169-6d9ed49b625f");

        attributes.put("domain",domain);

        if ( SubInterface.class.isAssignableFrom(ifb.getClass()) ) {
            SubInterface subif = (SubInterface) ifb;

            this.subInterfaceId         = Long.toString(subif.getSubinterfaceId());

            // vlanTag stays null when the subinterface carries the NO_VLAN_ID marker, so a missing
            // tag shows as null rather than as the marker value.
            if (subif.getVlan() != SubInterface.NO_VLAN_ID) {
                this.vlanTag = Integer.toString(subif.getVlan());
            }
        }

    }

    /**
     * Physical interfaces report their configured mode lowercased, e.g. a mode printing as ROUTED
     * gives routed; null or any other interface kind falls back to routed.
     */
    public static String defaultInterfaceMode(InterfaceBase ifb) {
        if (null != ifb && ifb instanceof PhysicalInterface) {
            return ((PhysicalInterface) ifb).getMode().toString().toLowerCase();
        }

        return "routed";
    }

    /**
     * Returns the text before the first dot; StringUtils.split drops empty tokens, so leading dots
     * are skipped, and null passes through as null.
     */
    private static String stripSubId(String hardwareName) {
        if (hardwareName != null) {
            return StringUtils.split(hardwareName,".")[0];
        }

        return hardwareName;
    }

    /**
     * Builds the record from a map such as parsed cloud data: each value becomes its toString
     * form, and a missing or null key leaves that field null. The attributes map is not filled
     * here.
     */
    public NetworkInterfaceData(Map<String, Object> map) {
        Object o;

        o = map.get("uuid");
        setUuid(o == null ? null : o.toString());

        o = map.get("name");
        setName(o == null ? null : o.toString());

        o = map.get("physicalInterface");
        this.physicalInterface = o == null ? null : o.toString();

        o = map.get("deviceUuid");
        this.deviceUuid = o == null ? null : o.toString();

        o = map.get("deviceUuid");
        this.deviceUuid = o == null ? null : o.toString();

        o = map.get("interfaceType");
        this.interfaceType = o == null ? null : o.toString();

        o = map.get("literal");
        this.literal = o == null ? null : o.toString();

        o = map.get("mtu");
        this.mtu = o == null ? null : o.toString();

        o = map.get("group");
        this.group = o == null ? null : o.toString();

        o = map.get("securityZoneUuid");
        this.securityZoneUuid = o == null ? null : o.toString();

        o = map.get("sensorPolicyUuid");
        this.sensorPolicyUuid = o == null ? null : o.toString();

        o = map.get("subInterfaceId");
        this.subInterfaceId = o == null ? null : o.toString();

        o = map.get("vlanTag");
        this.vlanTag = o == null ? null : o.toString();
    }

}
