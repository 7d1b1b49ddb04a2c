/*
 * Shared base for encoders of redistributed routing protocols. Subclasses supply the tag, subnets
 * and route-map qualifiers and the route metric encoder for either classful or classless mode, and
 * the protected encode fills the common fields from them. The boolean passed to encode goes
 * unchanged to each of the four lookups, so one subclass can serve both modes.
 */
package com.cisco.ngfw.onbox.backend.encoders.common;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.backend.encoders.ospf.RouteMetricEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;

/**
 * Encoder for the attributes common to redistributed protocols
 *
 */
public abstract class RedistributeProtocolEncoder extends BaseEncoder<RedistributeProtocol> {

    /**
     * Encodes classful protocols
     */
    protected abstract <T extends RedistributeProtocol> T encodeClassfulProtocol(T routingProtocol, SmartCLIReader reader);

    /**
     * Encodes classless protocols
     */
    protected abstract <T extends RedistributeProtocol> T encodeClasslessProtocol(T routingProtocol, SmartCLIReader reader);

    /**
     * Returns the tag qualifier
     */
    protected abstract String getTagQualifier(boolean classfulProtocol);

    /**
     * Returns the subnets qualifier
     */
    protected abstract String getSubnetsQualifier(boolean classfulProtocol);

    /**
     * Returns the route-map qualifier
     */
    protected abstract String getRouteMapQualifier(boolean classfulProtocol);

    /**
     * Returns the route metric encoder
     */
    protected abstract RouteMetricEncoder getRouteMetricEncoder(boolean classfulProtocol);

    /**
     * Base encode()
     */
    protected <T extends RedistributeProtocol> T encode(boolean classfulProtocol, T routingProtocol, SmartCLIReader reader) {
        // Subnets is a presence flag, true when the subnets qualifier has a next line.
        routingProtocol.setSubnets(reader.hasNext(getSubnetsQualifier(classfulProtocol)));
        // The reader turns the route-map name into a RouteMap entity, which is what the protocol
        // stores, not the name text.
        routingProtocol.setRouteMap(reader.getEntityValue(RouteMap.class, getRouteMapQualifier(classfulProtocol), "route-map"));
        // Tag numbers are read as long values from the tag-number field.
        routingProtocol.setTagNumber(reader.getLongValue(getTagQualifier(classfulProtocol), "tag-number"));
        routingProtocol.setRouteMetric(getRouteMetricEncoder(classfulProtocol).encode(reader));

        // The object passed in is returned, typed as the caller's own subclass T, so no cast is
        // needed.
        return routingProtocol;
    }
}
