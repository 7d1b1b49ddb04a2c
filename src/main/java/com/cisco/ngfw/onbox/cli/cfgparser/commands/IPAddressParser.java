package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

/**
 * Implementation of ip address command, it can be under different modes.
 *
 * The mode switch is done by the IPXXXParsers inside mode specific parser.
 *
 * Several examples:
 * ip address 			soo.soo.soo.soo
 * ip address 					dhcp
 * ip address 					pppoe
 * ip address 					pppoe 	setroute
 * ip address 					dhcp 	setroute
 * ip address <ip_address> <netmask> standby <stby_address>
 * ip address <ip_address> <netmask> cluster-pool <pool_name>
 *
 */
public class IPAddressParser extends ParserTree {
    

    /**
     * Indexes for parse-tree nodes,
     */
    static int IDX = 0;
    /**
     * IDs count up from 0, so IPADDR_EOLS is 12; IFSubModeIPAddressParser relies on these same
     * IDs.
     */
    public static final int IP_ENTRANCE = IDX++;
    public static final int IPADDR_ENTRANCE = IDX++;
    public static final int IPADDR_IP = IDX++;
    public static final int IPADDR_MASK = IDX++;
    public static final int IPADDR_DHCP = IDX++;
    public static final int IPADDR_DHCP_SETROUTE = IDX++;
    public static final int IPADDR_PPPOE = IDX++;
    public static final int IPADDR_PPPOE_SETROUTE = IDX++;
    public static final int IPADDR_STANDBY = IDX++;
    public static final int IPADDR_STANDBY_IP = IDX++;
    public static final int IPADDR_CLUSTER_POOL = IDX++;
    public static final int IPADDR_POOL_NAME = IDX++;
    public static final int IPADDR_EOLS = IDX;


    /*
     *  Build the parse tree.
     */
    void buildParserTree()
    {
        // EOLS is defined first because almost every other node ends there.
        EOLS(
                IPADDR_EOLS
        );

        /*
         *      SETROUTE for PPPoE, terminating-node.
         */
        KEYWORD_ID(
                IPADDR_PPPOE_SETROUTE, // nodeID
                IPADDR_EOLS, // sibling, actually there should be EOLS.
                IPADDR_EOLS, // first child, just EOLS
                2, // keyword ID.
                1, // order of keyword follow PPPOE keyword.
                "setroute", // keyword to be matched.
                "" // cli template, more description to come.
        );

        /*
         *      PPPOE keyword.
         */
        KEYWORD_ID(
                IPADDR_PPPOE, // nodeID
                IPADDR_PPPOE_SETROUTE, // sibling
                IPADDR_EOLS, // first child
                1, // keyword ID.
                2, // order as the second keyword.
                "pppoe", // keyword to be matched
                "" // cli template, more description to come
        );

        /*
         * Setroute for DHCP, terminating node.
         */
        KEYWORD_ID(
                IPADDR_DHCP_SETROUTE, // nodeID
                IPADDR_EOLS, // siblings
                IPADDR_EOLS, // firstchild - EOLS.
                2, // keyword ID.
                1, // want to match keyword as the second one in the chain.
                "setroute", // keyword to be matched.
                "" // cli template, more description to come
        );

        /*
         * DHCP keyword.
         */
        KEYWORD_ID(
                IPADDR_DHCP, // nodeID
                IPADDR_DHCP_SETROUTE, // sibling
                IPADDR_PPPOE, // first child
                1, // keyword ID.
                1, // want to match keyword as the first one in the chain.
                "dhcp", // keyword to be matched.
                "" // cli template, more description to come.
        );

        /*
         * Pool name.
         */
        NAME(
                IPADDR_POOL_NAME, // node ID
                IPADDR_EOLS, // sibling
                -1, // no child
                1, // node attribute1.
                "ip address <ip_address> <netmask> cluster-pool <pool_name>" // CLI template
        );

        /*
         * Key-word.
         */
        KEYWORD(
                IPADDR_CLUSTER_POOL, // node ID
                IPADDR_POOL_NAME, // sibling
                IPADDR_PPPOE, // first child
                "cluster-pool", // keyword to match
                "ip address <ip_address> <netmask> cluster-pool"// CLI template
        );

        /*
         * Entry for the standby ip address.
         */
        IPADDR(
                IPADDR_STANDBY_IP, // nodeID
                IPADDR_EOLS, // siblings
                IPADDR_EOLS, // child
                2, // branch-out, order 2
                "standby ip address" // CLI template
        );

        // After the netmask, "standby" has the standby address as its sibling and cluster-pool as
        // its first child.
        KEYWORD(IPADDR_STANDBY, // nodeID
                IPADDR_STANDBY_IP, // sibling, we need another ip addr after this.
                IPADDR_CLUSTER_POOL, // first child
                "standby", // keyword to be matched.
                "standby" // cli template
        );

        /*
         * Netmask.
         */
        NETMASK(
                IPADDR_MASK, // nodeID
                IPADDR_STANDBY, // sibling
                -1, // no first child
                1, // node attribute1.
                "netmask" // CLI template
        );

        /*
         * IP address.
         */
        IPADDR(
                IPADDR_IP, // nodeID
                IPADDR_MASK, // siblings
                IPADDR_DHCP, // child
                0, // node attribute 0
                "ip address" // CLI template
        );

        /*
         * We use ADDRESS keyword as IPADDR_ENTRANCE.
         */
        KEYWORD(
                IPADDR_ENTRANCE, // nodeID
                IPADDR_IP, // sibling
                -1, // no firstchild
                "address", // keyword to be matched
                "ip address for an interface" // CLI template
        );

        /*
         * With a descriptive KEYWORD ip, this is for the sake of ease of parsing.
         * IP_ENTRANCE is the anchor point.
         */
        KEYWORD(
                IP_ENTRANCE, // NodeID
                IPADDR_ENTRANCE, // siblings
                -1, // no child
                "ip", // keyword to be matched
                "ip" // CLI template
        );


    }
}
