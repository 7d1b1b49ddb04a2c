/*
 * Maps each port object class to a fixed protocol number, built once into an unmodifiable map when
 * the class loads.
 */
package com.cisco.ngfw.onbox.backend.pjb.models;

import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PortProtocolMap {

    /**
     * Wrapped as unmodifiable, so any put or remove on it throws UnsupportedOperationException.
     */
    private static final Map<Class<?>, Integer> portToProtocolMap = createMap();

    private static Map<Class<?>, Integer> createMap() {
        Map<Class<?>, Integer> theMap = new HashMap<>();
        theMap.put(ICMPv4PortObject.class, 1);
        theMap.put(ICMPv6PortObject.class, 58);
        theMap.put(TCPPortObject.class, 6);
        theMap.put(UDPPortObject.class, 17);
        return Collections.unmodifiableMap(theMap);
    }

    /**
     * Lookup is by exact Class, so getProtocol(TCPPortObject.class) returns 6, while a subclass or
     * any unlisted class returns null.
     */
    public static Integer getProtocol(Class<?> clazz) {
        return portToProtocolMap.get(clazz);
    }
}
