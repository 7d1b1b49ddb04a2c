/*
 * Holds the message template keys reported by ECMP zone and ECMP route validation; as interface
 * fields they are implicitly static final, and callers pass them to MessageData or use them as
 * constraint message templates.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * Encapsulates all the message template names for ECMP Zone and associated routes
 */
public interface ECMPZoneCrudMessageTemplateNames {
    /* Field Validation Messages */
    public String VAL_MAX_ECMP_ZONE_COUNT_REACHED = "VAL.maxECMPZoneCountReached";
    public String VAL_ECMP_ZONE_CANNOT_BE_DELETED_IF_ECMP_ROUTES_EXISTS = "VAL.zoneCannotBeDeletedIfECMPRouteExists";
    public String VAL_INTERFACE_WITH_ECMP_STATIC_ROUTES = "VAL.interfaceWithECMPStaticRoutes";
    /**
     * ECMPZone attaches this to its Size constraint, so a zone holding more than 8 interfaces
     * fails validation.
     */
    public String VAL_MAX_INTERFACE_LIMIT_IN_EACH_ZONE = "VAL.maxInterfaceLimitInsideZone";
    public String VAL_INVALID_MANAGEMENT_INTERFACE = "VAL.invalidManagementInterface";
    public String VAL_CANNOT_BE_ETHER_CHANNEL_MEMBERS = "VAL.cannotBeEtherChannelMemberInterfaces";
    /**
     * ECMPZone reports this when an interface is not a physical, sub or EtherChannel interface.
     */
    public String VAL_INVALID_INTERFACE_SELECTED = "VAL.invalidInterfaceSelected";
    public String VAL_INVALID_INTERFACE_MODE = "VAL.invalidInterfaceMode";
    public String VAL_DUPLICATE_ECMP_ZONE_INTERFACE = "VAL.duplicateECMPZone";
    public String VAL_EMPTY_INTERFACE_NAME_NOT_ALLOWED = "VAL.emptyInterfaceNameNotAllowed";
    public String VAL_CANNOT_ADD_RAVPN_INTERFACE = "VAL.cannotAddRaVPNInterface";
    public String VAL_CANNOT_ADD_S2S_VPN_INTERFACES = "VAL.cannotAddS2SVpnInterfaces";
    public String VAL_CONFIG_ISSUES_WITH_ACCESS_RULES = "VAL.ecmpZoneWithConfigAccessRules";
    public String VAL_CONFIG_ISSUES_WITH_SSL_RULES = "VAL.ecmpZoneWithConfigSSLRules";
    public String VAL_CONFIG_ISSUES_WITH_IDENTITY_RULES = "VAL.ecmpZonesWithIdentityRules";
    public String VAL_INVALID_ECMP_ZONE_INTERFACE_VRF = "VAL.invalidECMPZoneInterfaceVrf";
    /**
     * Raised when the annotated value, or any element of a collection value, is neither an
     * InterfaceBase nor an AddressableNetworkInterface.
     */
    public String VAL_INVALID_OBJECT_FOR_NOTECMPZONEINTERFACE_ANNOTATION = "VAL.invalidObjectForNotECMPZoneInterfaceAnnotation";
    /**
     * ECMPZoneResource answers with a bad request carrying this when the request has no vrfId
     * attribute.
     */
    public String VAL_MISSING_VRF_ID = "VAL.missingVrfId";
    public String VAL_VRF_ID_NOT_FOUND = "VAL.vrfIdNotFound";
    /**
     * Sent as a bad request when the stored zone's vrfId differs from the requested one, after
     * "default" is swapped for its fixed ID.
     */
    public String VAL_INVALID_PARENT_VRF_ID = "VAL.invalidParentVrfId";
    public String VAL_MAX_ECMP_STATIC_ROUTE_LIMIT_REACHED = "VAL.maxECMPStaticRouteLimitReached";
    public String VAL_ECMP_STATIC_ROUTE_NOT_IN_ECMP_ZONE = "VAL.ECMPStaticRouteNotInECMPZone";
    public String VAL_CANNOT_ADD_SOURCE_TUNNEL_INTERFACES = "VAL.cannotAddSourceTunnelInterfaces";
    public String VAL_CANNOT_ADD_MANAGEMENT_ACCESS_INTERFACE = "VAL.cannotAddManagementAccessInterface";
}
