/*
 * Holds one port entry of an access rule. Each entry has a kind (single object or group), an
 * identifying value, a name, a port or type number, a code and an IP protocol number. Subclass
 * constructors fill these fields from JSON, the map constructor fills them from a generic
 * key/value map, and the getters and setters expose them afterwards.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.ports;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

public class BasePortData implements PerlObjectData {
    private PortType type;
    private String value;
    private String name;
    private boolean containsExactlyOnePort;

    /**
     * Protected so subclass constructors can assign port, code and protocol directly; all three
     * stay null until something sets them.
     */
    protected String port;
    protected String code;
    protected Integer protocol;

    @JsonCreator
    public BasePortData() {
    }

    public BasePortData(BasePortData port) {
        this.type = port.type;
        this.name = port.name;
        this.value = port.value;
        this.port = port.port;
        this.protocol = port.protocol;
    }

    /**
     * Reads each key through toString, and a missing or null key leaves its field null. For
     * example {"port": 443, "type": "object"} gives port "443", type OBJECT and protocol null. A
     * non-numeric protocol throws NumberFormatException, and an unknown type string makes
     * PortType.get throw ApplicationException.
     */
    public BasePortData(Map<String, Object> map) {
        Object mapGet = null;
        mapGet = map.get("port");
        this.port = mapGet == null ? null : mapGet.toString();

        mapGet = map.get("value");
        this.value = mapGet == null ? null : mapGet.toString();

        mapGet = map.get("name");
        this.name = mapGet == null ? null : mapGet.toString();

        mapGet = map.get("type");
        this.type = mapGet == null ? null : PortType.get(mapGet.toString());

        mapGet = map.get("protocol");
        this.protocol = mapGet == null ? null : Integer.valueOf(Integer.parseInt(mapGet.toString()));
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getProtocol() {
        return protocol;
    }

    public void setProtocol(Integer protocol) {
        this.protocol = protocol;
    }

    public PortType getType() {
        return type;
    }

    public void setType(PortType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isContainsExactlyOnePort() {
        return containsExactlyOnePort;
    }

    public void setContainsExactlyOnePort(boolean containsExactlyOnePort) {
        this.containsExactlyOnePort = containsExactlyOnePort;
    }
}
