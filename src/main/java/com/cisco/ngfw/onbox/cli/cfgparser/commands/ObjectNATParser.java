/*
 * Builds the grammar for the "nat" line typed inside an object network sub mode: static or dynamic
 * translation, optional real and mapped interface names, a mapped address, object or interface,
 * PAT pool options, and trailing dns, net-to-net, no-proxy-arp, route-lookup and tcp/udp service
 * flags. The constructor assembles the node graph with the inherited ParserTree builders and only
 * then registers it with ObjectNetworkParser under "nat", so the sub mode never sees a half-built
 * tree. Each builder call reads as (node id, next node on match, alternative node otherwise, ...),
 * with -1 meaning no alternative. Matched values land in the numbered slots declared below.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public final class ObjectNATParser extends ParserTree {

    public static final String INTERFACE_ANY = "any";

    /**
     * Node ids are handed out in declaration order from 0, so IDX must stay above them; NAT_EOLS
     * takes the final value without incrementing and closes the sequence.
     */
    private static int IDX = 0;
    private final static int NAT_ENTRANCE = IDX++;
    private final static int NAT_IF_NAMES = IDX++;
    private final static int NAT_STATIC = IDX++;
    private final static int NAT_DYNAMIC = IDX++;

    private final static int NAT_IF = IDX++;
    private final static int NAT_IF_IPV6 = IDX++;
    private final static int NAT_IF_ONLY = IDX++;
    private final static int NAT_IF_IPV6_ONLY = IDX++;
    private final static int D_NAT_IF_ONLY = IDX++;
    private final static int D_NAT_IF_IPV6_ONLY = IDX++;
    private final static int D_TEST_DNS = IDX++;
    private final static int NAT_IPV4 = IDX++;
    private final static int NAT_IPV6 = IDX++;
    private final static int NAT_IPV6_NETWORK = IDX++;
    private final static int NAT_IP_SET = IDX++;
    private final static int NAT_OBJECT_NAME = IDX++;
    private final static int NAT_OBJECT_SET = IDX++;
    private final static int D_NAT_IPV4 = IDX++;
    private final static int D_NAT_IPV6 = IDX++;
    private final static int D_NAT_IPV6_NETWORK = IDX++;
    private final static int D_NAT_IP_SET = IDX++;
    private final static int D_NAT_OBJECT_NAME = IDX++;
    private final static int D_NAT_OBJECT_SET = IDX++;
    private final static int IS_NAME_ONLY = IDX++;
    private final static int D_NAT_PAT_POOL = IDX++;
    private final static int D_NAT_PAT_IF = IDX++;
    private final static int D_NAT_PAT_IF_IPV6 = IDX++;
    private final static int D_NAT_PAT_IF_2 = IDX++;
    private final static int D_NAT_PAT_IF_2_IPV6 = IDX++;
    private final static int D_NAT_PAT_NAME = IDX++;
    private final static int D_TEST_DNS_2 = IDX++;
    private final static int EXTENDED = IDX++;
    private final static int FLAT = IDX++;
    private final static int INCL_RESERVE = IDX++;
    private final static int D_NAT_ROUND_ROBIN = IDX++;
    private final static int NAT_NET_TO_NET = IDX++;
    private final static int NAT_DNS = IDX++;
    private final static int NAT_SERVICE = IDX++;
    private final static int NAT_TCP = IDX++;
    private final static int NAT_UDP = IDX++;
    private final static int NAT_REAL_PORT = IDX++;
    private final static int NAT_MAPPED_PORT = IDX++;
    private final static int S_NO_PROXY_ARP = IDX++;
    private final static int S_ROUTE_LOOKUP = IDX++;
    private final static int NAT_EOLS = IDX;

    /**
     * Slots written by KEYWORD_ID and SET_ID nodes. Several numbers repeat those in the value
     * groups below (MODE_SLOT, MAPPED_MASK_SLOT and MAPPED_IF_SLOT are all 1), so a slot number
     * only has meaning together with the kind of node that wrote it.
     */
    public static final int MODE_SLOT = 1;
    public static final int INTERFACE_SLOT = 2;
    public static final int INTERFACE_IPV6_SLOT = 3;
    public static final int MAPPED_TYPE_SLOT = 4;
    public static final int NET_TO_NET_SLOT = 5;
    public static final int DNS_SLOT = 6;
    public static final int PROTOCOL_SLOT = 7;
    public static final int PAT_POOL_SLOT = 8;
    public static final int EXTENDED_SLOT = 9;
    public static final int FLAT_SLOT = 10;
    public static final int INCL_RESERVE_SLOT = 11;

    public static final int ROUND_ROBIN_SLOT = 12;
    public static final int NO_PROXY_ARP_SLOT = 13;
    public static final int ROUTE_LOOKUP_SLOT = 14;

    /**
     * Mapped address slots; an IPv6 prefix node writes the address to 0 and the prefix to 1.
     */
    public static final int MAPPED_IP_SLOT = 0;
    public static final int MAPPED_MASK_SLOT = 1;

    /**
     * Name slots: the interface pair, the mapped object, the service ports and the pat-pool object
     * name. They start at 0 like the address slots above.
     */
    public static final int REAL_IF_SLOT = 0;
    public static final int MAPPED_IF_SLOT = 1;
    public static final int OBJECT_SLOT = 2;
    public static final int REAL_PORT_SLOT = 3;
    public static final int MAPPED_PORT_SLOT = 4;
    public static final int PAT_OBJECT_SLOT = 5;

    /**
     * Values stored in MAPPED_TYPE_SLOT and MODE_SLOT. buildParserTree passes the slot 4, the
     * object slot 2 and the type values 1 and 2 to SET_ID and NAME as literals, so renumbering
     * these constants means editing those calls too.
     */
    public static final int MAPPED_TYPE_IP = 1;
    public static final int MAPPED_TYPE_OBJECT = 2;
    public static final int MODE_STATIC = 1;
    public static final int MODE_DYNAMIC = 2;

    private final ObjectNetworkParser objectNetworkParser;

    /**
     * Expects an already constructed ObjectNetworkParser, because linkMe hands this tree to that
     * parser's sub mode.
     */
    public ObjectNATParser(final ObjectNetworkParser objectNetworkParser) {
        super();
        this.objectNetworkParser = objectNetworkParser;
        buildParserTree();
        objectNetworkParser.linkMe("nat", this);
    }

    public void buildParserTree() {
        EOLS(NAT_EOLS);

        // Service tail: "service", then tcp or udp stored in PROTOCOL_SLOT as IP protocol numbers
        // 6 and 17, then the real and mapped ports. If "service" is absent, the line must end at
        // NAT_EOLS.
        NAME(NAT_MAPPED_PORT, NAT_EOLS, -1, MAPPED_PORT_SLOT,
                "mapped port");
        NAME(NAT_REAL_PORT, NAT_MAPPED_PORT, -1, REAL_PORT_SLOT,
                "real port");
        KEYWORD_ID(NAT_UDP, NAT_REAL_PORT, -1, PROTOCOL_SLOT,
                17, "udp", "udp keyword");
        KEYWORD_ID(NAT_TCP, NAT_REAL_PORT, NAT_UDP, PROTOCOL_SLOT,
                6, "tcp", "tcp keyword");
        KEYWORD(NAT_SERVICE, NAT_TCP, NAT_EOLS, "service", "service keyword");

        // route-lookup and no-proxy-arp each use the same node for match and alternative, so each
        // is optional. That fixes the order as dns, no-proxy-arp, route-lookup, service.
        KEYWORD_ID(S_ROUTE_LOOKUP, NAT_SERVICE, NAT_SERVICE, ROUTE_LOOKUP_SLOT, 1,
            "route-lookup", "Route table lookup");
        KEYWORD_ID(S_NO_PROXY_ARP, S_ROUTE_LOOKUP, S_ROUTE_LOOKUP, NO_PROXY_ARP_SLOT, 1,
            "no-proxy-arp", "No proxy arp on egress Interface");
            
        KEYWORD_ID(NAT_DNS, S_NO_PROXY_ARP, S_NO_PROXY_ARP, DNS_SLOT, 1, "dns", "dns keyword");

        // The PAT options form a cycle: EXTENDED leads to FLAT, FLAT to INCL_RESERVE, and
        // INCL_RESERVE and round-robin lead back to EXTENDED. So extended, flat and round-robin
        // may come in any order. include-reserve is reachable only straight after flat, and the
        // cycle is left only through round-robin's alternative, NAT_DNS.
        KEYWORD_ID(D_NAT_ROUND_ROBIN, EXTENDED, NAT_DNS, ROUND_ROBIN_SLOT, 1, "round-robin",
                "Specify round robin");
        KEYWORD_ID(INCL_RESERVE, EXTENDED, EXTENDED, INCL_RESERVE_SLOT, 1, "include-reserve",
                "Translate TCP and UDP ports into flat range 1-65535");
        KEYWORD_ID(FLAT, INCL_RESERVE, D_NAT_ROUND_ROBIN, FLAT_SLOT, 1, "flat",
                "Translate TCP and UDP ports into flat range 1024-65535");
        KEYWORD_ID(EXTENDED, FLAT, FLAT, EXTENDED_SLOT, 1, "extended",
                "Extend PAT uniqueness to per destination instead of per interface");
        // net-to-net is optional. NAT_IF reaches it whether or not "ipv6" follows "interface".
        KEYWORD_ID(NAT_NET_TO_NET, NAT_DNS, NAT_DNS, NET_TO_NET_SLOT, 1, "net-to-net",
                "Use Net to net mapping of IPv4 to IPv6 address(es)");
        KEYWORD_ID(NAT_IF_IPV6, NAT_NET_TO_NET, NAT_NET_TO_NET, INTERFACE_IPV6_SLOT, 1,
                "ipv6", "Use interface IPv6 address");
        KEYWORD_ID(NAT_IF, NAT_IF_IPV6, NAT_NET_TO_NET, INTERFACE_SLOT, 1,
                "interface", "interface mapped_if");

        // Interface after a pat-pool object name, with optional ipv6, leading into the PAT option
        // cycle.
        KEYWORD_ID(D_NAT_PAT_IF_2_IPV6, EXTENDED, EXTENDED, INTERFACE_IPV6_SLOT, 1,
                "ipv6", "Use interface IPv6 address");
        KEYWORD_ID(D_NAT_PAT_IF_2, D_NAT_PAT_IF_2_IPV6, EXTENDED, INTERFACE_SLOT, 1,
                "interface", "interface after pat-pool object name");
        // After the pat-pool name, "dns" ends the line at once; otherwise an optional "interface"
        // leads into the PAT options.
        KEYWORD_ID(D_TEST_DNS_2, NAT_EOLS, D_NAT_PAT_IF_2, DNS_SLOT, 1, "dns",
                "dns keyword");
        NAME(D_NAT_PAT_NAME, D_TEST_DNS_2, -1, PAT_OBJECT_SLOT, "pat-pool object name");
        // Read as an end-of-line test: at the end it goes to NAT_EOLS, otherwise back to
        // D_NAT_IF_ONLY. This lets a dynamic mapped address or object be followed by interface,
        // dns or pat-pool.
        IS_EOLS(IS_NAME_ONLY, NAT_EOLS, D_NAT_IF_ONLY);
        // D_NAT_OBJECT_SET puts MAPPED_TYPE_OBJECT (2) into MAPPED_TYPE_SLOT (4), and D_NAT_IP_SET
        // puts MAPPED_TYPE_IP (1). This tells readers whether the address slots or OBJECT_SLOT
        // hold the mapped value.
        SET_ID(D_NAT_OBJECT_SET, IS_NAME_ONLY, 4, 2);
        NAME(D_NAT_OBJECT_NAME, D_NAT_OBJECT_SET, -1, 2, "dynamic object name");
        SET_ID(D_NAT_IP_SET, IS_NAME_ONLY, 4, 1);
        // The dynamic mapped value is tried as an IPv4 address, then an IPv6 address, then an IPv6
        // prefix, then an object name.
        IPV6_ADDRESS_WITH_PREFIX(D_NAT_IPV6_NETWORK, D_NAT_IP_SET, D_NAT_OBJECT_NAME, 0, 1,
                "Enter an IPv6 prefix");
        IPV6_ADDRESS(D_NAT_IPV6, D_NAT_IP_SET, D_NAT_IPV6_NETWORK, 0, "Mapped IPv6 address");
        IPADDR(D_NAT_IPV4, D_NAT_IP_SET, D_NAT_IPV6, 0, "Mapped IP address");

        // For static NAT, the IP branch continues to NAT_IF so "interface" may follow the mapped
        // address. The object branch skips straight to NAT_NET_TO_NET.
        SET_ID(NAT_OBJECT_SET, NAT_NET_TO_NET, 4, 2);
        NAME(NAT_OBJECT_NAME, NAT_OBJECT_SET, NAT_IF, 2, "Mapped network object/object-group name");
        SET_ID(NAT_IP_SET, NAT_IF, 4, 1);

        IPV6_ADDRESS_WITH_PREFIX(NAT_IPV6_NETWORK, NAT_IP_SET, NAT_OBJECT_NAME, 0, 1,
                "Enter an IPv6 prefix");
        IPV6_ADDRESS(NAT_IPV6, NAT_IP_SET, NAT_IPV6_NETWORK, 0, "Mapped IPv6 address");

        IPADDR(NAT_IPV4, NAT_IP_SET, NAT_IPV6, 0, "Mapped IP address");

        // With "interface" after pat-pool, an optional ipv6 follows and then the PAT options.
        // Without it, the pool is named by D_NAT_PAT_NAME.
        KEYWORD_ID(D_NAT_PAT_IF_IPV6, EXTENDED, EXTENDED, INTERFACE_IPV6_SLOT, 1,
                "ipv6", "Use interface IPv6 address");
        KEYWORD_ID(D_NAT_PAT_IF, D_NAT_PAT_IF_IPV6, D_NAT_PAT_NAME, INTERFACE_SLOT,
                1, "interface", "pat-pool interface");
        // pat-pool sets PAT_POOL_SLOT to 1; if it is absent, the mapped address chain starting at
        // D_NAT_IPV4 is tried.
        KEYWORD_ID(D_NAT_PAT_POOL, D_NAT_PAT_IF, D_NAT_IPV4, PAT_POOL_SLOT, 1,
                "pat-pool", "pat-pool keyword");
        // A "dns" right after "dynamic" jumps into the shared tail at NAT_DNS.
        KEYWORD_ID(D_TEST_DNS, NAT_DNS, D_NAT_PAT_POOL, DNS_SLOT, 1, "dns",
                "dns keyword");
        KEYWORD_ID(D_NAT_IF_IPV6_ONLY, NAT_DNS, NAT_DNS, INTERFACE_IPV6_SLOT, 1,
                "ipv6", "Use interface IPv6 address");
        // Dynamic interface PAT: "interface" with optional ipv6, then the shared tail from
        // NAT_DNS.
        KEYWORD_ID(D_NAT_IF_ONLY, D_NAT_IF_IPV6_ONLY, D_TEST_DNS, INTERFACE_SLOT,
                1, "interface", "interface PAT only");
        KEYWORD_ID(NAT_IF_IPV6_ONLY, NAT_NET_TO_NET, NAT_NET_TO_NET, INTERFACE_IPV6_SLOT,
                1, "ipv6", "Use interface IPv6 address");
        // Static interface form: "interface" with optional ipv6, then NAT_NET_TO_NET. Otherwise
        // the mapped address chain from NAT_IPV4 is tried.
        KEYWORD_ID(NAT_IF_ONLY, NAT_IF_IPV6_ONLY, NAT_IPV4, INTERFACE_SLOT, 1,
                "interface", "interface PAT only");

        // "static" is tried first, then "dynamic"; MODE_SLOT gets MODE_STATIC (1) or MODE_DYNAMIC
        // (2).
        KEYWORD_ID(NAT_DYNAMIC, D_NAT_IF_ONLY, -1, MODE_SLOT, MODE_DYNAMIC, "dynamic", "dynamic keyword");
        KEYWORD_ID(NAT_STATIC, NAT_IF_ONLY, NAT_DYNAMIC, MODE_SLOT, MODE_STATIC, "static", "static keyword");

        // The "(real,mapped)" interface pair fills REAL_IF_SLOT and MAPPED_IF_SLOT. Next and
        // alternative are both NAT_STATIC, so the pair may be omitted.
        INTERFACE_PAREN_TWO_GLOBAL(NAT_IF_NAMES, NAT_STATIC, NAT_STATIC, 0, 1, "Real and mapped interface names");
        KEYWORD(NAT_ENTRANCE, NAT_IF_NAMES, -1, "nat", "configure nat");
    }

    public ObjectNetworkParser getObjectNetworkParser() {
        return objectNetworkParser;
    }
}
