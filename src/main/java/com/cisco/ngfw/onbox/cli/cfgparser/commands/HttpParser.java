package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

/**
 * Parser for configure http command
 *
 */
public class HttpParser extends ParserTree {
    private ParserRoot parserRoot;

    /**
     * Indexes for parse-tree nodes,
     */
    private static int IND = 0;
    /**
     * IDs count up from 0, so EOLS is 8; these private IDs are used only inside this tree.
     */
    private static final int HTTP = IND++;
    private static final int SERVER_KEYWORD = IND++;
    private static final int ENABLE_KEYWORD = IND++;
    private static final int IPV4 = IND++;
    private static final int IPV4_NETMASK = IND++;
    private static final int IPV6_WITH_PREFIX = IND++;
    private static final int NAME = IND++;
    private static final int BASIC_AUTH = IND++;
    private static final int EOLS = IND;

    public HttpParser(ParserRoot parserRoot){
        this.parserRoot = parserRoot;

        // Unlike the other parsers, this one registers before building its tree, so the root can
        // see it while the tree is still empty.
        register();
        buildParserTree();
    }

    private void buildParserTree() {
        // The EOLS node comes first because NAME, BASIC_AUTH and ENABLE_KEYWORD all point to it.
        EOLS(EOLS);

        NAME(
                NAME, // node ID
                EOLS, // sibling
                -1, // no first child
                0, // node attribute 0 - name.
                "interface name" // cli template
        );

        /*
         *      Attributes for ipv6 address, which has form of X:X:X:X::X/prefix
         */
        IPV6_ADDRESS_WITH_PREFIX(
                IPV6_WITH_PREFIX, // nodeID
                NAME, // sibling
                -1, // no first child
                0, // node attribute 0 - Ipv6 address with prefix.

                1, // has sub-tree hanging below.
                "ipv6 with prefix" // cli template
        );

        /*
         * attributes for netmask
         */
        NETMASK(
                IPV4_NETMASK, // nodeID
                NAME, // sibling
                -1, // no first child
                1, // node attribute 1 - netmask.
                "ipv4 netmask" // cli template
        );

        // The IPv4 address has the IPv6 prefix form as its first child and the netmask as its
        // sibling; the IPv6 address and the IPv4 address share attribute 0.
        IPADDR(
                IPV4, // nodeID
                IPV4_NETMASK, // sibling
                IPV6_WITH_PREFIX, // firstchild
                0, // node attribute 0 - ip address.
                "ipv4 addr" // cli template
        );

        // Everything after "basic-auth-client" is taken as one sentence of at most 199 characters.
        SENTENCE_AFTER_KEYWORD(
                BASIC_AUTH, // node id
                EOLS, // signling
                -1, // no first child
                "basic-auth-client", // keyword to be matched
                2, // want to match keyword thereafter
                199, // the max capacity of key sentence
                "basic-auth-client CSM|ASDM|REST API Agent" // cli template
        );

        // "enable" has BASIC_AUTH as its first child, so "basic-auth-client" is reached only after
        // "enable".
        KEYWORD(
                ENABLE_KEYWORD, // node id
                EOLS, // sibling
                BASIC_AUTH,
                "enable", // keyword to be matched
                "enable keyword" // cli template
        );

        // "server" leads to the address nodes; "enable" is its sibling.
        KEYWORD_ID(
                SERVER_KEYWORD, // node id
                ENABLE_KEYWORD, // sibling
                IPV4, // first child
                1, // want to match keyword
                1, // order in sibling chain
                "server", // keyword to be matched
                "http server keyword" // cli template
        );

        KEYWORD(
                HTTP, // node id
                SERVER_KEYWORD, // sibling
                -1, // no first child
                "http", // keyword to be matched
                "http keyword" // cli template
        );
    }

    private void register(){
        parserRoot.linkMe("http", this);
    }
}
