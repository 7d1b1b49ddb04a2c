package com.cisco.ngfw.onbox.models.cli;

import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.acl.AccessListBase;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.models.communitylist.CommunityListBase;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityList;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityList;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixListBase;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <h1>Enum representing the type of a template variable. Each {@link VariableType} has a {@link Metatype} associated
 * with it, which represents the category of metatypes, to which this type does belong.</h1>
 * There are 4 possible metatypes: CONSTANT, ENTITY, VALUE, and ENTITIES.
 * <ol>
 * <li>CONSTANT denotes a set of string values that are known constants in AC addressed by string values in the def file.
 * For example, NetworkObject.ANY = "Any". It has unique string values that are meaningful to the AC. The variable
 * system can generate meaningful Javascript and html according to that value.</li>
 * <li>ENTITY is an object defined in the rest framework. For example, NetworkObjectBase object. It has a set of
 * associated attributes. And it is completely decipherable in the AC. It corresponds to one of the concrete classes
 * defined in the AC <code>VariableType</code>, not <code>VariableType.Metatype</code>.</li>
 * <li>VALUE is a primitive expected to have some associated digital or string value, like a <code>String</code> or
 * <code>Integer</code>. The value itself is not particularly meaningful to the AC. </li>
 * <li>ENTITIES is a list of ENTITY</li>
 * </ol>
 */
public enum VariableType {

    /**
     * An value represented by an object name.
     */
    OBJECT_NAME(0),

    /**
     * Text value.
     */
    STRING(0),

    /**
     * Numerical value.
     */
    NUMERIC(0),

    /**
     * Boolean, true or false.
     */
    BOOLEAN(0),

    /**
     * IPV4 address.
     */
    IP(0),

    /**
     * IPV6 address.
     */
    IPV6(0),

    /**
     * An enum value.
     */
    MULTI_ENUM(0),


    /**
     * Network Object or Object Group
     */
    NETWORK(1, NetworkObjectBase.class),

    /**
     * Network Object
     */
    NETWORK_OBJECT(1, NetworkObject.class),

    /**
     * L4 Port Object
     */
    PORT(1, PortObjectBase.class),

    /**
     * Interface
     */
    INTERFACE(1, AddressableNetworkInterface.class),

    /**
     * Container for secret (password) value
     */
    SECRET(1, Secret.class),

    /**
     * As Path List entity
     */
    ASPATH(1, ASPathList.class),

    /**
     * Community List group
     */
    COMMUNITY_LIST(1, CommunityListBase.class),

    /**
     * Standard Community List
     */
    STANDARD_COMMUNITY_LIST(1, StandardCommunityList.class),

    /**
     * Expanded Community list
     */
    EXPANDED_COMMUNITY_LIST(1, ExpandedCommunityList.class),

    /**
     * Access List
     */
    ACCESS_LIST(1, AccessListBase.class),

    /**
     * Standard Access List
     */
    STANDARD_ACCESS_LIST(1, StandardAccessList.class),

    /**
     * Extended Access List
     */
    EXTENDED_ACCESS_LIST(1, ExtendedAccessList.class),

    /**
     * IP Prefix List
     */
    PREFIX_LIST(1, IPPrefixListBase.class),

    /**
     * IPV4 Prefix List
     */
    IPV4_PREFIX_LIST(1, IPV4PrefixList.class),

    /**
     * IPV6 Prefix List
     */
    IPV6_PREFIX_LIST(1, IPV6PrefixList.class),

    /**
     * Policy list
     */
    POLICY_LIST(1, PolicyList.class),

    /**
     * Route Map
     */
    ROUTE_MAP(1, RouteMap.class),




    /**
     * Enum values, it represents a set of bounded values.
     */
    ENUM(2),


    /**
     * This type represents a list of 0 or more network objects.
     */
    MULTI_NETWORK(3, NetworkObject.class),

    /**
     * This type represents a list of 0 or more Port objects.
     */
    MULTI_PORT(3, PortObjectBase.class),

    /**
     * This type represents a list of 0 or more interfaces.
     */
    MULTI_INTERFACE(3, AddressableNetworkInterface.class),

    /**
     * This type represents a list of 0 or more ASPath objects.
     */
    MULTI_ASPATH(3, ASPathList.class),

    /**
     * This type represents a list of 0 or more Community List objects.
     */
    MULTI_COMMUNITY_LIST(3, CommunityListBase.class),

    /**
     * This type represents a list of 0 or more Policy list objects.
     */
    MULTI_POLICY_LIST(3, PolicyList.class),

    /**
     * This type represents a list of 0 or more Access List objects.
     */
    MULTI_ACCESS_LIST(3, AccessListBase.class),

    /**
     * This type represents a list of 0 or more IPV4 internal prefix list
     */
    MULTI_IPV4_PREFIX_LIST(3, IPV4PrefixList.class),

    /**
     * This type represents a list of 0 or more Standard Access List objects.
     */
    MULTI_STANDARD_ACCESS_LIST(3, StandardAccessList.class),

    /**
     * This type represents a list of 0 or more network groups.
     */
    MULTI_NETWORK_GROUPS(3, NetworkObjectBase.class);


    /**
     * This tells the metatype of this VariableType as a code:
     * 0 = VALUE, 1 = ENTITY, 2 = CONSTANT, 3 = ENTITIES.
     */
    private Integer metaType;

    /**
     * The class associated with the variable type, this is only set when the variable type is an ENTITY or ENTITIES.
     */
    private Class<? extends ConfigEntity> entityClass;

    /**
     * Enum constructor for non entity based variable. (When this enum is VALUE or CONSTANT)
     * @param metaType
     */
    VariableType(Integer metaType) {
        // entityClass stays null for constants built with this constructor, which is what
        // getVariableClass returns for them.
        this.metaType = metaType;
    }

    /**
     * Enum constructor for entity based variables.  (When this enum is ENTITY or ENTITIES)
     * @param metaType
     * @param variableClass
     */
    VariableType(Integer metaType, Class<? extends ConfigEntity> variableClass) {
        // ENTITIES constants keep the element class, not a list type. For example, MULTI_PORT
        // holds PortObjectBase.class.
        this.metaType = metaType;
        this.entityClass = variableClass;
    }

    /**
     * <h1>Enum representing the set of possible metatypes.</h1>
     */
    public enum Metatype {
        /**
         * The type is VALUE if it is a primitive with digital or string value, like a <code>String</code>
         * or <code>Integer</code>.
         */
        VALUE,

        /**
         * The type is ENTITY if the variable refers to a single config entity.
         */
        ENTITY,

        /**
         * The type is CONSTANT if an enum value.
         */
        CONSTANT,

        /**
         * The type is ENTITIES if a list of ENTITY values.
         */
        ENTITIES,

        /**
         * The type is unknown.
         */
        UNKNOWN
    }

    /**
     * Get the metatype of this VariableType.
     * @return the metatype of this VariableType
     */
    public Metatype getMetaType() {
        // Unboxes the Integer code. Any code other than 0 to 3 maps to UNKNOWN rather than
        // throwing. Every constant declared here passes a code from 0 to 3.
        switch (metaType) {
            case 0:
                return Metatype.VALUE;
            case 1:
                return Metatype.ENTITY;
            case 2:
                return Metatype.CONSTANT;
            case 3:
                return Metatype.ENTITIES;
            default:
                return Metatype.UNKNOWN;
        }
    }

    /**
     * Get the class associated with the variable type, if the variable type is metatype {@link Metatype}
     * ENTITY or ENTITIES. For other variable type, it currently returns null.
     *
     * @return the class attached with this variable
     */
    public Class<? extends ConfigEntity> getVariableClass() {
        // Returns null for VALUE and CONSTANT types, so callers must check before using the class.
        return entityClass;
    }

    /**
     * Returns a collection of all supported entity variable classes
     *
     * @return the collection of entity variable types
     */
    public static Collection<Class> allSupportedEntityVarClasses() {
        List<Class> entityVariableTypes = new ArrayList<>();
        for (VariableType varType : VariableType.values()) {
            Class<? extends ConfigEntity> entityClass = varType.getVariableClass();
            // Only ENTITY and ENTITIES constants set entityClass, so VALUE and CONSTANT types are
            // skipped here.
            if (entityClass != null) {
                entityVariableTypes.add(entityClass);
            }
        }
        return entityVariableTypes;
    }
}
