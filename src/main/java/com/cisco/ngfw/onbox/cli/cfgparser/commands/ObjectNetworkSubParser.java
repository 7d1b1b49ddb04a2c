/*
 * Defines the address forms of a network object (host, range, subnet and fqdn) as one tree whose
 * entrance keyword "host" has the other three as a chain of alternatives. The constructor builds
 * the tree once and links the same instance into ObjectNetworkParser's sub mode under each of the
 * four words. The chosen form goes into NETWORK_TYPE_SLOT as a TYPE_ constant, and the addresses,
 * mask or domain name go into the value slots for whatever reads the block afterwards.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public class ObjectNetworkSubParser extends ParserTree {

    private final ObjectNetworkParser objectNetworkParser;

    /**
     * Node ids are assigned in declaration order from 0, so IDX must come before them; OBJ_EOLS is
     * taken last.
     */
    private static int IDX = 0;

    private static final int OBJ_ENTRANCE = IDX++;

    private static final int OBJ_ADDR = IDX++;
    private static final int OBJ_NETMASK = IDX++;
    private final static int OBJ_HOST = IDX++;
    private final static int OBJ_HOSTADDR = IDX++;
    private final static int OBJ_IPV6NET = IDX++;
    private final static int OBJ_IPV6HOST = IDX++;
    private final static int OBJ_RANGE = IDX++;
    private final static int OBJ_RANGEADDR1 = IDX++;
    private final static int OBJ_RANGEADDR2 = IDX++;
    private final static int OBJ_IPV6_RANGEADDR1 = IDX++;
    private final static int OBJ_IPV6_RANGEADDR2 = IDX++;

    private final static int OBJ_SUBNET = IDX++;

    private static final int OBJ_FQDN = IDX++;
    private static final int OBJ_FQDN_IPV4 = IDX++;
    private static final int OBJ_FQDN_IPV6 = IDX++;
    private static final int OBJ_FQDN_VALUE = IDX++;
    private static final int OBJ_EOLS = IDX++;


    /**
     * Keyword-id slots. Their numbers overlap the value slots below (NETWORK_TYPE_SLOT and
     * NETMASK_SLOT are both 1), so each slot is read together with the node kind that writes it.
     */
    public static final int NETWORK_TYPE_SLOT = 1;
    public static final int FQDN_IPV_SLOT = 2;
    public static final int FQDN_VALUE_SLOT = 0;

    /**
     * Value slots: slot 0 holds the address or FQDN, slot 1 the IPv4 netmask or IPv6 prefix, and
     * slot 2 a range's second address.
     */
    public static final int ADDR_SLOT = 0;
    public static final int NETMASK_SLOT = 1;
    public static final int ADDR_2_SLOT = 2;

    public static final int TYPE_HOST = 1;
    public static final int TYPE_RANGE = 2;
    public static final int TYPE_NETWORK = 3;
    public static final int TYPE_FQDN = 4;

    public ObjectNetworkSubParser(final ObjectNetworkParser objectNetworkParser) {
        super();
        this.objectNetworkParser = objectNetworkParser;

        buildParserTree();
        // Because one instance is linked four times, all four commands share one tree and one set
        // of slot numbers.
        String[] cmds = { "host", "subnet", "range", "fqdn" };

        for (String cmd : cmds) {
            objectNetworkParser.linkMe(cmd, this);
        }

    }

    public void buildParserTree() {
        EOLS(OBJ_EOLS);
        // fqdn: an optional v4 or v6 stores 512 or 1024 in FQDN_IPV_SLOT before the name. Without
        // a qualifier, the name is read directly and this tree leaves FQDN_IPV_SLOT unset.
        NAME(OBJ_FQDN_VALUE, OBJ_EOLS, -1, FQDN_VALUE_SLOT, "Fully Qualified Domain Name");
        KEYWORD_ID(OBJ_FQDN_IPV6, OBJ_FQDN_VALUE, OBJ_FQDN_VALUE, FQDN_IPV_SLOT, 1024, "v6", "IPv6 FQDN object");
        KEYWORD_ID(OBJ_FQDN_IPV4, OBJ_FQDN_VALUE, OBJ_FQDN_IPV6, FQDN_IPV_SLOT, 512, "v4", "IPv4 FQDN object");
        KEYWORD_ID(OBJ_FQDN, OBJ_FQDN_IPV4, -1, NETWORK_TYPE_SLOT, TYPE_FQDN, "fqdn", " Enter this keyword to specify a FQDN");
        // subnet: an IPv4 address with a netmask, or else an IPv6 address with prefix. Both forms
        // fill slots 0 and 1.
        IPV6_ADDRESS_WITH_PREFIX(OBJ_IPV6NET, OBJ_EOLS, -1, ADDR_SLOT, 1, "subnet <ipv6 address/prefix>");
        NETMASK(OBJ_NETMASK, OBJ_EOLS, -1, NETMASK_SLOT, "netmask");
        IPADDR(OBJ_ADDR, OBJ_NETMASK, OBJ_IPV6NET, ADDR_SLOT, "ip address");
        KEYWORD_ID(OBJ_SUBNET, OBJ_ADDR, OBJ_FQDN, NETWORK_TYPE_SLOT, TYPE_NETWORK, "subnet",
                "subnet keyword");
        // range: two addresses go into slots 0 and 2. When the first token is not IPv4, the IPv6
        // pair is tried instead.
        IPV6_ADDRESS(OBJ_IPV6_RANGEADDR2, OBJ_EOLS, -1, ADDR_2_SLOT, "range ipv6-address2");
        IPV6_ADDRESS(OBJ_IPV6_RANGEADDR1, OBJ_IPV6_RANGEADDR2, -1, ADDR_SLOT, "range ipv6-address1");
        IPADDR(OBJ_RANGEADDR2, OBJ_EOLS, OBJ_IPV6_RANGEADDR1, ADDR_2_SLOT, "ip address2");
        IPADDR(OBJ_RANGEADDR1, OBJ_RANGEADDR2, OBJ_IPV6_RANGEADDR1, ADDR_SLOT, "ip address1");
        KEYWORD_ID(OBJ_RANGE, OBJ_RANGEADDR1, OBJ_SUBNET, NETWORK_TYPE_SLOT, TYPE_RANGE, "range",
                "range keyword");
        // host: one IPv4 address, or else one IPv6 address, stored in ADDR_SLOT with
        // NETWORK_TYPE_SLOT set to TYPE_HOST.
        IPV6_ADDRESS(OBJ_IPV6HOST, OBJ_EOLS, -1, ADDR_SLOT,
                "network-object host ipv6-address");
        IPADDR(OBJ_HOSTADDR, OBJ_EOLS, OBJ_IPV6HOST, ADDR_SLOT, "ip address");
        KEYWORD_ID(OBJ_ENTRANCE, OBJ_HOSTADDR, OBJ_RANGE, NETWORK_TYPE_SLOT, TYPE_HOST, "host",
                "host keyword");
    }

    public ObjectNetworkParser getObjectNetworkParser() {
        return objectNetworkParser;
    }

}
