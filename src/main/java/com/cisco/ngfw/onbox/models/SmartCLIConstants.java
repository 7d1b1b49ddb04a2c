/*
 * Holds the string constants that link device software templates to their names, categories,
 * variable names and slash-prefixed qualifier values. It also holds one helper that builds a BGP
 * lookup table. Each of the fourteen templates has a pair of nested interfaces, one of variables
 * and one of qualifiers. Both members of a pair carry @Template with the same name and category,
 * taken from the top-level constants. createBgpQualifiersTable reads BGPBaseQualifiers and
 * BGPQualifiers by reflection and pairs each address-family-neutral value with its IPV4 and IPV6
 * qualifier. The columns of that table are keyed by CommonValues.IPV4 and CommonValues.IPV6. Every
 * member is a final string or a static method, so there is no shared mutable state, and each call
 * to the helper builds a new table.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.Template;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Constants used in In Device Software Templates (for API usage)
 */
@ApiViewerIgnore
public interface SmartCLIConstants {

    String TEMPLATE_NAME_FILTER = "templateName";

    /**
     * Filter key for template categories. The only category values used by the annotations in this
     * file are the two constants that follow.
     */
    String TEMPLATE_CATEGORY_FILTER = "templateCategory";

    String ROUTING_CATEGORY = "Routing";
    String OBJECTS_CATEGORY = "Objects";

//ROUTING TEMPLATES
    String OSPF_TEMPLATE = "OSPF";
    /**
     * A multi-word name containing spaces. OSPFInterfaceVariables and OSPFInterfaceQualifiers use
     * it exactly as written.
     */
    String OSPF_INTERFACE_TEMPLATE = "OSPF Interface Settings";
    String BGP_TEMPLATE = "BGP";
    /**
     * A separate template from BGP, with its own BGPGSVariables and BGPGSQualifiers pair. Several
     * of its variable names match BGPVariables, but the two templates keep them in separate
     * interfaces.
     */
    String BGP_GENERAL_SETTINGS_TEMPLATE = "BGP General Settings";
    /**
     * Last of the routing templates. Many of the qualifier strings in EIGRPQualifiers are
     * identical to those in OSPFQualifiers, so a qualifier string alone does not tell which of the
     * two templates it belongs to.
     */
    String EIGRP_TEMPLATE = "EIGRP";

//OBJECT TEMPLATES
    String POLICY_LIST_TEMPLATE = "Policy List";
    /**
     * Names the RouteMapVariables and RouteMapQualifiers pair, with OBJECTS_CATEGORY as its
     * category.
     */
    String ROUTE_MAP_TEMPLATE = "Route Map";
    String STANDARD_COMMUNITY_LIST_TEMPLATE = "Standard Community List";
    String EXPANDED_COMMUNITY_LIST_TEMPLATE = "Expanded Community List";
    /**
     * Unlike most multi-word names here it contains no space. ASPathVariables and ASPathQualifiers
     * use "ASPath" as written.
     */
    String ASPATH_TEMPLATE = "ASPath";
    /**
     * The IPV6 and IPV4 prefix-list templates are separate names. Their Variables interfaces hold
     * identical strings, and their Qualifiers values differ only in the ipv6 or ipv4 word.
     */
    String IPV6_PREFIX_LIST_TEMPLATE = "IPV6 Prefix List";
    String IPV4_PREFIX_LIST_TEMPLATE = "IPV4 Prefix List";
    /**
     * The extended list carries port and logging variables that the standard list below does not
     * have. Both use "access-list-name" and "action" for their first two variables.
     */
    String EXTENDED_ACCESS_LIST_TEMPLATE = "Extended Access List";
    String STANDARD_ACCESS_LIST_TEMPLATE = "Standard Access List";


    /**
     * Builds a new table on every call. The row is a BGPBaseQualifiers value, the column is "IPV4"
     * or "IPV6", and the cell is the matching BGPQualifiers value. Fields are paired by field
     * name, not by value: replacing "BASE" in a base field's name must give the name of an
     * existing per-family field. The first base field that lacks either counterpart aborts the
     * whole build with a RuntimeException. Adding a base constant therefore also needs both family
     * constants, with exactly matching names. Nothing is cached, so each call repeats the
     * reflection.
     */
    static Table<String, String, String> createBgpQualifiersTable() {
        // HashBasedTable lets one row hold both columns. Putting a row and column pair that is
        // already present replaces the earlier cell, so two base fields with the same value would
        // leave only the mapping of whichever field is read last.
        Table<String, String, String> table = HashBasedTable.create();
        // Indexes the BGPQualifiers fields by name so the lookups below are map hits. On an
        // interface, getDeclaredFields returns its constants, which are implicitly public static
        // final. Field names within one type are unique, so toMap never meets a duplicate key.
        Map<String, Field> bgpQualifiers = Arrays.stream(BGPQualifiers.class.getDeclaredFields())
                .collect(Collectors.toMap(Field::getName, f -> f));

        // Maps every address-family independent qualifier to its IPV4 and IPV6 counterpart
        for (Field field : BGPBaseQualifiers.class.getDeclaredFields()) {
            // The pairing depends on this name, not on the field's value. Renaming a base constant
            // changes which per-family fields it requires.
            String fieldName = field.getName();
            try {
                // A null receiver works because interface fields are static. This value becomes
                // the row key, for example "bgpAfBaseDistanceQualifier" for
                // BGP_AF_BASE_DISTANCE_QUALIFIER.
                String fieldValue = String.valueOf(field.get(null));
                // String.replace swaps every occurrence of "BASE". BGP_AF_BASE_DISTANCE_QUALIFIER
                // becomes BGP_AF_IPV4_DISTANCE_QUALIFIER, and AF_BASE_QUALIFIER becomes
                // AF_IPV4_QUALIFIER, whose value is "/addressFamilyIpv4".
                String ipv4FieldName = fieldName.replace("BASE", "IPV4");
                // Same swap for IPv6. PSEUDO_AF_BASE_OPTIONS becomes PSEUDO_AF_IPV6_OPTIONS, whose
                // value is "/pseudoAddressFamilyIpv6Options".
                String ipv6FieldName = fieldName.replace("BASE", "IPV6");

                // Both counterparts are required: a base field with only an IPV4 partner fails
                // just like one with none. The check runs before either put for this field, so no
                // half row is written for it. Rows from fields read earlier are already in the
                // table, but the throw means the table is never returned.
                if (!(bgpQualifiers.containsKey(ipv4FieldName) && bgpQualifiers.containsKey(ipv6FieldName))) {
                    // Unchecked, so callers need no throws clause. The message names the base
                    // field whose per-family twin could not be found.
                    throw new RuntimeException("No mapping found for the field " + fieldName);
                }
                // Worked example for the distance field: row "bgpAfBaseDistanceQualifier", column
                // "IPV4", value "/bgpAddressFamilyIpv4Distance". get(null) works again because
                // BGPQualifiers fields are static too.
                table.put(fieldValue, CommonValues.IPV4, String.valueOf(bgpQualifiers.get(ipv4FieldName).get(null)));
                // Completes the row. For the same field, column "IPV6" gets
                // "/bgpAddressFamilyIpv6Distance", so a caller holding the base value can pick the
                // family with get(row, CommonValues.IPV6).
                table.put(fieldValue, CommonValues.IPV6, String.valueOf(bgpQualifiers.get(ipv6FieldName).get(null)));
            } catch (IllegalAccessException iae) {
                // Reflection raises this only when access to the field is refused. The message
                // carries the base field name.
                throw new RuntimeException("Failed to get the value of the field " + fieldName);
            }
        }
        // On success the table has two columns, IPV4 and IPV6, and one row per distinct base
        // value.
        return table;
    }

//--------------------------------------VARIABLES/QUALIFIERS for OSPF---------------------------------------------------

    @Template(name = OSPF_TEMPLATE, category = ROUTING_CATEGORY)
    interface OSPFVariables {
        /**
         * Variable names are lower-case hyphenated strings, unlike the camel-case, slash-prefixed
         * qualifiers below. Several of them, such as "key" and "value", recur unchanged in other
         * templates' Variables interfaces.
         */
        String PROCESS_ID = "process-id";
        String LOG_STATE = "log-state";
        String LOG_TYPE = "log-type";
        /**
         * "configuration" also appears in EIGRPVariables, so a variable name alone does not
         * identify its template.
         */
        String CONFIGURATION = "configuration";
        String ROUTER_ID = "router-id";
        String CALCULATION = "calculation";
        String DISTANCE = "distance";
        /**
         * The timer and delay variables here hold only names. The shown code defines no units or
         * ranges for them.
         */
        String ARRIVAL_TIMER = "arrival-timer";
        String PACING_TIMER = "pacing-timer";
        String INITIAL_DELAY = "initial-delay";
        String MIN_DELAY = "min-delay";
        String MAX_DELAY = "max-delay";
        String MIN_HOLD_TIME = "min-hold-time";
        String MAX_WAIT_TIME = "max-wait-time";
        String METRIC_VALUE = "metric-value";
        String METRIC_TYPE_VALUE = "metric-type-value";
        String MECHANISM = "mechanism";
        String MODE_OPTION = "mode-option";
        String AREA_ID = "area-id";
        String IP_ADDRESS = "ip-address";
        String NETWORK_OBJECT = "network-object";
        String TAG_INTERFACE = "tag-interface";
        String OPTIONS = "options";
        String AUTH_TYPE = "auth-type";
        String COST_VALUE = "cost-value";
        /**
         * The constant name and its value differ: AREA_TYPE holds just "type".
         */
        String AREA_TYPE = "type";
        String STUB_PARAMETERS = "stub-parameters";
        String KEY = "key";
        String VALUE = "value";
        String INTERFACE = "interface";
        String OPTION = "option";
        String TAG_NUMBER = "tag-number";
        String IDENTIFIER = "identifier";
        String PROTOCOL = "protocol";
        String ROUTE_LEVEL = "route-level";
        String KEY_ID = "key-id";
        String RANGE_PARAMETERS = "range-parameters";
        /**
         * Holds "acl", the same string as BGPVariables.ACL and EIGRPVariables.ACCESS_LIST.
         * PolicyListVariables and RouteMapVariables instead use "access-list" for their
         * access-list variable.
         */
        String ACCESS_LIST = "acl";
        String DIRECTION = "direction";
        String PREFIX_LIST = "prefix-list";
        String FILTER_DIRECTION = "filter-direction";
        /**
         * "route-map" is repeated as ROUTE_MAP in BGPVariables and EIGRPVariables with the same
         * value.
         */
        String ROUTE_MAP = "route-map";
    }

    /** Qualifiers to match the template payload definitions */
    @Template(name = OSPF_TEMPLATE, category = ROUTING_CATEGORY)
    interface OSPFQualifiers {

       /**
        * Root qualifier of the OSPF template. Every OSPF qualifier is a single segment, a slash
        * followed by one camel-case word, with no nesting inside the string itself.
        */
       String OSPF_QUALIFIER = "/ospf";

       //LOG NEIGHBOR CHANGES PSEUDO QUALIFIER
        String PSEUDO_LOG_ADJ_CHANGES_QUALIFIER = "/pseudoLogAdjChanges";

        //LOG NEIGHBOR CHANGES SETTINGS QUALIFIERS
        String LOG_ADJ_CHANGES_QUALIFIER = "/logAdjChanges";
        /**
         * Opposite of LOG_ADJ_CHANGES_QUALIFIER. The "/no" prefix in the value marks the negated
         * form here and in the later NSF and compatibility pairs.
         */
        String NO_LOG_ADJ_CHANGES_QUALIFIER = "/noLogAdjChanges";

        //ROUTER CONFIG PSEUDO
        String PSEUDO_OSPF_CONFIGURATION_QUALIFIER = "/pseudoOspfConfiguration";

        //ROUTER CONFIG PSEUDO - ROUTER ID QUALIFIER
        String ROUTER_ID_QUALIFIER = "/routerId";

        //ROUTER CONFIG PSEUDO - CALCULATION QUALIFIERS
        String PSEUDO_SUMMARY_COST_CALCULATION_QUALIFIER = "/pseudoSummaryCostCaluclation";

        //ROUTER CONFIG PSEUDO - CALCULATION - COMPATIBLE QUALIFIERS
        String COMPATIBILE_QUALIFIER = "/compatible";
        /**
         * Partner of COMPATIBILE_QUALIFIER. Its value follows the same "/no" prefix form.
         */
        String INCOMPATIBLE_QUALIFIER = "/noCompatible";

        //ROUTER CONFIG - IGNORE LSA CONFIG QUALIFIER
        String IGNORE_LSA_MOSPF_QUALIFIER = "/ignoreLsaMospf";

        //ROUTER CONFIG - DISTANCE PSEUDO QUALIFIERS
        String INTER_AREA_DISTANCE_QUALIFIER = "/interAreaDistance";
        /**
         * The three distance qualifiers (inter-area, intra-area and external) are separate strings
         * rather than one qualifier with an option.
         */
        String INTRA_AREA_DISTANCE_QUALIFIER = "/intraAreaDistance";
        String EXTERNAL_DISTANCE_QUALIFIER = "/externalDistance";

        //ROUTER CONFIG - TIMERS CONFIG PSEUDO QUALIFIERS
        String TIMERS_LSA_ARRIVAL_QUALIFIER = "/timersLsa";
        /**
         * The pacing timers come in three forms (flood, LSA group, retransmission) next to the
         * LSA-arrival and throttle qualifiers, six timer strings in all.
         */
        String TIMERS_PACING_FLOOD_QUALIFIER = "/timersPacingFlood";
        String TIMERS_PACING_LSA_GROUP_QUALIFIER = "/timersPacingLsaGroup";
        String TIMERS_PACING_RETRANSMISSION_QUALIFIER = "/timersPacingRetransmission";
        String TIMERS_LSA_THROTTLE_QUALIFIER = "/timersThrottleLsa";
        String TIMERS_SPF_THROTTLE_QUALIFIER = "/timersThrottleSpf";

        //ROUTER CONFIG - DEFAULT INFORMATION ORIGINATE PSEUDO QUALIFIERS
        String DEFAULT_INFORMATION_ORIGINATE_QUALIFIER = "/defaultInformationOriginate";
        /**
         * Default-information-originate has four separate qualifiers: the plain one plus always,
         * metric and route-map forms. Each option is its own string rather than a parameter of
         * one.
         */
        String DEFAULT_INFORMATION_ORIGINATE_ALWAYS_QUALIFIER = "/defaultInformationOriginateAlways";
        String DEFAULT_INFORMATION_ORIGINATE_METRIC_QUALIFIER = "/defaultInformationOriginateMetric";
        String DEFAULT_INFORMATION_ORIGINATE_ROUTEMAP_QUALIFIER = "/defaultInformationOriginateRoutemap";

        //ROUTER CONFIG - NON STOP FORWARDING PSEUDO - NSF OPTIONS QUALIFIERS
        String PSEUDO_NSF_GRACEFUL_RESTART_QUALIFIER = "/pseudoNsfGracefulRestart";
        /**
         * The four NSF option qualifiers in this group each have a "/no" counterpart in the group
         * below, giving eight strings for four on-off choices.
         */
        String LLS_CAPABILITY_QUALIFIER = "/llsCapability";
        String NSF_CISCO_QUALIFIER = "/nsfCisco";
        String OPAQUE_CAPABILITY_QUALIFIER = "/opaqueCapability";
        String NSF_IETF_QUALIFIER = "/nsfIetf";

        // NEGATE QUALIFIER FOR LLS, OPAQUE, CISCO AND IETF
        String NO_NSF_CISCO_QUALIFIER = "/noNsfCisco";
        /**
         * Counterpart of LLS_CAPABILITY_QUALIFIER, in the same "/no" form as the other three
         * negations.
         */
        String NO_LLS_CAPABILITY_QUALIFIER = "/noLlsCapability";
        String NO_NSF_IETF_QUALIFIER = "/noNsfIetf";
        String NO_OPAQUE_CAPABILITY_QUALIFIER = "/noOpaqueCapability";

        //START OF AREA CONFIG
        String AREA_ID_QUALIFIER = "/areaId";
        /**
         * Area settings start here with the area ID and network qualifiers. Everything down to
         * NEIGHBOR_INTERFACE_QUALIFIER is grouped as area configuration.
         */
        String NETWORK_QUALIFIER = "/network";

        //AREA CONFIG PSEUDO QUALIFIER
        String PSEUDO_AREA_CONFIGURATION_QUALIFIER = "/pseudoAreaConfiguration";

        //AREA AUTHENTICATION QUALIFIER
        String AREA_AUTH_QUALIFIER = "/areaAuth";

        //AREA DEFAULT COST QUALIFIERS
        String AREA_DEFAULT_COST_QUALIFIER = "/areaDefaultCost";

        //AREA TYPE
        String PSEUDO_AREA_TYPE_QUALIFIER = "/pseudoType";

        //AREA - NSSA
        String AREA_NSSA_QUALIFIER = "/nssa";
        /**
         * The NSSA options (default originate, no redistribution, no summary) each have their own
         * qualifier beside the AREA_NSSA_QUALIFIER root.
         */
        String NSSA_DEFAULT_ORIGINATE_QUALIFIER = "/nssaDefaultOriginate";
        String NSSA_NO_REDISTRIBUTION_QUALIFIER = "/nssaNoRedistribution";
        String NSSA_NO_SUMMARY_QUALIFIER = "/nssaNoSummary";

        //AREA - STUB
        String AREA_STUB_QUALIFIER = "/stub";

        //AREA -FILTER LIST QUALIFIER
        String AREA_FILTER_LIST_QUALIFIER = "/areaFilterList";

        //AREA VIRTUAL LINK CONFIG
        String PSEUDO_AREA_VIRTUAL_LINK_QUALIFIER = "/pseudoConfigureVirtualLink";
        /**
         * The virtual-link root sits under its pseudo qualifier. The auth, message-digest and
         * timer qualifiers that follow all share the "/virtualLink" value prefix.
         */
        String AREA_VIRTUAL_LINK_QUALIFIER = "/virtualLink";

        /**
         * Pseudo qualifier for virtual-link authentication. Like every pseudo qualifier in this
         * file, its value starts with "/pseudo".
         */
        String PSEUDO_VIRTUAL_LINK_AUTH_QUALIFIER = "/pseudoVirtualLinkAuth";

        //Virtual Link - Auth - none qualifier
        String VIRTUAL_LINK_AUTH_NONE_QUALIFIER = "/virtualLinkAuthNone";

        //Virtual Link - Auth - password qualifier
        String VIRTUAL_LINK_AUTH_PASSWORD_QUALIFIER = "/virtualLinkAuthPassword";

        //Virtual Link - Auth - Key qualifier
        String VIRTUAL_LINK_AUTH_KEY_QUALIFIER = "/virtualLinkAuthKey";

        //Virtual Link - Auth - MD5 qualifier
        String VIRTUAL_LINK_AUTH_MD5_QUALIFIER = "/virtualLinkAuthMD5";

        //Virtual Link - MessageDigest qualifier
        String VIRTUAL_LINK_MD_KEY_QUALIFIER = "/virtualLinkMessageDigestKey";

        //Virtual Link - Timers qualifier
        String VIRTUAL_LINK_DEAD_INTERVAL_QUALIFIER = "/virtualLinkDeadInterval";
        /**
         * The four virtual-link timers repeat the OSPF interface timers' names with a
         * "virtualLink" prefix. Their values differ, so they never collide with
         * "/ospfHelloInterval" and similar.
         */
        String VIRTUAL_LINK_HELLO_INTERVAL_QUALIFIER = "/virtualLinkHelloInterval";
        String VIRTUAL_LINK_RETRANSMIT_INTERVAL_QUALIFIER = "/virtualLinkRetransmitInterval";
        String VIRTUAL_LINK_TRANSMIT_DELAY_QUALIFIER = "/virtualLinkTransmitDelay";

        //AREA RANGE
        String AREA_RANGE_QUALIFIER = "/areaRange";

        //NEIGHBOUR INTERFACE
        String NEIGHBOR_INTERFACE_QUALIFIER = "/neighborInterface";
        //END OF AREA CONFIG


        //SUMMARY ADDRESS
        String PSEUDO_SUMMARY_ADDRESS_QUALIFIER = "/pseudoSummaryAddress";
        /**
         * Summary address has four qualifiers, covering plain and not-advertise, each with or
         * without a tag. CommonValues.ADVERTISE and NOT_ADVERTISE hold matching words.
         */
        String SUMMARY_ADDRESS_QUALIFIER = "/summaryAddress";
        String SUMMARY_ADDRESS_TAG_QUALIFIER = "/summaryAddressTag";
        String SUMMARY_ADDRESS_NOT_ADVERTISE_QUALIFIER = "/summaryAddressNotAdvertise";
        String SUMMARY_ADDRESS_NOT_ADVERTISE_TAG_QUALIFIER = "/summaryAddressNotAdvertiseTag";

        //COMMON QUALIFIER FOR DISTRIBUTE LIST
        String PSEUDO_FILTER_RULE_QUALIFIER = "/pseudoFilterRule";

        //DISTRIBUTE LIST OUT
        String DISTRIBUTE_LIST_OUT_QUALIFIER = "/distributeListOut";
        /**
         * "/distributeListOutEBO" is a separate out-direction form next to the plain
         * DISTRIBUTE_LIST_OUT_QUALIFIER.
         */
        String DISTRIBUTE_LIST_OUT_EBO_QUALIFIER = "/distributeListOutEBO";

        //DISTRIBUTE LIST IN
        String DISTRIBUTE_LIST_IN_QUALIFIER = "/distributeListIn";
        /**
         * In and out distribute lists use the same value strings as their EIGRP counterparts,
         * "/distributeListIn" and "/distributeListInInterface" among them.
         */
        String DISTRIBUTE_LIST_IN_INTERFACE_QUALIFIER = "/distributeListInInterface";

        //REDISTRIBUTION
        String PSEUDO_REDISTRIBUTE_QUALIFIER = "/pseudoRedistribute";

        /**
         * "/redistributeCSR" is also EIGRPQualifiers.REDISTRIBUTE_CSR_QUALIFIER; so are the CSR
         * route-map and metric values below.
         */
        String REDISTRIBUTE_CSR_QUALIFIER = "/redistributeCSR";

        /**
         * Identical to EIGRPQualifiers.REDISTRIBUTE_ISIS_LEVEL_QUALIFIER.
         */
        String REDISTRIBUTE_ISIS_LEVEL_QUALIFIER = "/redistributeIsisLevel";

        //TAG for CSR
        String REDISTRIBUTE_CSR_TAG_QUALIFIER = "/redistributeCSRTag";
        //SUBNETS for CSR
        String REDISTRIBUTE_CSR_SUBNETS_QUALIFIER = "/redistributeCSRSubnets";
        //ROUTE_MAP for CSR
        String REDISTRIBUTE_CSR_ROUTEMAP_QUALIFIER = "/redistributeCSRRoutemap";
        //METRIC for CSR
        String REDISTRIBUTE_CSR_METRIC_QUALIFIER = "/redistributeCSRMetric";

        /**
         * The EOB redistribution group mirrors the CSR group, with tag, subnets, route-map and
         * metric qualifiers.
         */
        String REDISTRIBUTE_EOB_QUALIFIER = "/redistributeEOB";
        //TAG for EOB
        String REDISTRIBUTE_EOB_TAG_QUALIFIER = "/redistributeEOBTag";
        //SUBNETS for EOB
        String REDISTRIBUTE_EOB_SUBNETS_QUALIFIER = "/redistributeEOBSubnets";
        //ROUTE_MAP for EOB
        String REDISTRIBUTE_EOB_ROUTEMAP_QUALIFIER = "/redistributeEOBRoutemap";
        //METRIC for EOB
        String REDISTRIBUTE_EOB_METRIC_QUALIFIER = "/redistributeEOBMetric";

        //Qualifiers for Redistribute OSPF Filter
        String REDISTRIBUTE_OSPF_MATCH_EXTERNAL_1 = "/redistributeOspfMatchExternal1";
        /**
         * The five OSPF match values equal those in EIGRPQualifiers. BGP's IPV4 set uses a
         * "/bgpAddressFamilyIpv4" prefix and its IPV6 set a "/redistributeIpv6Ospf" prefix, so
         * those do not collide with these.
         */
        String REDISTRIBUTE_OSPF_MATCH_EXTERNAL_2 = "/redistributeOspfMatchExternal2";
        String REDISTRIBUTE_OSPF_MATCH_INTERNAL = "/redistributeOspfMatchInternal";
        String REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_1 = "/redistributeOspfMatchNssaExternal1";
        String REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_2 = "/redistributeOspfMatchNssaExternal2";
    }

//----------------------------------------------VARIABLES and QUALIFIERS for OSPF Interface Settings---------------------------------------------------------

    @Template(name = OSPF_INTERFACE_TEMPLATE, category = ROUTING_CATEGORY)
    interface  OSPFInterfaceVariables {
        /**
         * Shares "key", "auth-type", "key-id" and "value" with OSPFVariables. Both OSPF templates
         * therefore use identical strings for these inputs.
         */
        String SELECT_INTERFACE = "select-interface";
        String KEY = "key";
        String AUTH_TYPE = "auth-type";
        String KEY_ID = "key-id";
        String VALUE = "value";
        /**
         * Holds "detection-mechanism", whereas OSPFVariables uses plain "mechanism".
         */
        String DETECTION_MECHANISM = "detection-mechanism";
    }

    /** Qualifiers to match the template payload definitions */
    @Template(name = OSPF_INTERFACE_TEMPLATE, category = ROUTING_CATEGORY)
    interface OSPFInterfaceQualifiers {

        /** Qualifier to match with template payload definition */
        String OSPF_INTERFACE_QUALIFIER = "/ospfInterface";

        //AUTHENTICATION KEY
        String OSPF_AUTH_KEY_QUALIFIER = "/ospfAuthKey";

        //AUTHENTICATION PSEUDO QUALIFIER
        String PSEUDO_OSPF_AUTH_TYPE_QUALIFIER = "/pseudoConfigureOspfAuth";

        //AUTHETICATION TYPE QUALIFIER
        String OSPF_AUTH_NO_AUTHENTICATION = "/ospfNoneAuthentication";
        /**
         * The three authentication-type qualifiers (none, password, MD5) are separate strings
         * listed after the auth pseudo qualifier.
         */
        String OSPF_PASSWORD_AUTENTICATION = "/ospfPasswordAuthentication";
        /**
         * The MD5 form sits next to OSPF_DIGEST_KEY_QUALIFIER, which has its own separate string.
         */
        String OSPF_MD5_AUTHENTICATION = "/ospfMD5Authentication";

        //DIGEST QUALIFIER
        String OSPF_DIGEST_KEY_QUALIFIER = "/ospfDigestKey";

        //COST
        String OSPF_COST_QUALIFIER = "/ospfCost";

        //DATABASE FILTER
        String OSPF_DB_FILTER_QUALIFIER = "/ospfDbFilter";

        //MTU QUALIFIER
        String OSPF_MTU_IGNORE_QUALIFIER = "/ospfMtuIgnore";

        //NETWORK TYPE QUALIFIER
        String OSPF_NETWORK_QUALIFIER = "/ospfNetwork";

        //PRIORITY QUALIFIER
        String OSPF_PRIORITY_QUALIFIER = "/ospfPriority";

    //TIMERS

        //DETECTION PSEUDO QUALIFIER
        String PSEUDO_LOST_NEIGHBOR_DETECTION_MECHANISM_QUALIFIER = "/pseudoOspfLostNeighborDetection";

        //DETECTION TIMERS
        String OSPF_HELLO_INTERVAL_QUALIFIER = "/ospfHelloInterval";
        /**
         * The timer qualifiers share an "/ospf" prefix, so they stay distinct from the
         * "/virtualLink" timer strings of the OSPF template.
         */
        String OSPF_DEAD_INTERVAL_QUALIFIER = "/ospfDeadInterval";
        String OSPF_HELLO_MULTIPLIER_QUALIFIER = "/ospfHelloMultiplier";
        String OSPF_RETRANSMIT_INTERVAL_QUALIFIER = "/ospfRetransmitInterval";
        /**
         * Last of the five interface timers, after hello, dead, hello-multiplier and retransmit.
         */
        String OSPF_TRANSMIT_DELAY_QUALIFIER = "/ospfTransmitDelay";
    }


//-------------------------------------------------VARIABLES and QUALIFIERS for BGP---------------------------------------------------------------

    @Template(name = BGP_TEMPLATE, category = ROUTING_CATEGORY)
    interface BGPVariables {
        /**
         * Three aggregate map variables (advertise, attribute and suppress) match the three map
         * kinds in the eight aggregate-address qualifiers.
         */
        String ADVERTISE_ROUTE_MAP = "advertise-route-map";
        String DESCRIPTION = "description";
        String ATTRIBUTE_ROUTE_MAP = "attribute-route-map";
        String ACL = "acl";
        /**
         * "secret" is the only variable here with that name; OSPF templates use "key" instead.
         */
        String SECRET = "secret";
        String SETTINGS = "settings";
        String HOP_COUNT = "hop-count";
        String PROTOCOL = "protocol";
        String INTERNAL_DISTANCE = "internal-distance";
        String THRESHOLD_VALUE = "threshold-value";
        String OPTIONS = "options";
        String LIMIT_OPTIONS = "limit-options";
        String VALUE = "value";
        String DIRECTION = "direction";
        String IDENTIFIER = "identifier";
        String CONFIG_OPTIONS = "config-options";
        String ACTIVATE_OPTIONS = "activate-options";
        String CONDITION_ROUTE_MAP = "condition-route-map";
        String INJECT_MAP = "inject-map";
        /**
         * AS_NUMBER, ROUTER_ID, KEEPALIVE_INTERVAL, MIN_HOLD_TIME and HOLD_TIME repeat in
         * BGPGSVariables with identical values.
         */
        String AS_NUMBER = "as-number";
        String ROUTER_ID = "router-id";
        String LOCAL_AS_NUMBER = "local-as-number";
        /**
         * "as-path" matches PolicyListVariables.ASPATH and RouteMapVariables.ASPATH exactly.
         */
        String AS_PATH = "as-path";
        String PREFIX_LIST = "prefix-list";
        String MAP_TAG = "map-tag";
        String LOCAL_DISTANCE = "local-distance";
        String MAP_TYPE = "map-type";
        String SUPPRESS_ROUTE_MAP = "suppress-route-map";
        String EXTERNAL_DISTANCE = "external-distance";
        String METRIC_VALUE = "metric-value";
        String MAX_HOP_COUNT = "max-hop-count";
        String ROUTE_MAP = "route-map";
        String MAX_PREFIX_LIMIT = "max-prefix-limit";
        String EXIST_MAP = "exist-map";
        String NEIGHBOR_ADDRESS = "neighbor-address";
        String VERSION_NUMBER = "version-number";
        String PREFIX_NAME = "prefix-name";
        String IP_PROTOCOL = "ip-protocol";
        String RESTART_INTERVAL = "restart-interval";
        /**
         * "route-level" also appears in OSPFVariables and EIGRPVariables with the same value.
         */
        String ROUTE_LEVEL = "route-level";
        String NETWORK_OBJECT = "network-object";
        String KEEPALIVE_INTERVAL = "keepalive-interval";
        String MIN_HOLD_TIME = "min-hold-time";
        String HOLD_TIME = "hold-time";
    }

    /** Qualifiers to match the template payload definitions */
    @Template(name = BGP_TEMPLATE, category = ROUTING_CATEGORY)
    interface BGPQualifiers {

        /**
         * Root BGP qualifier. Any per-family constant in this interface that has a
         * BGPBaseQualifiers twin must keep its exact field name, because createBgpQualifiersTable
         * finds it by name; a rename makes that method throw.
         */
        String BGP_QUALIFIER = "/bgp";

        //ROUTER ID QUALIFIER ( GLOBAL CONFIG)
        String BGP_ROUTER_ID_QUALIFIER = "/bgpRouterId";

//ADDRESS FAMILY CONFIG (COMMON)
        String PSEUDO_AF_QUALIFIER = "/pseudoAddressFamily";

        /**
         * Reached from BGPBaseQualifiers.AF_BASE_QUALIFIER by the name swap, since
         * AF_BASE_QUALIFIER becomes AF_IPV4_QUALIFIER.
         */
        String AF_IPV4_QUALIFIER = "/addressFamilyIpv4";
        /**
         * Counterpart of PSEUDO_AF_BASE_OPTIONS for IPV4. PSEUDO_AF_IPV6_OPTIONS is its IPv6
         * sibling.
         */
        String PSEUDO_AF_IPV4_OPTIONS = "/pseudoAddressFamilyIpv4Options";

        //REQUIRED CASE
        String BGP_AF_IPV4_REDISTRIBUTE_INTERVAL_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeInternal";
        /**
         * IPV4 values share the "/bgpAddressFamilyIpv4" prefix. The table pairs by field name, so
         * a value can change without breaking the table, but a field name cannot.
         */
        String BGP_AF_IPV4_SUPPRESS_INACTIVE_QUALIFIER = "/bgpAddressFamilyIpv4SuppressInactive";
        String BGP_AF_IPV4_DISTANCE_QUALIFIER = "/bgpAddressFamilyIpv4Distance";
        String BGP_AF_IPV4_AUTO_SUMMARY_QUALIFIER = "/bgpAddressFamilyIpv4AutoSummary";
        String BGP_AF_IPV4_SYNCHRONIZATION_QUALIFIER = "/bgpAddressFamilyIpv4Synchronization";
        /**
         * The table-map and auto-summary qualifiers exist only for IPV4. They have no base twin,
         * so they never enter the table.
         */
        String BGP_AF_IPV4_TABLE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4TableMap";
        String BGP_AF_IPV4_DEFAULT_INFORMATION_ORGINATE_QUALIFIER = "/bgpAddressFamilyIpv4DefaultInformationOriginate";
        String BGP_AF_IPV4_MAXIMUM_PATHS_QUALIFIER = "/bgpAddressFamilyIpv4MaximumPaths";
        /**
         * The maximum-paths pair has twins in both the IPV6 and base interfaces, so both appear as
         * table rows.
         */
        String BGP_AF_IPV4_MAXIMUM_PATHS_IBGP_QUALIFIER = "/bgpAddressFamilyIpv4MaximumPathsIbgp";

        //AGGREGATE ADDRESS QUALIFIERS
        String PSEUDO_BGP_AF_IPV4_AGGREGATE_ADDRESS_QUALIFIER = "/pseudoBgpAddressFamilyIpv4AggregateAddress";
        /**
         * There are eight aggregate-address qualifiers, one per combination of suppress, advertise
         * and attribute maps, from none to all three. The same eight exist for IPV6 and base.
         */
        String BGP_AF_IPV4_AGGREGATE_ADDRESS_QUALIFIER = "/bgpAddressFamilyIpv4AggregateAddress";
        String BGP_AF_IPV4_AGGREGATE_ADDRESS_ADVERTISE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4AggregateAddressAdvertiseMap";
        String BGP_AF_IPV4_AGGREGATE_ADDRESS_ATTRIBUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4AggregateAddressAttributeMap";
        String BGP_AF_IPV4_AGGREGATE_ADDRESS_SUPPRESS_MAP_QUALIFIER = "/bgpAddressFamilyIpv4AggregateAddressSuppressMap";
        String BGP_AF_IPV4_AGGREGATE_ADDRESS_SUPPRESS_MAP_ADVERTISE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4AggregateAddressSuppressMapAdvertiseMap";
        String BGP_AF_IPV4_AGGREGATE_ADDRESS_SUPPRESS_MAP_ATTRIBUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4AggregateAddressSuppressMapAttributeMap";
        String BGP_AF_IPV4_AGGREGATE_ADDRESS_ADVERTISE_MAP_ATTRIBUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4AggregateAddressAdvertiseMapAttributeMap";
        /**
         * The all-maps form closes the set; its base twin
         * BGP_AF_BASE_AGGREGATE_ADDRESS_ALL_MAPS_QUALIFIER maps here.
         */
        String BGP_AF_IPV4_AGGREGATE_ADDRESS_ALL_MAPS_QUALIFIER = "/bgpAddressFamilyIpv4AggregateAddressAllMaps";

        //DISTRIBUTE LIST PSEUDO QUALIFIERS
        String PSEUDO_BGP_AF_IPV4_DISTRIBUTE_LIST_QUALIFIER = "/pseudoBgpAddressFamilyIpv4DistributeList";
        /**
         * The distribute-list qualifiers and their pseudo parent are IPV4-only, with neither an
         * IPV6 nor a base twin.
         */
        String BGP_AF_IPV4_DISTRIBUTE_LIST_IN_QUALIFIER = "/bgpAddressFamilyIpv4DistributeListIn";
        String BGP_AF_IPV4_DISTRIBUTE_LIST_OUT_CSR_QUALIFIER = "/bgpAddressFamilyIpv4DistributeListOutCSR";
        String BGP_AF_IPV4_DISTRIBUTE_LIST_OUT_EBO_QUALIFIER = "/bgpAddressFamilyIpv4DistributeListOutEBO";

//NEIGHBOR CONFIG

        //PSEUDO_QUALIFIER
        String PSEUDO_BGP_AF_IPV4_NEIGHBOR_QUALIFIER = "/pseudoBgpAddressFamilyIpv4Neighbor";
        /**
         * Neighbor pseudo qualifiers have base twins, so both become rows in the family table.
         */
        String PSEUDO_BGP_AF_IPV4_NEIGHBOR_ACTIVATE_QUALIFIER = "/pseudoBgpAddressFamilyIpv4NeighborActivate";

        //MANDATORY QUALIFIERS
        String BGP_AF_IPV4_NEIGHBOR_REMOTE_AS_QUALIFIER = "/bgpAddressFamilyIpv4NeighborRemoteAs";
        String BGP_AF_IPV4_NEIGHBOR_SHUTDOWN_QUALIFIER = "/bgpAddressFamilyIpv4NeighborShutdown";
        /**
         * The three mandatory neighbor qualifiers (remote AS, shutdown, activate) each have IPV6
         * and base twins.
         */
        String BGP_AF_IPV4_NEIGHBOR_ACTIVATE_QUALIFIER = "/bgpAddressFamilyIpv4NeighborActivate";

        //RECOMMENDED QUALIFIERS
        String BGP_AF_IPV4_NEIGHBOR_DISTRIBUTE_LIST_QUALIFIER = "/bgpAddressFamilyIpv4NeighborDistributeList";
        /**
         * The neighbor distribute list just above is IPV4-only. The route-map, prefix-list and
         * filter-list qualifiers that follow have both twins.
         */
        String BGP_AF_IPV4_NEIGHBOR_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4NeighborRouteMap";
        String BGP_AF_IPV4_NEIGHBOR_PREFIX_LIST_QUALIFIER = "/bgpAddressFamilyIpv4NeighborPrefixList";
        String BGP_AF_IPV4_NEIGHBOR_FILTER_LIST_QUALIFIER = "/bgpAddressFamilyIpv4NeighborFilterList";

        //MAXIMUM PREFIX is an Pseudo for Threshold,Restart Warning-Only
        String BGP_AF_IPV4_NEIGHBOR_MAXIMUM_PREFIX_THRESHOLD_QUALIFIER = "/bgpAddressFamilyIpv4NeighborMaximumPrefixThreshold";
        String BGP_AF_IPV4_NEIGHBOR_MAXIMUM_PREFIX_RESTART_QUALIFIER = "/bgpAddressFamilyIpv4NeighborMaximumPrefixRestart";
        String BGP_AF_IPV4_NEIGHBOR_MAXIMUM_PREFIX_WARNING_ONLY_QUALIFIER = "/bgpAddressFamilyIpv4NeighborMaximumPrefixWarningOnly";
        /**
         * The maximum-prefix pseudo qualifier's value spells out "RestartWarningOnly", although
         * its field name ends at MAXIMUM_PREFIX.
         */
        String PSEUDO_BGP_AF_IPV4_NEIGHBOR_MAXIMUM_PREFIX = "/pseudoBgpAddressFamilyIpv4NeighborMaximumPrefixRestartWarningOnly";

        //DEFAULT INFORMATION ORIGINATE QUALIFIERS
        String PSEUDO_BGP_AF_IPV4_NEIGHBOR_DEFAULT_ORGINATE_QUALIFIER = "/pseudoBgpAddressFamilyIpv4NeighborDefaultOriginate";
        /**
         * The default-originate group keeps the field spelling ORGINATE. The base and IPV6 twins
         * use the same spelling, which the name swap relies on.
         */
        String BGP_AF_IPV4_NEIGHBOR_DEFAULT_ORGINATE_QUALIFIER = "/bgpAddressFamilyIpv4NeighborDefaultOriginate";
        String BGP_AF_IPV4_NEIGHBOR_DEFAULT_ORGINATE_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4NeighborDefaultOriginateRouteMap";
        String BGP_AF_IPV4_NEIGHBOR_ADVERTISEMENT_INTERVAL_QUALIFIER = "/bgpAddressFamilyIpv4NeighborAdvertisementInterval";
        String BGP_AF_IPV4_NEIGHBOR_ADVERTISE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4NeighborAdvertiseMap";
        String BGP_AF_IPV4_NEIGHBOR_REMOVE_PRIVATE_AS_QUALIFIER = "/bgpAddressFamilyIpv4NeighborRemovePrivateAs";
        String BGP_AF_IPV4_NEIGHBOR_TIMERS_MIN_HOLD_TIME_QUALIFIER = "/bgpAddressFamilyIpv4NeighborTimersMinHoldTime";
        /**
         * The password qualifier has twins, so it is also reachable through the family table.
         */
        String BGP_AF_IPV4_NEIGHBOR_PASSWORD_QUALIFIER = "/bgpAddressFamilyIpv4NeighborPassword";

        //OPTIONS FOR PSEUDO to handle the log level(activate-options)
        String PSEUDO_BGP_AF_IPV4_REMOTE_AS_NEIGHBOR_OPTIONS = "/pseudoBgpAddressFamilyIpv4RemoteAsNeighborOptions";
        String PSEUDO_BGP_AF_IPV4_ACTIVATE_NEIGHBOR_OPTIONS = "/pseudoBgpAddressFamilyIpv4ActivateNeighborOptions";
        /**
         * These neighbor pseudo option qualifiers hold values with the
         * "/pseudoBgpAddressFamilyIpv4" prefix and have base twins.
         */
        String PSEUDO_BGP_AF_IPV4_NEIGHBOR_HOPS = "/pseudoBgpAddressFamilyIpv4NeighborHops";

        //OTHER QUALIFIERS
        String BGP_AF_IPV4_NEIGHBOR_SEND_COMMUNITY_QUALIFIER = "/bgpAddressFamilyIpv4NeighborSendCommunity";
        String BGP_AF_IPV4_NEIGHBOR_NEXT_HOP_SELF_QUALIFIER = "/bgpAddressFamilyIpv4NeighborNextHopSelf";
        /**
         * Multihop count and TTL security are separate qualifiers; CommonValues EBGP_MULTIHOP and
         * TTL_SECURITY_HOP hold matching option words.
         */
        String BGP_AF_IPV4_NEIGHBOR_EBGP_MULTI_HOP_COUNT_QUALIFIER = "/bgpAddressFamilyIpv4NeighborEbgpMultihopCount";
        String BGP_AF_IPV4_NEIGHBOR_DISABLE_CONNECTED_CHECK_QUALIFIER = "/bgpAddressFamilyIpv4NeighborDisableConnectedCheck";
        String BGP_AF_IPV4_NEIGHBOR_TTL_SECURITY_QUALIFIER = "/bgpAddressFamilyIpv4NeighborTtlSecurity";
        String BGP_AF_IPV4_NEIGHBOR_WEIGHT_QUALIFIER = "/bgpAddressFamilyIpv4NeighborWeight";
        String BGP_AF_IPV4_NEIGHBOR_VERSION_QUALIFIER = "/bgpAddressFamilyIpv4NeighborVersion";

        //TRANSPORT QUALIFIERS
        String BGP_AF_IPV4_NEIGHBOR_TRANSPORT_CONNECTION_MODE_QUALIFIER = "/bgpAddressFamilyIpv4NeighborTransportConnectionMode";
        /**
         * The two transport qualifiers (connection mode and path discovery) both have IPV6 and
         * base twins.
         */
        String BGP_AF_IPV4_NEIGHBOR_TRANSPORT_PATH_DISCOVERY_QUALIFIER = "/bgpAddressFamilyIpv4NeighborTransportPathDiscovery";

        //LOCAL AS PSEUDO QUALIFIER
        String PSEUDO_BGP_AF_IPV4_NEIGHBOR_LOCAL_AS_QUALIFIER = "/pseudoBgpAddressFamilyIpv4NeighborLocalAs";

        //NEIGHBOR LOCAL AS QUALIFIERS
        String BGP_AF_IPV4_NEIGHBOR_LOCAL_AS_QUALIFIER = "/bgpAddressFamilyIpv4NeighborLocalAs";
        /**
         * Each local-AS value extends the previous one by one word: LocalAs, then NoPrepend,
         * ReplaceAs and DualAs. CommonValues NO_PREPEND, REPLACE_AS and DUAL_AS hold the same
         * three words.
         */
        String BGP_AF_IPV4_NEIGHBOR_LOCAL_AS_NO_PREPEND_QUALIFIER = "/bgpAddressFamilyIpv4NeighborLocalAsNoPrepend";
        String BGP_AF_IPV4_NEIGHBOR_LOCAL_AS_NO_PREPEND_REPLACE_AS_QUALIFIER = "/bgpAddressFamilyIpv4NeighborLocalAsNoPrependReplaceAs";
        String BGP_AF_IPV4_NEIGHBOR_LOCAL_AS_NO_PREPEND_REPLACE_AS_DUAL_AS_QUALIFIER = "/bgpAddressFamilyIpv4NeighborLocalAsNoPrependReplaceAsDualAs";

        //NEIGHBOR DESCRIPTION
        String BGP_AF_IPV4_NEIGHBOR_DESCRIPTION_QUALIFIER = "/bgpAddressFamilyIpv4NeighborDescription";

        //NEIGHBOR FALL OVER QUALIFIER
        String BGP_AF_IPV4_NEIGHBOR_FALL_OVER_QUALIFIER = "/bgpAddressFamilyIpv4NeighborFallOver";

        //NEIGHBOR HA MODE QUALIFIER
        String BGP_AF_IPV4_NEIGHBOR_HA_MODE_GRACEFUL_RESTART = "/bgpAddressFamilyIpv4NeighborHaModeGracefulRestart";

        //  QUALIFIERS FOR CONIDTION ROUTE MAPS (Network-Address-Family-RouteMap)
        String BGP_AF_IPV4_NETWORK_AF_QUALIFIER = "/bgpAddressFamilyIpv4NetworkAddressFamily";
        /**
         * Neither this network pair nor the IPV6 pair has a base twin, so none of them enter the
         * table. The IPV6 field names order the words as AF_NETWORK, so one base name could not
         * reach both families without renaming one side.
         */
        String BGP_AF_IPV4_NETWORK_AF_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4NetworkAddressFamilyRouteMap";

//REDISTRIBUTE OPTIONS QUALIFIERS
        String PSEUDO_IPV4_BGP_REDISTRIBUTE_QUALIFIER = "/pseudoIpv4BgpRedistribute";

        //ECMP Options
        String BGP_AF_IPV4_REDISTRIBUTE_CISR_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeCISR";

        //Metric and Route-Map for CISR,EO Protocol, EO IDs
        String BGP_AF_IPV4_REDISTRIBUTE_CISR_METRIC_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeCISRMetric";
        /**
         * The CISR metric and route-map qualifiers are IPV4-only. IPV6 uses a separately named CIS
         * group that has no base twin either.
         */
        String BGP_AF_IPV4_REDISTRIBUTE_CISR_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeCISRouteMap";

        //Qualifiers for EO Protocol and Ids
        String BGP_AF_IPV4_REDISTRIBUTE_EO_PROCESS_ID_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeEOProcessId";
        String BGP_AF_IPV4_REDISTRIBUTE_EO_PROCESS_ID_METRIC_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeEOProcessIdMetric";
        /**
         * The EO process-ID group names its IPV6 equivalent differently (OSPF_PROCESS_ID), so the
         * groups are not paired by the table.
         */
        String BGP_AF_IPV4_REDISTRIBUTE_EO_PROCESS_ID_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeEOProcessIdRouteMap";

        //Qualifiers for Redistribute OSPF Filter
        String BGP_AF_IPV4_AF_REDISTRIBUTE_OSPF_MATCH_EXTERNAL_1_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeOspfMatchExternal1";
        /**
         * IPV4 OSPF match values keep the "/bgpAddressFamilyIpv4" prefix, which keeps them
         * distinct from the OSPF and EIGRP "/redistributeOspfMatch" strings.
         */
        String BGP_AF_IPV4_AF_REDISTRIBUTE_OSPF_MATCH_EXTERNAL_2_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeOspfMatchExternal2";
        String BGP_AF_IPV4_AF_REDISTRIBUTE_OSPF_MATCH_INTERNAL_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeOspfMatchInternal";
        String BGP_AF_IPV4_AF_REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_1_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeOspfMatchNssaExternal1";
        String BGP_AF_IPV4_AF_REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_2_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeOspfMatchNssaExternal2";

        /**
         * The IPV6 twin of this ISIS qualifier is named
         * BGP_AF_IPV6_AF_REDISTRIBUTE_ISIS_LEVEL_QUALIFIER, with an extra AF.
         */
        String BGP_AF_IPV4_REDISTRIBUTE_ISIS_LEVEL_QUALIFIER = "/bgpAddressFamilyIpv4RedistributeIsisLevel";

        //INJECT-MAP QUALIFIERS
        String BGP_AF_IPV4_INJECT_MAP_QUALIFIER = "/bgpAddressFamilyIpv4InjectMap";
//ADDRESS FAMILY IPV6 CONFIG
        String AF_IPV6_QUALIFIER = "/addressFamilyIpv6";

        //OPTION PSEUDO QUALIFIER for IPV6
        String PSEUDO_AF_IPV6_OPTIONS = "/pseudoAddressFamilyIpv6Options";

        /**
         * The IPV6 options list has no table-map or auto-summary entries, unlike IPV4. The
         * remaining seven each have base twins.
         */
        String BGP_AF_IPV6_DISTANCE_QUALIFIER = "/bgpAddressFamilyIpv6Distance";
        String BGP_AF_IPV6_DEFAULT_INFORMATION_ORGINATE_QUALIFIER = "/bgpAddressFamilyIpv6DefaultInformationOriginate";
        String BGP_AF_IPV6_SUPPRESS_INACTIVE_QUALIFIER = "/bgpAddressFamilyIpv6SuppressInactive";
        String BGP_AF_IPV6_SYNCHRONIZATION_QUALIFIER = "/bgpAddressFamilyIpv6Synchronization";
        String BGP_AF_IPV6_REDISTRIBUTE_INTERVAL_QUALIFIER = "/bgpAddressFamilyIpv6RedistributeInternal";
        String BGP_AF_IPV6_MAXIMUM_PATHS_QUALIFIER = "/bgpAddressFamilyIpv6MaximumPaths";
        String BGP_AF_IPV6_MAXIMUM_PATHS_IBGP_QUALIFIER = "/bgpAddressFamilyIpv6MaximumPathsIbgp";

        //AGGREGATE ADDRESS QUALIFIERS
        String PSEUDO_BGP_AF_IPV6_AGGREGATE_ADDRESS_QUALIFIER = "/pseudoBgpAddressFamilyIpv6AggregateAddress";
        /**
         * These eight IPV6 aggregate qualifiers mirror the IPV4 set field for field, which the
         * base name swap needs.
         */
        String BGP_AF_IPV6_AGGREGATE_ADDRESS_QUALIFIER = "/bgpAddressFamilyIpv6AggregateAddress";
        String BGP_AF_IPV6_AGGREGATE_ADDRESS_SUPPRESS_MAP_QUALIFIER = "/bgpAddressFamilyIpv6AggregateAddressSuppressMap";
        String BGP_AF_IPV6_AGGREGATE_ADDRESS_ADVERTISE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6AggregateAddressAdvertiseMap";
        String BGP_AF_IPV6_AGGREGATE_ADDRESS_ATTRIBUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6AggregateAddressAttributeMap";
        String BGP_AF_IPV6_AGGREGATE_ADDRESS_SUPPRESS_MAP_ADVERTISE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6AggregateAddressSuppressMapAdvertiseMap";
        String BGP_AF_IPV6_AGGREGATE_ADDRESS_SUPPRESS_MAP_ATTRIBUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6AggregateAddressSuppressMapAttributeMap";
        String BGP_AF_IPV6_AGGREGATE_ADDRESS_ADVERTISE_MAP_ATTRIBUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6AggregateAddressAdvertiseMapAttributeMap";
        String BGP_AF_IPV6_AGGREGATE_ADDRESS_ALL_MAPS_QUALIFIER = "/bgpAddressFamilyIpv6AggregateAddressAllMaps";

//NEIGHBOR CONFIG

        //PSEUDO_QUALIFIER
        String PSEUDO_BGP_AF_IPV6_NEIGHBOR_QUALIFIER = "/pseudoBgpAddressFamilyIpv6Neighbor";
        /**
         * The IPV6 activate pseudo qualifier is paired through
         * PSEUDO_BGP_AF_BASE_NEIGHBOR_ACTIVATE_QUALIFIER.
         */
        String PSEUDO_BGP_AF_IPV6_NEIGHBOR_ACTIVATE_QUALIFIER = "/pseudoBgpAddressFamilyIpv6NeighborActivate";

        //MANDATORY QUALIFIERS
        String BGP_AF_IPV6_NEIGHBOR_REMOTE_AS_QUALIFIER = "/bgpAddressFamilyIpv6NeighborRemoteAs";
        String BGP_AF_IPV6_NEIGHBOR_SHUTDOWN_QUALIFIER = "/bgpAddressFamilyIpv6NeighborShutdown";
        String BGP_AF_IPV6_NEIGHBOR_ACTIVATE_QUALIFIER = "/bgpAddressFamilyIpv6NeighborActivate";

        //RECOMMENDED QUALIFIERS
        String BGP_AF_IPV6_NEIGHBOR_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6NeighborRouteMap";
        /**
         * IPV6 has no neighbor distribute-list qualifier; the route-map, prefix-list and
         * filter-list set matches IPV4.
         */
        String BGP_AF_IPV6_NEIGHBOR_PREFIX_LIST_QUALIFIER = "/bgpAddressFamilyIpv6NeighborPrefixList";
        String BGP_AF_IPV6_NEIGHBOR_FILTER_LIST_QUALIFIER = "/bgpAddressFamilyIpv6NeighborFilterList";

        //MAXIMUM PREFIX is an Pseudo for Threshold,Restart Warning-Only
        String BGP_AF_IPV6_NEIGHBOR_MAXIMUM_PREFIX_THRESHOLD_QUALIFIER = "/bgpAddressFamilyIpv6NeighborMaximumPrefixThreshold";
        String BGP_AF_IPV6_NEIGHBOR_MAXIMUM_PREFIX_RESTART_QUALIFIER = "/bgpAddressFamilyIpv6NeighborMaximumPrefixRestart";
        String BGP_AF_IPV6_NEIGHBOR_MAXIMUM_PREFIX_WARNING_ONLY_QUALIFIER = "/bgpAddressFamilyIpv6NeighborMaximumPrefixWarningOnly";
        /**
         * Same long pseudo value form as IPV4, with "Ipv6" in place of "Ipv4".
         */
        String PSEUDO_BGP_AF_IPV6_NEIGHBOR_MAXIMUM_PREFIX = "/pseudoBgpAddressFamilyIpv6NeighborMaximumPrefixRestartWarningOnly";

        //DEFAULT INFORMATION ORIGINATE QUALIFIERS
        String PSEUDO_BGP_AF_IPV6_NEIGHBOR_DEFAULT_ORGINATE_QUALIFIER = "/pseudoBgpAddressFamilyIpv6NeighborDefaultOriginate";
        String BGP_AF_IPV6_NEIGHBOR_DEFAULT_ORGINATE_QUALIFIER = "/bgpAddressFamilyIpv6NeighborDefaultOriginate";
        String BGP_AF_IPV6_NEIGHBOR_DEFAULT_ORGINATE_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6NeighborDefaultOriginateRouteMap";
        String BGP_AF_IPV6_NEIGHBOR_ADVERTISEMENT_INTERVAL_QUALIFIER = "/bgpAddressFamilyIpv6NeighborAdvertisementInterval";
        String BGP_AF_IPV6_NEIGHBOR_ADVERTISE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6NeighborAdvertiseMap";
        String BGP_AF_IPV6_NEIGHBOR_REMOVE_PRIVATE_AS_QUALIFIER = "/bgpAddressFamilyIpv6NeighborRemovePrivateAs";
        String BGP_AF_IPV6_NEIGHBOR_TIMERS_MIN_HOLD_TIME_QUALIFIER = "/bgpAddressFamilyIpv6NeighborTimersMinHoldTime";
        /**
         * The IPV6 password qualifier is the IPV6 cell of the password row in the family table.
         */
        String BGP_AF_IPV6_NEIGHBOR_PASSWORD_QUALIFIER = "/bgpAddressFamilyIpv6NeighborPassword";

        //NEIGHBOR FALL OVER QUALIFIER
        String BGP_AF_IPV6_NEIGHBOR_FALL_OVER_QUALIFIER = "/bgpAddressFamilyIpv6NeighborFallOver";

        //NEIGHBOR DESCRIPTION QUALFIER
        String BGP_AF_IPV6_NEIGHBOR_DESCRIPTION_QUALIFIER = "/bgpAddressFamilyIpv6NeighborDescription";


        //OPTIONS FOR PSEUDO to handle the log level
        String PSEUDO_BGP_AF_IPV6_REMOTE_AS_NEIGHBOR_OPTIONS = "/pseudoBgpAddressFamilyIpv6RemoteAsNeighborOptions";
        String PSEUDO_BGP_AF_IPV6_ACTIVATE_NEIGHBOR_OPTIONS = "/pseudoBgpAddressFamilyIpv6ActivateNeighborOptions";
        /**
         * The hop pseudo qualifier is paired with its IPV4 twin through
         * PSEUDO_BGP_AF_BASE_NEIGHBOR_HOPS.
         */
        String PSEUDO_BGP_AF_IPV6_NEIGHBOR_HOPS = "/pseudoBgpAddressFamilyIpv6NeighborHops";

        //OTHER QUALIFIERS
        String BGP_AF_IPV6_NEIGHBOR_SEND_COMMUNITY_QUALIFIER = "/bgpAddressFamilyIpv6NeighborSendCommunity";
        String BGP_AF_IPV6_NEIGHBOR_NEXT_HOP_SELF_QUALIFIER = "/bgpAddressFamilyIpv6NeighborNextHopSelf";
        String BGP_AF_IPV6_NEIGHBOR_EBGP_MULTI_HOP_COUNT_QUALIFIER = "/bgpAddressFamilyIpv6NeighborEbgpMultihopCount";
        String BGP_AF_IPV6_NEIGHBOR_DISABLE_CONNECTED_CHECK_QUALIFIER = "/bgpAddressFamilyIpv6NeighborDisableConnectedCheck";
        String BGP_AF_IPV6_NEIGHBOR_TTL_SECURITY_QUALIFIER = "/bgpAddressFamilyIpv6NeighborTtlSecurity";
        String BGP_AF_IPV6_NEIGHBOR_WEIGHT_QUALIFIER = "/bgpAddressFamilyIpv6NeighborWeight";
        /**
         * The version qualifier ends the other neighbor options; all seven have base twins.
         */
        String BGP_AF_IPV6_NEIGHBOR_VERSION_QUALIFIER = "/bgpAddressFamilyIpv6NeighborVersion";

        //TRANSPORT QUALIFIERS
        String BGP_AF_IPV6_NEIGHBOR_TRANSPORT_CONNECTION_MODE_QUALIFIER = "/bgpAddressFamilyIpv6NeighborTransportConnectionMode";
        String BGP_AF_IPV6_NEIGHBOR_TRANSPORT_PATH_DISCOVERY_QUALIFIER = "/bgpAddressFamilyIpv6NeighborTransportPathDiscovery";

        //LOCAL AS PSEUDO QUALIFIER
        String PSEUDO_BGP_AF_IPV6_NEIGHBOR_LOCAL_AS_QUALIFIER = "/pseudoBgpAddressFamilyIpv6NeighborLocalAs";

        //NEIGHBOR LOCAL AS QUALIFIERS
        String BGP_AF_IPV6_NEIGHBOR_LOCAL_AS_QUALIFIER = "/bgpAddressFamilyIpv6NeighborLocalAs";
        String BGP_AF_IPV6_NEIGHBOR_LOCAL_AS_NO_PREPEND_QUALIFIER = "/bgpAddressFamilyIpv6NeighborLocalAsNoPrepend";
        String BGP_AF_IPV6_NEIGHBOR_LOCAL_AS_NO_PREPEND_REPLACE_AS_QUALIFIER = "/bgpAddressFamilyIpv6NeighborLocalAsNoPrependReplaceAs";
        /**
         * The longest local-AS variant, built the same way as its IPV4 sibling.
         */
        String BGP_AF_IPV6_NEIGHBOR_LOCAL_AS_NO_PREPEND_REPLACE_AS_DUAL_AS_QUALIFIER = "/bgpAddressFamilyIpv6NeighborLocalAsNoPrependReplaceAsDualAs";

        // QUALIFIERS FOR CONIDTION ROUTE MAPS (Network-Address-Family-RouteMap)
        String BGP_AF_IPV6_AF_NETWORK_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6NetworkAddressFamilyRouteMap";
        /**
         * The IPV6 network family qualifiers use AF_NETWORK ordering in the field name and have no
         * base twin.
         */
        String BGP_AF_IPV6_AF_NETWORK_QUALIFIER = "/bgpAddressFamilyIpv6NetworkAddressFamily";


//REDISTRIBUTE OPTIONS QUALIFIERS for IPV6

        String PSEUDO_IPV6_BGP_REDISTRIBUTE_QUALIFIER = "/pseudoIpv6BgpRedistribute";

        //ECMP Options
        String BGP_AF_IPV6_AF_REDISTRIBUTE_CIS_QUALIFIER = "/bgpAddressFamilyIpv6RedistributeCIS";

        //Metric and Route-Map for CISR,EO Protocol, EO IDs
        String BGP_AF_IPV6_AF_REDISTRIBUTE_CIS_METRIC_QUALIFIER = "/bgpAddressFamilyIpv6RedistributeCISMetric";
        /**
         * The CIS route-map qualifier belongs to IPV6 redistribution only.
         */
        String BGP_AF_IPV6_AF_REDISTRIBUTE_CIS_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6RedistributeCISRouteMap";

        //Qualifiers for EO Protocol and Ids
        String BGP_AF_IPV6_AF_REDISTRIBUTE_OSPF_PROCESS_ID_QUALIFIER = "/bgpAddressFamilyIpv6RedistributeOspfProcessId";
        String BGP_AF_IPV6_AF_REDISTRIBUTE_OSPF_PROCESS_ID_METRIC_QUALIFIER = "/bgpAddressFamilyIpv6RedistributeOspfProcessIdMetric";
        String BGP_AF_IPV6_AF_REDISTRIBUTE_OSPF_PROCESS_ID_ROUTE_MAP_QUALIFIER = "/bgpAddressFamilyIpv6RedistributeOspfProcessIdRouteMap";
        /**
         * The IPV6 OSPF match values start with "/redistributeIpv6Ospf" rather than the
         * "/bgpAddressFamilyIpv6" prefix used by most IPV6 qualifiers here.
         */
        String BGP_AF_IPV6_AF_REDISTRIBUTE_OSPF_MATCH_EXTERNAL_1_QUALIFIER = "/redistributeIpv6OspfMatchExternal1";
        String BGP_AF_IPV6_AF_REDISTRIBUTE_OSPF_MATCH_EXTERNAL_2_QUALIFIER = "/redistributeIpv6OspfMatchExternal2";
        String BGP_AF_IPV6_AF_REDISTRIBUTE_OSPF_MATCH_INTERNAL_QUALIFIER = "/redistributeIpv6OspfMatchInternal";
        String BGP_AF_IPV6_AF_REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_1_QUALIFIER = "/redistributeIpv6OspfMatchNssaExternal1";
        String BGP_AF_IPV6_AF_REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_2_QUALIFIER = "/redistributeIpv6OspfMatchNssaExternal2";

        /**
         * The inject-map qualifier just below does have a base twin, unlike this ISIS one.
         */
        String BGP_AF_IPV6_AF_REDISTRIBUTE_ISIS_LEVEL_QUALIFIER = "/bgpAddressFamilyIpv6RedistributeIsisLevel";

        //INJECT-MAP QUALIFIERS
        String BGP_AF_IPV6_INJECT_MAP_QUALIFIER = "/bgpAddressFamilyIpv6InjectMap";
    }
// Address family independent BGP qualifiers, mapped to their IPV4/IPV6 counterparts by createBgpQualifiersTable.

   interface BGPBaseQualifiers {

        //ADDRESS FAMILY BASE QUALIFIER
        String AF_BASE_QUALIFIER = "afBaseQualifier";
        /**
         * Base values have no leading slash, so none equals any slash-prefixed qualifier in this
         * file. They serve as row keys of the family table.
         */
        String PSEUDO_AF_BASE_OPTIONS = "pseudoAfBaseOptions";

        /**
         * This field maps to BGP_AF_IPV4_DISTANCE_QUALIFIER and BGP_AF_IPV6_DISTANCE_QUALIFIER
         * once "BASE" is swapped. Each name in this interface must resolve the same way.
         */
        String BGP_AF_BASE_DISTANCE_QUALIFIER = "bgpAfBaseDistanceQualifier";
        String BGP_AF_BASE_DEFAULT_INFORMATION_ORGINATE_QUALIFIER = "bgpAfBaseDefaultInformationOrginateQualifier";
        String BGP_AF_BASE_SUPPRESS_INACTIVE_QUALIFIER = "bgpAfBaseSuppressInactiveQualifier";
        String BGP_AF_BASE_SYNCHRONIZATION_QUALIFIER = "bgpAfBaseSynchronizationQualifier";
        /**
         * The field name must keep REDISTRIBUTE_INTERVAL so the swap hits the existing family
         * fields. Only the value of those fields mentions "Internal".
         */
        String BGP_AF_BASE_REDISTRIBUTE_INTERVAL_QUALIFIER = "bgpAfBaseRedistributeIntervalQualifier";
        String BGP_AF_BASE_MAXIMUM_PATHS_QUALIFIER = "bgpAfBaseMaximumPathsQualifier";
        String BGP_AF_BASE_MAXIMUM_PATHS_IBGP_QUALIFIER = "bgpAfBaseMaximumPathsIbgpQualifier";

        //AGGREGATE ADDRESS QUALIFIERS
        String PSEUDO_BGP_AF_BASE_AGGREGATE_ADDRESS_QUALIFIER = "pseudoBgpAfBaseAggregateAddressQualifier";
        /**
         * The eight aggregate base fields must match the eight per-family names word for word
         * after the swap.
         */
        String BGP_AF_BASE_AGGREGATE_ADDRESS_QUALIFIER = "bgpAfBaseAggregateAddressQualifier";
        String BGP_AF_BASE_AGGREGATE_ADDRESS_SUPPRESS_MAP_QUALIFIER = "bgpAfBaseAggregateAddressSuppressMapQualifier";
        String BGP_AF_BASE_AGGREGATE_ADDRESS_ADVERTISE_MAP_QUALIFIER = "bgpAfBaseAggregateAddressAdvertiseMapQualifier";
        String BGP_AF_BASE_AGGREGATE_ADDRESS_ATTRIBUTE_MAP_QUALIFIER = "bgpAfBaseAggregateAddressAttributeMapQualifier";
        String BGP_AF_BASE_AGGREGATE_ADDRESS_SUPPRESS_MAP_ADVERTISE_MAP_QUALIFIER = "bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier";
        String BGP_AF_BASE_AGGREGATE_ADDRESS_SUPPRESS_MAP_ATTRIBUTE_MAP_QUALIFIER = "bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier";
        String BGP_AF_BASE_AGGREGATE_ADDRESS_ADVERTISE_MAP_ATTRIBUTE_MAP_QUALIFIER = "bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier";
        String BGP_AF_BASE_AGGREGATE_ADDRESS_ALL_MAPS_QUALIFIER = "bgpAfBaseAggregateAddressAllMapsQualifier";

        //NEIGHBOR CONFIG PSEUDO QUALIFIER
        String PSEUDO_BGP_AF_BASE_NEIGHBOR_QUALIFIER = "pseudoBgpAfBaseNeighborQualifier";
        /**
         * A base value is just a key. Its text is not derived from the family values, so the two
         * can be edited independently.
         */
        String PSEUDO_BGP_AF_BASE_NEIGHBOR_ACTIVATE_QUALIFIER = "pseudoBgpAfBaseNeighborActivateQualifier";

        //MANDATORY QUALIFIERS
        String BGP_AF_BASE_NEIGHBOR_REMOTE_AS_QUALIFIER = "bgpAfBaseNeighborRemoteAsQualifier";
        String BGP_AF_BASE_NEIGHBOR_SHUTDOWN_QUALIFIER = "bgpAfBaseNeighborShutdownQualifier";
        /**
         * Activate forms a row whose IPV4 cell is "/bgpAddressFamilyIpv4NeighborActivate".
         */
        String BGP_AF_BASE_NEIGHBOR_ACTIVATE_QUALIFIER = "bgpAfBaseNeighborActivateQualifier";

        //RECOMMENDED QUALIFIERS
        String BGP_AF_BASE_NEIGHBOR_ROUTE_MAP_QUALIFIER = "bgpAfBaseNeighborRouteMapQualifier";
        String BGP_AF_BASE_NEIGHBOR_PREFIX_LIST_QUALIFIER = "bgpAfBaseNeighborPrefixListQualifier";
        /**
         * No base twin exists for the IPV4 neighbor distribute list, so that qualifier stays out
         * of the table.
         */
        String BGP_AF_BASE_NEIGHBOR_FILTER_LIST_QUALIFIER = "bgpAfBaseNeighborFilterListQualifier";

        //MAXIMUM PREFIX Restart Warning-Only
        String BGP_AF_BASE_NEIGHBOR_MAXIMUM_PREFIX_THRESHOLD_QUALIFIER = "bgpAfBaseNeighborMaximumPrefixThresholdQualifier";
        String BGP_AF_BASE_NEIGHBOR_MAXIMUM_PREFIX_RESTART_QUALIFIER = "bgpAfBaseNeighborMaximumPrefixRestartQualifier";
        /**
         * The warning-only base field maps to the matching IPV4 and IPV6 warning-only qualifiers.
         */
        String BGP_AF_BASE_NEIGHBOR_MAXIMUM_PREFIX_WARNING_ONLY_QUALIFIER = "bgpAfBaseNeighborMaximumPrefixWarningOnlyQualifier";

        //PSEUDO FOR MAXIMUM PREFIX RESTART WARNING
        String PSEUDO_BGP_AF_BASE_NEIGHBOR_MAXIMUM_PREFIX = "pseudoBgpAfBaseNeighborMaximumPrefixRestartWarningOnly";

        //DEFAULT INFORMATION ORIGINATE QUALIFIERS
        String PSEUDO_BGP_AF_BASE_NEIGHBOR_DEFAULT_ORGINATE_QUALIFIER = "pseudoBgpAfBaseNeighborDefaultOrginateQualifier";
        /**
         * Keeps the ORGINATE spelling so the swapped names match the family fields.
         */
        String BGP_AF_BASE_NEIGHBOR_DEFAULT_ORGINATE_QUALIFIER = "bgpAfBaseNeighborDefaultOrginateQualifier";
        String BGP_AF_BASE_NEIGHBOR_DEFAULT_ORGINATE_ROUTE_MAP_QUALIFIER = "bgpAfBaseNeighborDefaultOrginateRouteMapQualifier";
        String BGP_AF_BASE_NEIGHBOR_ADVERTISEMENT_INTERVAL_QUALIFIER = "bgpAfBaseNeighborAdvertisementIntervalQualifier";
        String BGP_AF_BASE_NEIGHBOR_ADVERTISE_MAP_QUALIFIER = "bgpAfBaseNeighborAdvertiseMapQualifier";
        String BGP_AF_BASE_NEIGHBOR_REMOVE_PRIVATE_AS_QUALIFIER = "bgpAfBaseNeighborRemovePrivateAsQualifier";
        String BGP_AF_BASE_NEIGHBOR_TIMERS_MIN_HOLD_TIME_QUALIFIER = "bgpAfBaseNeighborTimersMinHoldTimeQualifier";
        /**
         * The password row links "bgpAfBaseNeighborPasswordQualifier" to both family password
         * qualifiers.
         */
        String BGP_AF_BASE_NEIGHBOR_PASSWORD_QUALIFIER = "bgpAfBaseNeighborPasswordQualifier";

        //NEIGHBOR FALL OVER QUALIFIER
        String BGP_AF_BASE_NEIGHBOR_FALL_OVER_QUALIFIER = "bgpAfBaseNeighborFallOverQualifier";

        //NEIGHBOR DESCRIPTION
        String BGP_AF_BASE_NEIGHBOR_DESCRIPTION_QUALIFIER = "bgpAfBaseNeighborDescriptionQualifier";


        //OPTIONS FOR PSEUDO to handle the log level
        String PSEUDO_BGP_AF_BASE_REMOTE_AS_NEIGHBOR_OPTIONS = "pseudoBgpAfBaseRemoteAsNeighborOptions";
        String PSEUDO_BGP_AF_BASE_ACTIVATE_NEIGHBOR_OPTIONS = "pseudoBgpAfBaseActivateNeighborOptions";
        /**
         * The hops pseudo base value lacks the "Qualifier" suffix that most base values here
         * carry; the table uses it as written.
         */
        String PSEUDO_BGP_AF_BASE_NEIGHBOR_HOPS = "pseudoBgpAfBaseNeighborHops";

        //OTHER QUALIFIERS
        String BGP_AF_BASE_NEIGHBOR_SEND_COMMUNITY_QUALIFIER = "bgpAfBaseNeighborSendCommunityQualifier";
        String BGP_AF_BASE_NEIGHBOR_NEXT_HOP_SELF_QUALIFIER = "bgpAfBaseNeighborNextHopSelfQualifier";
        String BGP_AF_BASE_NEIGHBOR_EBGP_MULTI_HOP_COUNT_QUALIFIER = "bgpAfBaseNeighborEbgpMultiHopCountQualifier";
        String BGP_AF_BASE_NEIGHBOR_DISABLE_CONNECTED_CHECK_QUALIFIER = "bgpAfBaseNeighborDisableConnectedCheckQualifier";
        String BGP_AF_BASE_NEIGHBOR_TTL_SECURITY_QUALIFIER = "bgpAfBaseNeighborTtlSecurityQualifier";
        String BGP_AF_BASE_NEIGHBOR_WEIGHT_QUALIFIER = "bgpAfBaseNeighborWeightQualifier";
        /**
         * The weight and version base fields pair with family fields of the same words.
         */
        String BGP_AF_BASE_NEIGHBOR_VERSION_QUALIFIER = "bgpAfBaseNeighborVersionQualifier";

        //TRANSPORT QUALIFIERS
        String BGP_AF_BASE_NEIGHBOR_TRANSPORT_CONNECTION_MODE_QUALIFIER = "bgpAfBaseNeighborTransportConnectionModeQualifier";
        /**
         * The transport path-discovery base field pairs with the matching IPV4 and IPV6 fields.
         */
        String BGP_AF_BASE_NEIGHBOR_TRANSPORT_PATH_DISCOVERY_QUALIFIER = "bgpAfBaseNeighborTransportPathDiscoveryQualifier";

        //LOCAL AS PSEUDO QUALIFIER
        String PSEUDO_BGP_AF_BASE_NEIGHBOR_LOCAL_AS_QUALIFIER = "pseudoBgpAfBaseNeighborLocalAsQualifier";

        //NEIGHBOR LOCAL AS QUALIFIERS
        String BGP_AF_BASE_NEIGHBOR_LOCAL_AS_QUALIFIER = "bgpAfBaseNeighborLocalAsQualifier";
        String BGP_AF_BASE_NEIGHBOR_LOCAL_AS_NO_PREPEND_QUALIFIER = "bgpAfBaseNeighborLocalAsNoPrependQualifier";
        String BGP_AF_BASE_NEIGHBOR_LOCAL_AS_NO_PREPEND_REPLACE_AS_QUALIFIER = "bgpAfBaseNeighborLocalAsNoPrependReplaceAsQualifier";
        /**
         * The dual-AS base field must match both family field names in full for the table build to
         * succeed.
         */
        String BGP_AF_BASE_NEIGHBOR_LOCAL_AS_NO_PREPEND_REPLACE_AS_DUAL_AS_QUALIFIER = "bgpAfBaseNeighborLocalAsNoPrependReplaceAsDualAsQualifier";

        //INJECT-MAP QUALIFIER
        String BGP_AF_BASE_INJECT_MAP_QUALIFIER = "bgpAfBaseInjectMapQualifier";
    }


//-----------------------------------------VARIABLES and QUALIFIERS for BGP General Settings--------------------------------------------------------

    @Template(name = BGP_GENERAL_SETTINGS_TEMPLATE, category = ROUTING_CATEGORY)
    interface BGPGSVariables {
        /**
         * "as-number" here equals BGPVariables.AS_NUMBER.
         */
        String AS_NUMBER = "as-number";
        String STATE = "state";
        String VALUE = "value";
        String ADVANCED_OPTION = "advanced-option";
        String KEEPALIVE_INTERVAL = "keepalive-interval";
        String MIN_HOLD_TIME = "min-hold-time";
        String HOLD_TIME = "hold-time";
        String DELAY_VALUE = "delay-value";
        String ROUTER_ID = "router-id";
        /**
         * SCAN_TIME holds "scanner-interval", not a value that repeats the constant's name.
         */
        String SCAN_TIME = "scanner-interval";
        String AGGREGATE_TIMER_INTERVAL = "aggregate-timer-interval";
    }

    /** Qualifiers to match the template payload definitions */
    @Template(name = BGP_GENERAL_SETTINGS_TEMPLATE, category = ROUTING_CATEGORY)
    interface BGPGSQualifiers {

        /**
         * Root qualifier of general settings. It is all lower case, unlike the camel-case values
         * elsewhere.
         */
        String  BGP_GS_QUALIFIER = "/bgpgeneralsettings";

//BGP ROUTER ID QUALIFIER
        String BGP_GS_ROUTER_ID_QUALIFIER = "/bgpGeneralSettingsRouterId";

//BGP SCAN TIME QUALIFIER
        String BGP_GS_SCAN_TIME_QULIFIER = "/bgpGeneralSettingsScanTime";


//NEXTHOP TRIGGER PSEUDO QUALIFIER
        String PSEUDO_BGP_GS_NEXTHOP_TRIGGER_QUALIFIER = "/pseudoBgpGeneralSettingsNexthopTrigger";

//NEXTHOP TRIGGER QUALIFIERS
        String BGP_GS_NEXTHOP_TRIGGER_ENABLE_QUALIFIER = "/bgpGSNexthopTriggerEnable";
        /**
         * Written "/nobgpGS…" with a lower-case b, unlike "/noBgp…" in the pairs below. Any
         * case-sensitive comparison must use it exactly as written.
         */
        String NO_BGP_GS_NEXTHOP_TRIGGER_ENABLE_QUALIFIER = "/nobgpGSNexthopTriggerEnable";
        /**
         * The delay qualifier sits beside the enable and disable forms of the next-hop trigger.
         */
        String BGP_GS_NEXTHOP_TRIGGER_DELAY_QUALIFIER = "/bgpGSNexthopTriggerDelay";


//BGP TIMER QUALIFIER
        String BGP_GS_AGGREGATE_TIMER_QUALIFIER = "/bgpGeneralSettingsAggregateTimer";

//MAXAS LIMIT QUALIFIER
        String MAXAS_LIMIT_QUALIFIER = "/bgpMaxasLimit";


//NEIGHBOR CHANGES PSEUDO QUALIFIER
        String PSEUDO_BGP_NEIGHBOR_CHANGES_QUALIFIER = "/pseudoBgpLogNeighborChanges";

//NEIGHBOR CHANGES SETTINGS
        String BGP_LOG_NEIGHBOR_CHANGES_QUALIFIER = "/bgpLogNeighborChanges";
        /**
         * Negated form of log neighbor changes, in the "/no" prefix style.
         */
        String NO_BGP_LOG_NEIGHBOR_CHANGES_QUALIFIER = "/noBgpLogNeighborChanges";


//TRANSPORT PSEUDO QUALIFIER
        String PSEUDO_BGP_TRANSPORT_QUALIFIER = "/pseudoBgpTransport";

//TRANSPORT SETTINGS
        String BGP_TRANSPORT_QUALIFIER = "/bgpTransport";
        /**
         * Negated form of the transport setting.
         */
        String NO_BGP_TRANSPORT_QUALIFIER = "/noBgpTransport";


//FAST EXTERNAL FALLOVER PSEUDO QUALIFIER
        String PSEUDO_BGP_FAST_EXTERNAL_FALL_OVER_QUALIFIER = "/pseudoBgpFastExternalFallOver";

//FAST EXTERNAL FALLOVER SETTINGS
        String BGP_FAST_EXTERNAL_FALL_OVER_QUALIFIER = "/bgpFastExternalFallOver";
        /**
         * Negated form of fast external fallover.
         */
        String NO_BGP_FAST_EXTERNAL_FALL_OVER_QUALIFIER = "/noBgpFastExternalFallOver";


//ENFORCE FIRST AS PSEUDO QUALIFIER
        String PSEUDO_BGP_ENFORCE_FIRST_AS_QUALIFIER = "/pseudoBgpEnforceFirstAs";

//ENFORCE FIRST AS QUALIFIERS
        String BGP_ENFORCE_FRST_AS_QUALIFIER = "/bgpEnforceFirstAs";
        /**
         * Negated form of enforce-first-AS. Its positive partner's field is named
         * BGP_ENFORCE_FRST_AS_QUALIFIER, although the value reads "/bgpEnforceFirstAs".
         */
        String NO_BGP_ENFORCE_FIRST_AS_QUALIFIER = "/noBgpEnforceFirstAs";


//AS NOTATION PSEUDO QUALIFIER
        String BGP_AS_NOTATION_DOT_QUALIFIER = "/bgpAsnotationDot";


//ADVANCE OPTIONS PSEUDO QUALIFIER (Options available ad TIMERS,GASR,BMED,BRID,DMED,BMED)
        String PSEUDO_ADVANCE_OPTIONS = "/pseudoAdvanceOptions";


//TIMERS QUALIFIER
        String TIMERS_BGP_QUALIFIER = "/timersBgp";

//RESTART PSEUDO QUALIFIER
        String BGP_GRACEFUL_RESTART_QUALIFIER = "/bgpGracefulRestart";

//RESTART TIME
        String BGP_GRACEFUL_RESTART_TIME_QUALIFIER = "/bgpGracefulRestartTime";

//RESTART ROUTE LIFE TIME
        String BGP_GRACEFUL_STALEPATH_TIME_QUALIFIER = "/bgpGracefulStalepathTime";


//DEFAULT LOCAL PREFERENCE QUALIFIER
        String BGP_DEFAULT_LOCAL_PREFERENCE_QUALIFIER = "/bgpDefaultLocalPreference";


//BGP MED QUALIFIERS (ALWAYS COMPARE MED - DETERMINISTC MED - BESTPATH MED)
        String BGP_ALWAYS_COMPARE_MED_QUALIFIER = "/bgpAlwaysCompareMed";

        /**
         * Best-path router-ID sits among the MED qualifiers under the advanced options group.
         */
        String BGP_BEST_PATH_ROUTER_ID_QUALIFIER = "/bgpBestpathRouterid";

        /**
         * The deterministic MED qualifier is separate from the best-path MED qualifier that
         * follows.
         */
        String BGP_DETERMINISTIC_MED_QUALIFIER = "/bgpDeterministicMed";

        /**
         * Last of the four advanced best-path and MED qualifiers.
         */
        String BGP_BEST_PATH_MED_QUALIFIER = "/bgpBestpathMed";
    }

//-------------------------------------------------VARIABLES and QUALIFIERS for EIGRP---------------------------------------------------------------

    @Template(name = EIGRP_TEMPLATE, category = ROUTING_CATEGORY)
    interface EIGRPVariables {
        /**
         * AS_ID holds "autonomous-system", while BGP uses "as-number".
         */
        String AS_ID = "autonomous-system";
        String CONFIGURATION = "configuration";
        String ADVANCED = "advanced";
        String ROUTER_ID = "router-id";
        String LOG_NEIGHBOR_WARNING_INTERVAL = "log-neighbor-interval";
        String INTERNAL_DISTANCE = "internal-distance";
        String EXTERNAL_DISTANCE = "external-distance";
        String BANDWIDTH_METRIC = "bandwidth-metric";
        String DELAY_METRIC = "delay-metric";
        String RELIABILITY_METRIC = "reliability-metric";
        String EFFECTIVE_BANDWIDTH_METRIC = "effective-bandwidth";
        /**
         * "path-MTU" is the one variable here with upper-case letters.
         */
        String PATH_MTU_METRIC = "path-MTU";
        String STUB_OPTIONS = "stub-options";
        /**
         * STUB_RECEIVE_ONLY holds "receive" and RECEIVE_ONLY holds "receive-only". Despite the
         * similar names they are different strings.
         */
        String STUB_RECEIVE_ONLY = "receive";
        String RECEIVE_ONLY = "receive-only";
        String STUB_OPTIONS_OTHER = "others";
        String STUB_RECEIVE_PARAMETER = "stub-parameters";
        String CONNECTED_PARAMETER = "connected-parameter";
        /**
         * CONNECTED_VALUE and STATIC_VALUE equal CommonValues.CONNECTED and STATIC.
         */
        String CONNECTED_VALUE = "connected";
        String REDISTRIBUTED = "redistributed";
        String STATIC_VALUE = "static";
        String SUMMARY = "summary";
        String REDISTRIBUTED_PARAMETER = "redistributed-parameter";
        String STATIC_PARAMETER = "static-parameter";
        String SUMMARY_PARAMETER = "summary-parameter";
        String ACCESS_LIST = "acl";
        String NETWORK_OBJECT = "network-object";
        String PARAMETERS = "parameters";
        /**
         * DEFAULT_PARAM is "default-value", while DEFAULT is plain "default", the same as
         * CommonValues.DEFAULT.
         */
        String DEFAULT_PARAM = "default-value";
        String DEFAULT = "default";
        /**
         * ACTIVE and PASSIVE equal CommonValues.ACTIVE and PASSIVE.
         */
        String ACTIVE = "active";
        String PASSIVE = "passive";
        String DIRECTION = "direction";
        String INTERFACE = "interface";
        String IDENTIFIER = "identifier";
        String PROTOCOL = "protocol";
        String IP_ADDRESS = "ip-address";
        String ROUTE_MAP = "route-map";
        String ROUTE_LEVEL = "route-level";
    }

    /** Qualifiers to match the template payload definitions */
    @Template(name = EIGRP_TEMPLATE, category = ROUTING_CATEGORY)
    interface EIGRPQualifiers {

        /**
         * Root EIGRP qualifier. Its neighbors below include values shared with OSPF, such as
         * "/routerId".
         */
        String EIGRP_QUALIFIER = "/eigrp";

        //ROUTER CONFIG PSEUDO
        String PSEUDO_EIGRP_CONFIGURATION_QUALIFIER = "/pseudoEigrpConfiguration";
        String AUTO_SUMMARY_QUALIFIER = "/autoSummary";
        /**
         * "/routerId" is identical to OSPFQualifiers.ROUTER_ID_QUALIFIER.
         */
        String ROUTER_ID_QUALIFIER = "/routerId";
        String LOG_NEIGHBOR_CHANGES_QUALIFIER = "/logNeighborChanges";
        String LOG_NEIGHBOR_WARNING_INTERVAL_QUALIFIER = "/logNeighborWarningInterval";
        /**
         * The field is ADMINISTRATIVE_DISTANCE_QUALIFIER, but the value is just "/distance".
         */
        String ADMINISTRATIVE_DISTANCE_QUALIFIER = "/distance";
        /**
         * ROUTE_METRIC_QUALIFIER holds "/defaultRouteMetric".
         */
        String ROUTE_METRIC_QUALIFIER = "/defaultRouteMetric";

        //STUB OPTIONS
        String PSEUDO_STUB_OPTIONS_QUALIFIER = "/pseudoStubOptions";
        /**
         * The stub options are five qualifiers (receive-only, others, redistributed, static,
         * summary) under the stub pseudo qualifier.
         */
        String STUB_RECEIVE_ONLY_QUALIFIER = "/stubReceiveOnly";
        String STUB_OTHERS_QUALIFIER = "/stubOthers";
        String STUB_REDISTRIBUTED_QUALIFIER = "/stubRedistributed";
        String STUB_STATIC_QUALIFIER = "/stubStatic";
        String STUB_SUMMARY_QUALIFIER = "/stubSummary";

        //DEFAULT DISTRIBUTION
        String DISTRIBUTION_IN_QUALIFIER = "/defaultDistributionIn";
        /**
         * The default distribution in and out qualifiers are distinct from the distribute-list
         * qualifiers below.
         */
        String DISTRIBUTION_OUT_QUALIFIER = "/defaultDistributionOut";

        /**
         * Routing network qualifier for EIGRP; OSPF uses "/network" instead.
         */
        String ROUTING_NETWORK_QUALIFIER = "/routingNetwork";

        //DISTRIBUTE LIST
        String PSEUDO_FILTER_RULE_QUALIFIER = "/pseudoFilterRule";
        /**
         * The distribute-list values match OSPF's for in, in-interface and out. The out-interface
         * and protocol forms are EIGRP-only here.
         */
        String DISTRIBUTE_LIST_IN_QUALIFIER = "/distributeListIn";
        String DISTRIBUTE_LIST_IN_INTERFACE_QUALIFIER = "/distributeListInInterface";
        String DISTRIBUTE_LIST_OUT_QUALIFIER = "/distributeListOut";
        String DISTRIBUTE_LIST_OUT_INTERFACE_QUALIFIER = "/distributeListOutInterface";
        String DISTRIBUTE_LIST_OUT_CSR_QUALIFIER = "/distributeListOutProtocolCSR";
        /**
         * The BO protocol form uses "BO", not OSPF's "EBO".
         */
        String DISTRIBUTE_LIST_OUT_BO_QUALIFIER = "/distributeListOutProtocolBO";

        //PASSIVE INTERFACE
        String PASSIVE_INTF_PSEDUO_QUALIFIER = "/pseudoPassiveIntfOptions";
        /**
         * Passive interface qualifiers: include, exclude and two default forms. Each value is its
         * own string.
         */
        String PASSIVE_INTF_QUALIFIER = "/passiveInclude";
        String ACTIVE_INTF_QUALIFIER = "/passiveExclude";
        /**
         * The field name says PASSIVE and the value says "noPassiveDefault". The value is the
         * string used.
         */
        String PASSIVE_INTF_DEFAULT_QUALIFIER = "/noPassiveDefault";
        String ACTIVE_INTF_DEFAULT_QUALIFIER = "/passiveDefault";

        /**
         * The neighbor router qualifier has no OSPF counterpart in this file.
         */
        String NEIGHBOR_ROUTER_QUALIFIER = "/neighborRouter";

        //REDISTRIBUTION
        String PSEUDO_REDISTRIBUTE_QUALIFIER = "/pseudoRedistribute";
        String REDISTRIBUTE_CSR_QUALIFIER = "/redistributeCSR";
        /**
         * The ISIS-level pseudo qualifier exists for EIGRP; OSPF has the level qualifier without a
         * pseudo.
         */
        String PSEUDO_REDISTRIBUTE_ISIS_LEVEL_QUALIFIER = "/pseudoIsisLevel";
        String REDISTRIBUTE_ISIS_LEVEL_QUALIFIER = "/redistributeIsisLevel";
        String REDISTRIBUTE_CSR_ROUTEMAP_QUALIFIER = "/redistributeCSRRoutemap";
        String REDISTRIBUTE_CSR_METRIC_QUALIFIER = "/redistributeCSRMetric";
        /**
         * The ISIS metric qualifier is EIGRP-only among these templates.
         */
        String REDISTRIBUTE_ISIS_METRIC_QUALIFIER = "/redistributeISISMetric";
        /**
         * The BO redistribution group has route-map and metric forms but no tag or subnets.
         */
        String REDISTRIBUTE_BO_QUALIFIER = "/redistributeBO";
        String REDISTRIBUTE_BO_ROUTEMAP_QUALIFIER = "/redistributeBORoutemap";
        String REDISTRIBUTE_BO_METRIC_QUALIFIER = "/redistributeBOMetric";

        //Qualifiers for Redistribute OSPF Filter
        String REDISTRIBUTE_OSPF_MATCH_EXTERNAL_1 = "/redistributeOspfMatchExternal1";
        /**
         * The five match values below are identical to OSPF's.
         */
        String REDISTRIBUTE_OSPF_MATCH_EXTERNAL_2 = "/redistributeOspfMatchExternal2";
        String REDISTRIBUTE_OSPF_MATCH_INTERNAL = "/redistributeOspfMatchInternal";
        String REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_1 = "/redistributeOspfMatchNssaExternal1";
        String REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_2 = "/redistributeOspfMatchNssaExternal2";
    }

//-------------------------------------------- VARIABLES and QUALIFIERS for Extended Access List --------------------------------

    @Template(name = EXTENDED_ACCESS_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface ExtendedAccessListVariables {
        /** Variables to match the template payload definitions */
        String ACCESS_LIST_NAME = "access-list-name";
        /**
         * "action" recurs in every object template's Variables interface.
         */
        String ACTION = "action";
        String SOURCE_NETWORK = "source-network";
        String DESTINATION_NETWORK = "destination-network";
        String SOURCE_PORT = "source-port";
        String DESTINATION_PORT = "destination-port";
        /**
         * "log-state" also appears in OSPFVariables.
         */
        String LOG_STATE = "log-state";
        String LOG_LEVEL = "log-level";
        /**
         * LOG_INTERVAL holds plain "interval".
         */
        String LOG_INTERVAL = "interval";
        String OPTIONS = "options";
    }

    /**
     * Same name and category as ExtendedAccessListVariables. In this file the two interfaces of
     * one template are linked only by these matching annotation values.
     */
    @Template(name = EXTENDED_ACCESS_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface ExtendedAccessListQualifiers {
        /** Qualifiers to match with the template payload definition */
        //ACL NAME QUALIFIER
        String EXTENDED_ACCESS_LIST_NAME_QUALIFIER = "/extendedAccessListName";
        //NETWORK ACCESS LIST ENTRY CONFIG PSEUDO QUALIFIER
        String PSEUDO_ACCESS_LIST_ENTRY_QUALIFIER = "/pseudoAccessListEntry";
        //ACL NETWORK OPTIONS
        String NETWORK_ACCESS_LIST_ENTRY_QUALIFIER = "/networkAccessListEntry";
        /** PSEUDO QUALIFIER to handle the port for Extended ACL templates */
        String PSEUDO_PORT_ACCESS_LIST_ENTRY_QUALIFIER = "/pseudoPortAccessListEntry";
        //ACL ANY PORT OPTIONS
        String ANY_PORT_ACCESS_LIST_ENTRY_QUALIFIER = "/anyPortAccessListEntry";
        //ACL SOURCE PORT OPTIONS
        String ANY_SOURCE_PORT_ACCESS_LIST_ENTRY_QUALIFIER = "/anySourcePortAccessListEntry";
        //ACL DESTINATION PORT OPTIONS - ANY - NUMBERED - OBJECT
        String ANY_DESTINATION_PORT_ACCESS_LIST_ENTRY_QUALIFIER = "/anyDestinationPortAccessListEntry";
        /**
         * Together with the three "any" forms above it makes four port qualifiers: any port, any
         * source, any destination, and explicit ports.
         */
        String PORT_ACCESS_LIST_ENTRY_QUALIFIER = "/portAccessListEntry";
        //LOGGING QUALIFIER PSEUDO
        String PSEUDO_LOGGING_QUALIFIER = "/pseudoLogging";
        //DEFAULT LOGGING DISABLE QUALIFIER
        String DEFAULT_DISABLED_LOGGING_QUALIFIER = "/defaultDisabledLogging";
        //PER ACCESS LIST ENTRY LOGGING QUALIFIER
        String PER_ACCESS_LIST_ENTRY_LOGGING_QUALIFIER = "/perEntryLogging";
    }

//-------------------------------------------- VARIABLES and QUALIFIERS for Standard Access List --------------------------------
    @Template(name = STANDARD_ACCESS_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface StandardAccessListVariables {

        /** Variables to match the template payload definitions */
        String ACCESS_LIST_NAME = "access-list-name";
        /**
         * A standard access list holds three variables: name, action and network object.
         */
        String ACTION = "action";
        /**
         * "network-object" also appears in OSPF, BGP and EIGRP Variables.
         */
        String NETWORK_OBJECT = "network-object";
    }

    /**
     * Paired with StandardAccessListVariables by identical annotation values.
     */
    @Template(name = STANDARD_ACCESS_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface StandardAccessListQualifiers {
        /* Qualifier to match with the template payload definitions */
        //ACCESS LIST NAME
        String STANDARD_ACCESS_LIST_NAME_QUALIFIER = "/standardAccessListName";
        //ACCESS LIST ACTION(Permit/Deny)
        String STANDARD_ACCESS_LIST_ACTION_QUALIFIER = "/standardAccessListAction";
        //NETWORK SOURCE VALUES
        String PSEUDO_STANDARD_ACCESS_LIST_ACTION_QUALIFIER = "/pseudoConfigureAction";
    }

//-------------------------------------------- VARIABLES and QUALIFIERS for Expanded Community List --------------------------------
    @Template(name = EXPANDED_COMMUNITY_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface ExpandedCommunityListVariables {
        /** Variables to match the template payload definitions */
        String LIST_NAME = "list-name";
        /**
         * The expanded community list uses "regex", like ASPathVariables.REGEX.
         */
        String ACTION = "action";
        /**
         * The regex is a variable only; it has no qualifier of its own.
         */
        String REGEX = "regex";
    }

    /**
     * Two qualifiers only, name and action.
     */
    @Template(name = EXPANDED_COMMUNITY_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface ExpandedCommunityListQualifiers {
        /**
         * Value starts "/expandedCommunityList", distinct from the standard list's prefix.
         */
        String EXPANDED_COMMUNITY_LIST_NAME_QUALIFIER = "/expandedCommunityListName";
        /**
         * The action qualifier uses the permit and deny words in CommonValues.
         */
        String EXPANDED_COMMUNITY_LIST_ACTION_QUALIFIER = "/expandedCommunityListAction";

    }

    //-------------------------------------------- VARIABLES and QUALIFIERS for Standard Community List --------------------------------
    @Template(name = STANDARD_COMMUNITY_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface StandardCommunityListVariables {
        /** Variables to match the template payload definitions */
        String LIST_NAME = "list-name";
        /**
         * "action" and "list-name" match ExpandedCommunityListVariables.
         */
        String ACTION = "action";
        /**
         * "community-number" also appears in RouteMapVariables.
         */
        String COMMUNITY_NUMBER = "community-number";
        /**
         * "properties" equals CommonValues.PROPERTIES.
         */
        String PROPERTIES = "properties";
    }

    /**
     * Standard community list qualifiers, name and action.
     */
    @Template(name = STANDARD_COMMUNITY_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface StandardCommunityListQualifiers {
        //STANDARD COMMUNITY LIST NAME
        String STANDARD_COMMUNITY_LIST_NAME_QUALIFIER = "/standardCommunityListName";

        //STANDARD COMMUNITY LIST ACTION (PERMIT OR DENY)
        String STANDARD_COMMUNITY_LIST_ACTION_QUALIFIER = "/standardCommunityListAction";
    }

    //-------------------------------------------- VARIABLES and QUALIFIERS for IPV6 Prefix List --------------------------------
    @Template(name = IPV6_PREFIX_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface  IPV6PrefixListVariables {

        /** Variables to match the template payload definitions */
        String PREFIX_LIST_NAME = "prefix-list-name";
        /**
         * The sequence number appears in both prefix-list templates and in RouteMapVariables.
         */
        String SEQUENCE_NUMBER = "sequence-number";
        String ACTION = "action";
        /**
         * The address and mask form one variable.
         */
        String IP_ADDRESS_MASK = "ip-address-mask";
        /**
         * Min and max prefix length are separate variables.
         */
        String MIN_PREFIX_LENGTH = "min-prefix-length";
        String MAX_PREFIX_LENGTH = "max-prefix-length";
    }

    /**
     * Value prefix "/ipv6PrefixList" keeps it distinct from the IPv4 list.
     */
    @Template(name = IPV6_PREFIX_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface IPV6PrefixListQualifiers {

        //PREFIX LIST NAME
        String IPV6_PREFIX_LIST_NAME_QUALIFIER = "/ipv6PrefixListName";
        //PREFIX LIST ACTION
        String IPV6_PREFIX_LIST_ACTION_QUALIFIER = "/ipv6PrefixListAction";
    }

    //-------------------------------------------- VARIABLES and QUALIFIERS for IPV4 Prefix List --------------------------------
    @Template(name = IPV4_PREFIX_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface IPV4PrefixListVariables {

        /** Variables to match the template payload definitions */
        String PREFIX_LIST_NAME = "prefix-list-name";
        /**
         * Identical string values to IPV6PrefixListVariables.
         */
        String SEQUENCE_NUMBER = "sequence-number";
        String ACTION = "action";
        String IP_ADDRESS_MASK = "ip-address-mask";
        String MIN_PREFIX_LENGTH = "min-prefix-length";
        /**
         * Max prefix length variable, shared with the IPv6 list.
         */
        String MAX_PREFIX_LENGTH = "max-prefix-length";
    }

    /**
     * Value prefix "/ipv4PrefixList".
     */
    @Template(name = IPV4_PREFIX_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface IPV4PrefixListQualifiers {

        //PREFIX LIST NAME
        String IPV4_PREFIX_LIST_NAME_QUALIFIER = "/ipv4PrefixListName";
        //PREFIX LIST ACTION
        String IPV4_PREFIX_LIST_ACTION_QUALIFIER = "/ipv4PrefixListAction";
    }

    //-------------------------------------------- VARIABLES and QUALIFIERS for Policy List --------------------------------
    @Template(name = POLICY_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface PolicyListVariables {

        /** Variables to match the template payload definitions */
        String POLICY_LIST_NAME = "policy-list-name";
        /**
         * Policy list variables include both access-list and prefix-list.
         */
        String ACTION = "action";
        String ASPATH = "as-path";
        String ACCESS_LIST = "access-list";
        /**
         * "list-type" chooses between access-list and prefix-list types named by CommonValues.
         */
        String LIST_TYPE = "list-type";
        /**
         * "prefix-list" equals CommonValues.PREFIX_LIST_TYPE.
         */
        String PREFIX_LIST = "prefix-list";
        String COMMUNITY_LIST = "community-list";
        /**
         * "options" also appears in OSPF, BGP and extended access-list Variables.
         */
        String OPTIONS = "options";
        String INTERFACE = "interface";
        String METRIC_VALUE = "metric-value";
        /**
         * "tag-value" also appears in RouteMapVariables.
         */
        String TAG_VALUE = "tag-value";
    }

    /**
     * Paired with PolicyListVariables by the same annotation values.
     */
    @Template(name = POLICY_LIST_TEMPLATE, category = OBJECTS_CATEGORY)
    interface PolicyListQualifiers {

        /**
         * Root policy-list qualifier.
         */
        String POLICY_LIST_QUALIFIER = "/policyList";
        /**
         * "/matchASPath", no policy-list prefix.
         */
        String POLICY_LIST_MATCH_ASPATH_QUALIFIER = "/matchASPath";
        /**
         * Three match modes (address, next hop, route source), each with an access-list and a
         * prefix-list qualifier under its own pseudo qualifier.
         */
        String PSEUDO_POLICY_LIST_MATCH_IP_ADDRESS_LIST_TYPE_QUALIFIER = "/pseudoPolicyListMatchIPAddressListType";
        String POLICY_LIST_MATCH_IP_ADDRESS_ACCESS_LIST_QUALIFIER = "/policyListMatchIPAddressAccessList";
        String POLICY_LIST_MATCH_IP_ADDRESS_PREFIX_LIST_QUALIFIER = "/policyListMatchIPAddressPrefixList";
        /**
         * The next-hop mode pseudo qualifier.
         */
        String PSEUDO_POLICY_LIST_MATCH_IP_NEXT_HOP_LIST_TYPE_QUALIFIER = "/pseudoPolicyListMatchIPNextHopListType";
        String POLICY_LIST_MATCH_IP_NEXT_HOP_ACCESS_LIST_QUALIFIER = "/policyListMatchIPNextHopAccessList";
        String POLICY_LIST_MATCH_IP_NEXT_HOP_PREFIX_LIST_QUALIFIER = "/policyListMatchIPNextHopPrefixList";
        /**
         * The route-source mode pseudo qualifier.
         */
        String PSEUDO_POLICY_LIST_MATCH_IP_ROUTE_SOURCE_LIST_TYPE_QUALIFIER = "/pseudoPolicyListMatchIPRouteSourceListType";
        String POLICY_LIST_MATCH_IP_ROUTE_SOURCE_ACCESS_LIST_QUALIFIER = "/policyListMatchIPRouteSourceAccessList";
        String POLICY_LIST_MATCH_IP_ROUTE_SOURCE_PREFIX_LIST_QUALIFIER = "/policyListMatchIPRouteSourcePrefixList";
        /**
         * The community, interface, metric and tag match qualifiers use the "/match" prefix
         * without "policyList".
         */
        String POLICY_LIST_MATCH_COMMUNITY_QUALIFIER = "/matchCommunity";
        String POLICY_LIST_MATCH_INTERFACE_QUALIFIER = "/matchInterface";
        String POLICY_LIST_MATCH_METRIC_QUALIFIER = "/matchMetric";
        /**
         * "/matchTag" for the tag match.
         */
        String POLICY_LIST_MATCH_TAG_QUALIFIER = "/matchTag";
    }

    //-------------------------------------------- VARIABLES and QUALIFIERS for AS Path List --------------------------------
    @Template(name = ASPATH_TEMPLATE, category = OBJECTS_CATEGORY)
    interface ASPathVariables {

        /** Variables to match the template payload definitions */
        String ACL_NUMBER = "acl-number";
        /**
         * ASPath variables: ACL number, action, regex.
         */
        String ACTION = "action";
        /**
         * "regex" is the same string as in ExpandedCommunityListVariables.
         */
        String REGEX = "regex";    }

    /**
     * Paired with ASPathVariables.
     */
    @Template(name = ASPATH_TEMPLATE, category = OBJECTS_CATEGORY)
    interface ASPathQualifiers {
        //ASPATH LIST QUALIFIER
        String ASPATH_QUALIFIER = "/aspathlist";
        /**
         * "/aspathAction".
         */
        String ASPATH_ACTION_QUALIFIER = "/aspathAction";
    }

    //-------------------------------------------- VARIABLES and QUALIFIERS for Route Map --------------------------------

    @Template(name = ROUTE_MAP_TEMPLATE, category = OBJECTS_CATEGORY)
    interface RouteMapVariables {

        /** Variables to match the template payload definitions */
        String ROUTE_MAP_NAME = "route-map-name";
        /**
         * "redistribution" is used only in the route map template.
         */
        String REDISTRIBUTION = "redistribution";
        String SEQUENCE_NUMBER = "sequence-number";
        /**
         * "clause" selects between match and set clauses, whose words are in CommonValues.
         */
        String CLAUSE = "clause";
        String INTERFACE = "interface";
        /**
         * "list-type" equals PolicyListVariables.LIST_TYPE.
         */
        String LIST_TYPE = "list-type";
        String ACCESS_LIST = "access-list";
        String PREFIX_LIST = "prefix-list";
        String METRIC_VALUE = "metric-value";
        /**
         * "metric-type" is separate from "metric-value".
         */
        String METRIC_TYPE = "metric-type";
        String ROUTE_TYPE = "route-type";
        String ASPATH = "as-path";
        String COMMUNITY_LIST = "community-list";
        /**
         * "policy-list" is a variable of the route map.
         */
        String POLICY_LIST = "policy-list";
        String TAG_VALUE = "tag-value";
        String VALUE = "value";
        String COMMUNITY_NUMBER = "community-number";
        /**
         * COMMUNITY_PROPERTIES holds "properties".
         */
        String COMMUNITY_PROPERTIES = "properties";
        String PREFERENCE_VALUE = "preference-value";
        /**
         * "weight-value".
         */
        String WEIGHT_VALUE = "weight-value";
        String OPTIONS = "options";
        /**
         * "ip-address" also appears in OSPF and EIGRP Variables.
         */
        String IP_ADDRESS = "ip-address";

    }

    /**
     * Paired with RouteMapVariables.
     */
    @Template(name = ROUTE_MAP_TEMPLATE, category = OBJECTS_CATEGORY)
    interface RouteMapQualifiers {

        /**
         * "/routemap" is lower case.
         */
        String ROUTE_MAP_NAME_QUALIFIER = "/routemap";
        /**
         * "/routeMapAction" for the route map's action.
         */
        String ROUTE_MAP_ACTION_QUALIFIER = "/routeMapAction";

//MATCH PSEUDO QUALIFIER
        String PSEUDO_MATCH_QUALIFIER = "/pseudoMatch";

//MATCH MODES
        String ROUTE_MAP_MATCH_INTERFACE_QUALIFIER = "/routeMapMatchInterface";

//MATCH MODES
        //ADDRESS MODE
        String PSEUDO_ROUTE_MAP_MATCH_IPV4_ADDRESS_LIST_TYPE_QUALIFIER = "/pseudoMatchIPV4AddressListType";
        /**
         * IPV4 and IPV6 each have three match modes (address, next hop, route source), each with
         * an access-list and a prefix-list form. CommonValues ADDRESS, NEXT_HOP and ROUTE_SOURCE
         * hold the mode words.
         */
        String ROUTE_MAP_MATCH_IPV4_ADDRESS_ACCESS_LIST_QUALIFIER = "/routeMapMatchIPV4AddressAccessList";
        /**
         * The IPV4 address prefix-list form.
         */
        String ROUTE_MAP_MATCH_IPV4_ADDRESS_PREFIX_LIST_QUALIFIER = "/routeMapMatchIPV4AddressPrefixList";

        //NEXT HOP MODE
        String PSEUDO_ROUTE_MAP_MATCH_IPV4_NEXT_HOP_LIST_TYPE_QUALIFIER = "/pseudoMatchIPV4NextHopListType";
        /**
         * IPV4 next-hop access list.
         */
        String ROUTE_MAP_MATCH_IPV4_NEXT_HOP_ACCESS_LIST_QUALIFIER = "/routeMapMatchIPV4NextHopAccessList";
        /**
         * IPV4 next-hop prefix list.
         */
        String ROUTE_MAP_MATCH_IPV4_NEXT_HOP_PREFIX_LIST_QUALIFIER = "/routeMapMatchIPV4NextHopPrefixList";

        //ROUTE SOURCE MODE
        String PSEUDO_ROUTE_MAP_MATCH_IPV4_ROUTE_SOURCE_LIST_TYPE_QUALIFIER = "/pseudoMatchIPV4RouteSourceListType";
        /**
         * IPV4 route-source access list.
         */
        String ROUTE_MAP_MATCH_IPV4_ROUTE_SOURCE_ACCESS_LIST_QUALIFIER = "/routeMapMatchIPV4RouteSourceAccessList";
        /**
         * IPV4 route-source prefix list.
         */
        String ROUTE_MAP_MATCH_IPV4_ROUTE_SOURCE_PREFIX_LIST_QUALIFIER = "/routeMapMatchIPV4RouteSourcePrefixList";

        //IPV6 QUALIFIERS
        //ADDRESS  MODE
        String PSEUDO_ROUTE_MAP_MATCH_IPV6_ADDRESS_LIST_TYPE_QUALIFIER = "/pseudoMatchIPV6AddressListType";
        /**
         * IPV6 address access list.
         */
        String ROUTE_MAP_MATCH_IPV6_ADDRESS_ACCESS_LIST_QUALIFIER = "/routeMapMatchIPV6AddressAccessList";
        /**
         * IPV6 address prefix list.
         */
        String ROUTE_MAP_MATCH_IPV6_ADDRESS_PREFIX_LIST_QUALIFIER = "/routeMapMatchIPV6AddressPrefixList";

        //NEXT HOP MODE
        String PSEUDO_ROUTE_MAP_MATCH_IPV6_NEXT_HOP_LIST_TYPE_QUALIFIER = "/pseudoMatchIPV6NextHopListType";
        /**
         * IPV6 next-hop access list.
         */
        String ROUTE_MAP_MATCH_IPV6_NEXT_HOP_ACCESS_LIST_QUALIFIER = "/routeMapMatchIPV6NextHopAccessList";
        /**
         * IPV6 next-hop prefix list.
         */
        String ROUTE_MAP_MATCH_IPV6_NEXT_HOP_PREFIX_LIST_QUALIFIER = "/routeMapMatchIPV6NextHopPrefixList";

        //ROUTE SOURCE MODE
        String PSEUDO_ROUTE_MAP_MATCH_IPV6_ROUTE_SOURCE_LIST_TYPE_QUALIFIER = "/pseudoMatchIPV6RouteSourceListType";
        /**
         * IPV6 route-source access list.
         */
        String ROUTE_MAP_MATCH_IPV6_ROUTE_SOURCE_ACCESS_LIST_QUALIFIER = "/routeMapMatchIPV6RouteSourceAccessList";
        /**
         * IPV6 route-source prefix list.
         */
        String ROUTE_MAP_MATCH_IPV6_ROUTE_SOURCE_PREFIX_LIST_QUALIFIER = "/routeMapMatchIPV6RouteSourcePrefixList";

        //METRIC MODE QUALIFIER
        String ROUTE_MAP_MATCH_METRIC_VALUE_QUALIFIER = "/routeMapMatchMetricValue";

        //NSSA EXTERNAL,TYPE1 AND TYPE2 OPTIONS
        String ROUTE_MAP_MATCH_ROUTE_TYPE_QUALIFIER = "/routeMapMatchRouteType";

        //SET OPTIONS
        String ROUTE_MAP_SET_METRIC_VALUE_QUALIFIER = "/routeMapSetMetricValue";

        //METRIC TYPE INTERNAL AND EXTERNAL (ENUM)
        String ROUTE_MAP_SET_METRIC_TYPE_QUALIFIER = "/routeMapSetMetricType";


//MATCH PSEUDO OPTIONS
        //ASPATH(Access-List)
        String ROUTE_MAP_BGP_MATCH_ASPATH_QUALIFIER = "/routeMapBgpMatchASPath";

        //COMMUNITY(Set-list / Open-ACL / Open)
        String ROUTE_MAP_BGP_MATCH_COMMUNITY_QUALIFIER = "/routeMapBgpMatchCommunity";

        //POLICYLIST (Access-list / Open)
        String ROUTE_MAP_BGP_MATCH_POLICY_LIST_QUALIFIER = "/routeMapBgpMatchPolicyList";

        //TAG (Tag-range)
        String ROUTE_MAP_BGP_MATCH_TAG_QUALIFIER = "/routeMapBgpMatchTag";


        //SET ASPATH (Use Latest ASNUM or Open)
        String PSEUDO_ROUTE_MAP_BGP_SET_ASPATH_QUALIFIER = "/pseudoRouteMapBgpSetASPath";

        //SET ASPATH PREPEND
        String ROUTE_MAP_BGP_SET_ASPATH_PREPEND_QUALIFIER = "/routeMapBgpSetASPathPrepend";

        //PREPEND LASTAS
        String ROUTE_MAP_BGP_SET_ASPATH_PREPEND_LAST_AS_QUALIFIER = "/routeMapBgpSetASPathPrependLastAs";

        //TAG (Tag-Range)
        String ROUTE_MAP_BGP_SET_ASPATH_TAG_QUALIFIER = "/routeMapBgpSetAsPathTag";


        //COMMUNITY NUMBER - Open (Tag-range)
        String ROUTE_MAP_BGP_SET_COMMUNITY_NUMBER_QUALIFIER = "/routeMapBgpSetCommunityNumber";


        //PREFERENCE - Open (Range)
        String ROUTE_MAP_BGP_SET_PREFERENCE_QUALIFIER = "/routeMapBgpSetPreference";

        //WEIGHT - Open
        String ROUTE_MAP_BGP_SET_WEIGHT_QUALIFIER = "/routeMapBgpSetWeight";

        //ORIGIN - Open
        String ROUTE_MAP_BGP_SET_ORIGIN_QUALIFIER = "/routeMapBgpSetOrigin";

        //IPV4 NEXTHOP QUALIFIERS
        //PSEUDO
        String PSEUDO_ROUTE_MAP_BGP_NEXT_HOP_IPV4_QUALIFIER = "/pseudoRouteMapBgpNextHopIPV4";
        //ADDRESS
        String ROUTE_MAP_BGP_SET_NEXT_HOP_IPV4_ADDRESS_QUALIFIER = "/routeMapBgpSetNextHopIPV4Address";
        //PEERADDRESS(MODE ENUM)
        String ROUTE_MAP_BGP_SET_NEXT_HOP_IPV4_PEER_ADDRESS_QUALIFIER = "/routeMapBgpSetNextHopIPV4PeerAddress";

        //IPV6 NEXTHOP QUALIFIERS
        //PSEDUO
        String PSEUDO_ROUTE_MAP_BGP_NEXT_HOP_IPV6_QUALIFIER = "/pseudoRouteMapBgpNextHopIPV6";

        //ADDRESS
        String ROUTE_MAP_BGP_SET_NEXT_HOP_IPV6_ADDRESS_QUALIFIER = "/routeMapBgpSetNextHopIPV6Address";
        //PEERADDRESS(MODE ENUM)
        String ROUTE_MAP_BGP_SET_NEXT_HOP_IPV6_PEER_ADDRESS_QUALIFIER = "/routeMapBgpSetNextHopIPV6PeerAddress";

        //IPV4 PREFIX LIST (OPEN)
        String ROUTE_MAP_BGP_SET_IPV4_PREFIX_LIST_QUALIFIER = "/routeMapBgpSetIPV4PrefixList";

        //IPV6 PREFIX LIST (OPEN)
        String ROUTE_MAP_BGP_SET_IPV6_PREFIX_LIST_QUALIFIER = "/routeMapBgpSetIPV6PrefixList";

        //AUTOMATIC TAG
        String ROUTE_MAP_BGP_SET_AUTOMATIC_TAG_QUALIFIER = "/routeMapBgpSetAutomaticTag";
    }

    interface CommonValues {
        /** Commonly used Values */
        String ENABLE = "enable";
        /**
         * "enable" and "disable" form the on-off pair here.
         */
        String DISABLE = "disable";
        String PERMIT = "permit";
        /**
         * PERMIT and DENY are the action words.
         */
        String DENY = "deny";
        String ADVANCED = "advanced";
        String ANY = "any";
        String ALL = "all";
        String NONE = "none";
        String PROPERTIES = "properties";

        //COMMONLY USED AREA - OSPF VALUES (ADVERTISING - NON-ADVERTISING)
        String RFC_1583 = "rfc1583";
        /**
         * The OSPF area option words.
         */
        String STRICT_LSA_CHECKING = "strict-lsa-checking";
        String STUB = "stub";
        String NSSA = "nssa";
        String NO_SUMMARY = "no-summary";

        String ADVERTISING = "advertising";
        /**
         * The advertising and non-advertising pair.
         */
        String NON_ADVERTISING = "non-advertising";

        //COMMONLY USED VALUES IN BGP and OSPF
        String ADVERTISE = "advertise";
        String NOT_ADVERTISE = "not-advertise";
        String IN = "in";
        /**
         * IN and OUT are the direction words.
         */
        String OUT = "out";
        String BGP = "bgp";
        String OSPF = "ospf";
        String EIGRP = "eigrp";
        /**
         * The protocol words: bgp, ospf, eigrp, connected, static, rip, isis.
         */
        String CONNECTED = "connected";
        String STATIC = "static";
        String RIP = "rip";
        String ISIS = "isis";
        /**
         * The five OSPF route-type words match the five OSPF match qualifiers in OSPF, EIGRP and
         * BGP.
         */
        String EXTERNAL_1 = "external-1";
        String EXTERNAL_2 = "external-2";
        String INTERNAL = "internal";
        String NSSA_EXTERNAL_1 = "nssa-external-1";
        String NSSA_EXTERNAL_2 = "nssa-external-2";

        //COMMONLY USED FOR COMMUNITY
        String NO_ADVERTISE = "no-advertise";
        /**
         * The community words.
         */
        String NO_EXPORT = "no-export";
        String INTERNET = "internet";

        //COMMONLY USED FOR ADDRESS FAMILY DISTRIBUTE
        String ADDRESS = "address";
        /**
         * The address-family distribute words: address, next-hop, route-source.
         */
        String NEXT_HOP = "next-hop";
        String ROUTE_SOURCE = "route-source";

        //COMMONLY USED FOR EXACT MATCH
        String EXACT_MATCH = "exact-match";

        //COMMONLY USED IN MATCH AND SET CLAUSE
        String MATCH_CLAUSE = "match-clause";
        /**
         * MATCH_CLAUSE and SET_CLAUSE are the clause words.
         */
        String SET_CLAUSE = "set-clause";

        //COMMONLY USED IN BGP MATCH AND BGP SET (ROUTE-MAP CLASS)
        String BGP_MATCH_CLAUSE = "bgp-match-clause";
        /**
         * BGP_MATCH_CLAUSE and BGP_SET_CLAUSE are the BGP clause words.
         */
        String BGP_SET_CLAUSE = "bgp-set-clause";

        //COMMONLY USED IN SUMMARY-NETWORK COMMAND
        String LOCAL = "local";
        String SPECIFIC_IP = "specific-ip";
        /**
         * PEER_ADDRESS holds "user-peer-address".
         */
        String PEER_ADDRESS = "user-peer-address";

        // MATCH AND BGP MATCH TEMPLATE
        String ACCESS_LIST_TYPE = "access-list";
        /**
         * ACCESS_LIST_TYPE and PREFIX_LIST_TYPE equal the PolicyList and RouteMap list variable
         * strings.
         */
        String PREFIX_LIST_TYPE = "prefix-list";

        // EXTENDED ACCESS LIST TEMPLATE
        String DEFAULT = "default";
        /**
         * "peraccesslistentry" is written without separators.
         */
        String PER_ACESS_LIST_ENTRY = "peraccesslistentry";
        /**
         * DISABLED holds "disabled".
         */
        String DISABLED = "disabled";

        //LOG STATE
        String ALERT = "alerts";
        /**
         * The log level words mix plural forms ("alerts", "errors", "warnings") with singular ones
         * ("critical", "debugging").
         */
        String CRITICAL = "critical";
        String DEBUGGING = "debugging";
        String EMERGENCY = "emergencies";
        String ERROR = "errors";
        String INFORMATIONAL = "informational";
        String NOTIFICATION = "notifications";
        String WARNING = "warnings";

        // PLOCY LIST TEMPLATE SOURCE AND DESTINATION
        String ANY_SOURCE = "any-source";
        String ANY_DESTINATION = "any-destination";
        /**
         * The source-destination word.
         */
        String SOURCE_DESTINATION = "source-destination";

        // PLOCY LIST TEMPLATE
        String NO_MAP = "no-map";
        /**
         * The map words for the aggregate address options.
         */
        String SUPPRESS_MAP = "suppress-map";
        String ADVERTISE_MAP = "advertise-map";
        String ATTRIBUTE_MAP = "attribute-map";
        String SUPPRESS_ADVERTISE_MAP = "suppress-advertise";
        String SUPPRESS_ATTRIBUTE_MAP = "suppress-attribute";
        /**
         * The combined map words lack the "-map" suffix.
         */
        String ADVERTISE_ATTRIBUTE_MAP = "advertise-attribute";
        String AS_SET = "as-set";
        String SUMMARY_ONLY = "summary-only";

        /**
         * "general".
         */
        String GENERAL = "general";

        //NEIGHBOUR OPTIONS
        String MIGRATION = "migration";
        String FILTERING = "filtering";
        /**
         * "ha-mode".
         */
        String HA_MODE = "ha-mode";

        //BGP OPTIONS FOR TEAMPLTE
        String ROUTES = "routes";
        String TIMERS = "timers";
        /**
         * "neighbor-options".
         */
        String NEIGHBOR_OPTIONS = "neighbor-options";

        //ADDRESS FAMILY OPTIONS FROM TEMPALTE
        String BASE = "BASE";
        /**
         * Also the column key in createBgpQualifiersTable. That method writes its literal tokens
         * itself, so changing this value changes the column key but not the field-name swap.
         */
        String IPV4 = "IPV4";
        /**
         * The IPV6 column key.
         */
        String IPV6 = "IPV6";

        //LOCAL AS ACTION
        String NO_PREPEND = "no-prepend";
        String REPLACE_AS = "replace-as";
        /**
         * The local-AS action words.
         */
        String DUAL_AS = "dual-as";


        //EXISTMAP - NON EXISTMAP
        String EXIST_MAP = "exist-map";
        /**
         * The exist-map and non-exist-map words.
         */
        String NON_EXIST_MAP = "non-exist-map";

        //Maximum Prefix
        String RESTART = "restart";
        /**
         * The maximum-prefix words.
         */
        String WARNING_ONLY = "warning-only";

        //Ebgp Multihop
        String EBGP_MULTIHOP = "ebgp-multihop";
        /**
         * The multihop words.
         */
        String TTL_SECURITY_HOP = "ttl-security-hop";


        //IPV6 specific
        String INCLUDE_CONNECTED = "include-connected";
        /**
         * The IPV6-specific words.
         */
        String COPY_ATTRIBUTES = "copy-attributes";

        //Distribute Filter
        String FILTER = "filter";

        //BGP GeneralSettings
        String GRACEFUL_RESTART = "graceful-restart";
        /**
         * The general-settings words.
         */
        String BEST_PATH = "bestpath";

        //OSPF INTERFACE
        String ACTIVE = "active";
        /**
         * ACTIVE and PASSIVE equal the EIGRPVariables ACTIVE and PASSIVE strings.
         */
        String PASSIVE = "passive";
    }

}
