/*
 * Base for the network entries of a policy rule, holding a type, a value and a name; subclasses
 * set these fields directly, and instances can also be copied or read from a string-keyed map.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.networks;

import java.util.Map;

public class BaseNetwork {
    protected BaseNetworkType type;
    protected String value;
    protected String name;

    public BaseNetworkType getType() {
        return this.type;
    }

    public void setType(final BaseNetworkType type) {
        this.type = type;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Copies the three fields by reference; a null source throws NullPointerException.
     */
    public BaseNetwork(final BaseNetwork network) {
        this.type = network.type;
        this.name = network.name;
        this.value = network.value;
    }

    public BaseNetwork() {

    }

    /**
     * Each entry is converted with toString, or left null when absent; an unknown type string
     * makes BaseNetworkType.get throw ApplicationException out of this constructor.
     */
    public BaseNetwork(final Map<String, Object> map) {
        Object mapGet = null;
        mapGet = map.get("value");
        this.value = (mapGet == null) ? null : mapGet.toString();
        mapGet = map.get("name");
        this.name = (mapGet == null) ? null : mapGet.toString();
        mapGet = map.get("type");
        this.type = (mapGet == null) ? null : BaseNetworkType.get(mapGet.toString());
    }
}
