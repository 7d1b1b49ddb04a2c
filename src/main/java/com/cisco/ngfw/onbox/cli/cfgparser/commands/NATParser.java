/*
 * Defines the grammar of the "nat" CLI command as a graph of parser nodes, each named by a
 * consecutive int index and wired to a node that follows a match and an alternate tried instead,
 * with -1 where there is none. The constructor fills the graph, then hands it to the parser root
 * under "nat". Two shapes leave the interface node: one interface followed by a numeric ID,
 * address and mask or access list, and connection limits; or two interfaces followed by source,
 * optional destination and service clauses and trailing flags. Matched keywords and values land in
 * numbered slots, whose public constants let readers of a parsed line find them.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

/*
 * Parser tree for the "nat" command. The nodes are built bottom-up, from the
 * end of line back to the "nat" keyword, and the tree is linked into the
 * parser root under "nat".
 */
public final class NATParser extends ParserTree {
    // parser node indexes, assigned in sequence
    private static int IDX = 0;
    /**
     * Indexes come from IDX in declaration order starting at 0, so ENTRANCE is 0, IF_NAME 1 and
     * DESC 58; inserting a constant shifts every later index, and nodes here are referenced only
     * through these names.
     */
    private static final int ENTRANCE      = IDX ++;
    private static final int IF_NAME       = IDX ++;
    private static final int ID            = IDX ++;
    private static final int IP            = IDX ++;
    private static final int MASK          = IDX ++;
    private static final int ACL           = IDX ++;
    private static final int ACL_NAME      = IDX ++;
    private static final int DNS           = IDX ++;
    private static final int OUTSIDE       = IDX ++;
    private static final int PROTOCOL_TCP  = IDX ++;
    private static final int TCP_MAXCONN   = IDX ++;
    private static final int TCP_EMLIMIT   = IDX ++;
    private static final int PROTOCOL_UDP  = IDX ++;
    private static final int UDP_MAXCONN   = IDX ++;
    private static final int NORANDOM      = IDX ++;
    private static final int ORIG_IF_NAME  = IDX ++;
    private static final int AFTER_AUTO    = IDX ++;
    private static final int SOURCE        = IDX ++;
    private static final int SRC_STATIC    = IDX ++;
    private static final int SRC_DYNAMIC   = IDX ++;
    private static final int SRC_ANY       = IDX ++;
    private static final int SRC_NAME      = IDX ++;
    private static final int M_SRC_ANY     = IDX ++;
    private static final int M_SRC_IF      = IDX ++;
    private static final int M_SRC_IF_IPV6 = IDX ++;
    private static final int M_SRC_NAME    = IDX ++;
    private static final int M_SRC_PAT_IF  = IDX ++;
    private static final int M_SRC_PAT_IF_IPV6 = IDX ++;
    private static final int TEST_PAT_POOL = IDX ++;
    private static final int TEST_PAT_POOL_2 = IDX ++;
    private static final int D_PAT_POOL    = IDX ++;
    private static final int D_PAT_POOL_2  = IDX ++;
    private static final int D_IF          = IDX ++;
    private static final int D_IF_IPV6     = IDX ++;
    private static final int D_IF_2        = IDX ++;
    private static final int D_IF_2_IPV6   = IDX ++;
    private static final int D_PAT_NAME    = IDX ++;
    private static final int EXTENDED      = IDX ++;
    private static final int FLAT          = IDX ++;
    private static final int INCL_RESERVE  = IDX ++;
    private static final int D_ROUND_ROBIN = IDX ++;
    private static final int DESTINATION   = IDX ++;
    private static final int DST_STATIC    = IDX ++;
    private static final int M_DST_IF      = IDX ++;
    private static final int M_DST_IF_IPV6 = IDX ++;
    private static final int M_DST_NAME    = IDX ++;
    private static final int DST_ANY       = IDX ++;
    private static final int DST_NAME      = IDX ++;
    private static final int SERVICE       = IDX ++; 
    private static final int SVC_ANY       = IDX ++;
    private static final int SVC_NAME      = IDX ++;
    private static final int XLATE_SVC_NAME = IDX ++;
    private static final int NET_TO_NET    = IDX ++;
    private static final int DNS_2         = IDX ++;
    private static final int UNI           = IDX ++;
    private static final int S_NO_PROXY_ARP = IDX ++;
    private static final int S_ROUTE_LOOKUP = IDX ++;
    private static final int INACTIVE      = IDX ++;
    private static final int DESC          = IDX ++;
    /**
     * EOLS takes IDX without incrementing it, so it gets 59, one past DESC, and IDX stays at 59
     * once the class is initialised.
     */
    private static final int EOLS          = IDX; 

    /**
     * Retrieval slot indexes
     */

    public static final int MAXCONN_SLOT         =  1;
    /**
     * EMLIMIT_SLOT holds the optional second number after the TCP maximum; both numbers are
     * limited to 0..65535 by their NUMBER nodes.
     */
    public static final int EMLIMIT_SLOT         =  2;
    public static final int NORANDOM_SLOT        =  3;
    /**
     * DNS_SLOT is set by both the legacy "dns" node and DNS_2 in the two-interface trailer, so the
     * slot alone does not show which form supplied it.
     */
    public static final int DNS_SLOT             =  4;
    public static final int OUTSIDE_SLOT         =  5;
    public static final int UDP_MAXCONN_SLOT     =  6;
    public static final int AFTER_AUTO_SLOT      =  7;        // after auto section
    public static final int SIMPLE_NAT_SLOT      =  8;
    /**
     * Written by "static" or "dynamic" in the source clause and later compared by both TEST_ID
     * nodes, so whether pat-pool is offered depends on the keyword chosen earlier in the same
     * line.
     */
    public static final int MODE_SLOT            =  9;        // which mode has been used: static or dynamic
    /**
     * Shared by both mapped-source "interface" nodes: the one right after the real source and the
     * one after a mapped source name.
     */
    public static final int M_SRC_IF_SLOT        =  10;       // m_src_pat_if slot
    public static final int M_DST_IF_SLOT        =  11;
    public static final int UNI_SLOT             =  12;        // per-session option
    public static final int INACTIVE_SLOT        =  13;        // nat rule inactive
    /**
     * Set by either "pat-pool" node; both continue at D_IF, so the pool tail is the same whichever
     * way it was reached.
     */
    public static final int D_PAT_POOL_SLOT      =  14;
    public static final int D_IF_SLOT            =  15;        
    public static final int D_IF_2_SLOT          =  16;        
    public static final int D_PAT_NAME_SLOT      =  17;
    public static final int EXTENDED_SLOT        =  18;
    public static final int FLAT_SLOT            =  19;
    public static final int INCL_RESERVE_SLOT    =  20;
    public static final int D_ROUND_ROBIN_SLOT   =  21;
    public static final int S_NO_PROXY_ARP_SLOT  =  22;
    public static final int S_ROUTE_LOOKUP_SLOT  =  23;
    /**
     * Written by four "ipv6" nodes: after either mapped-source interface and after either pat-pool
     * interface.
     */
    public static final int M_SRC_IF_IPV6_SLOT   =  24;
    public static final int M_DST_IF_IPV6_SLOT   =  25;
    public static final int NET_TO_NET_SLOT      =  26;

    /**
     * These numbers overlap the group above and each other (ID_SLOT, ORIG_IF_SLOT and IP_SLOT are
     * all 0, and IF_NAME and ID both name ID_SLOT), so a slot number identifies a value only
     * together with the kind of node that stored it.
     */
    public static final int ID_SLOT              =  0;
    public static final int ORIG_IF_SLOT         =  0;
    public static final int ACL_SLOT             =  1;
    public static final int XLATE_IF_SLOT        =  2;
    public static final int SRC_SLOT             =  3;
    public static final int M_SRC_SLOT           =  4;
    public static final int M_DST_SLOT           =  5;
    public static final int DST_SLOT             =  6;
    public static final int SVC_SLOT             =  7;
    public static final int XLATE_SVC_SLOT       =  8;
    public static final int DESC_SLOT            =  9;
    /**
     * Used only by the one-interface form for its address and netmask.
     */
    public static final int IP_SLOT              =  0;
    public static final int MASK_SLOT            =  1;

    public static final String INTERFACE_ANY     = "any";
    /**
     * The values SRC_STATIC and SRC_DYNAMIC store in MODE_SLOT and that the TEST_ID nodes compare
     * against.
     */
    public static final int MODE_STATIC  = 1;
    public static final int MODE_DYNAMIC = 2;

    /**
     * The tree is filled before it is handed to the root, so the root receives it with every node
     * in place.
     */
    public NATParser(ParserRoot parserRoot) {
        buildParserTree();
        parserRoot.linkMe("nat", this);
    }

    /**
     * Each call names the node it creates first; a node may point to an index built later, as
     * D_PAT_POOL_2 names D_IF, because links are plain ints.
     */
    public void buildParserTree() {
        
        EOLS(EOLS);
        // Description is the last optional part before end of line.
        SENTENCE_AFTER_KEYWORD(DESC, EOLS, EOLS, "description", DESC_SLOT,        199, "Specify NAT rule description");
        KEYWORD_ID(INACTIVE, DESC, DESC, INACTIVE_SLOT, 1, "inactive", "Disable a NAT rule");
        KEYWORD_ID(S_ROUTE_LOOKUP, INACTIVE, INACTIVE, S_ROUTE_LOOKUP_SLOT, 1, "route-lookup", "Route table lookup");
        KEYWORD_ID(S_NO_PROXY_ARP, S_ROUTE_LOOKUP, S_ROUTE_LOOKUP, S_NO_PROXY_ARP_SLOT, 1, "no-proxy-arp", "No proxy arp on egress Interface");
        KEYWORD_ID(UNI, S_NO_PROXY_ARP, S_NO_PROXY_ARP, UNI_SLOT, 1, "unidirectional",
                "Enable per-session NAT");
        KEYWORD_ID(DNS_2, UNI, UNI, DNS_SLOT, 1, "dns",
                   "Use the created xlate to rewrite DNS record");
        // The flags from net-to-net down to inactive each pass the same node as next and
        // alternate, so each is optional but accepted only in this fixed order.
        KEYWORD_ID(NET_TO_NET, DNS_2, DNS_2, NET_TO_NET_SLOT, 1, "net-to-net", "Net to net mapping of IPv4 to IPv6");

        // XLATE_SVC_NAME and SVC_NAME have no alternate, so once "service" is given a translated
        // service name is required, and the real service must be "any" or a name.
        NAME(XLATE_SVC_NAME,  NET_TO_NET,     -1,    XLATE_SVC_SLOT,   "Translated service name");

        NAME(      SVC_NAME,     XLATE_SVC_NAME, -1,    SVC_SLOT,     "Originating service name");
        KEYWORD(   SVC_ANY,      XLATE_SVC_NAME, SVC_NAME,  "any",    "All service objects");
        // Without "service" parsing falls through to NET_TO_NET.
        KEYWORD(   SERVICE,      SVC_ANY,      NET_TO_NET,   "service", "NAT service parameters");


        NAME(    DST_NAME,    SERVICE,      -1,    DST_SLOT,     "Real destination address name");
        KEYWORD( DST_ANY,     SERVICE,      DST_NAME, "any",     "Any real destination address");
        // The mapped destination is read before the real one: "interface" with optional "ipv6", or
        // a name.
        NAME(  M_DST_NAME,  DST_ANY,      -1,     M_DST_SLOT,   "Mapped destination address name");
        KEYWORD_ID(M_DST_IF_IPV6,     DST_ANY,        DST_ANY,          M_DST_IF_IPV6_SLOT, 1, "ipv6", "Use IPv6 address(es) as mapped IP(s)");
        KEYWORD_ID(M_DST_IF,          M_DST_IF_IPV6,  M_DST_NAME,       M_DST_IF_SLOT, 1, "interface", "Specify interface NAT");
        // DST_STATIC has no alternate, so "static" is the only destination type accepted.
        KEYWORD(   DST_STATIC,    M_DST_IF,      -1,           "static", "Specify destination NAT type");
        // Without "destination" parsing continues at SERVICE.
        KEYWORD(   DESTINATION,     DST_STATIC,    SERVICE,     "destination", "Destination NAT parameters");

        KEYWORD_ID(M_SRC_PAT_IF_IPV6,     DESTINATION,    DESTINATION,    M_SRC_IF_IPV6_SLOT,      1, "ipv6", "Use IPv6 address(es) as mapped IP(s)");
        // Reached only when a mapped source name is not followed by pat-pool; "interface" with
        // optional "ipv6" leads to DESTINATION.
        KEYWORD_ID(M_SRC_PAT_IF,    M_SRC_PAT_IF_IPV6,       DESTINATION,    M_SRC_IF_SLOT,      1,
                   "interface",
                   "Specify interface PAT");
        KEYWORD_ID(D_PAT_POOL_2,       D_IF,             M_SRC_PAT_IF,   D_PAT_POOL_SLOT,  1,     // pat-pool
                   "pat-pool",
                   "dynamic pat-pool");
        // pat-pool is only offered in dynamic mode
        TEST_ID(TEST_PAT_POOL_2,    D_PAT_POOL_2,        M_SRC_PAT_IF,  MODE_SLOT, MODE_DYNAMIC);
        // After a mapped source name, the mode test chooses between pat-pool and the "interface"
        // keyword.
        NAME(      M_SRC_NAME,  TEST_PAT_POOL_2,     -1,    M_SRC_SLOT, "Mapped source address name");

        KEYWORD_ID(D_ROUND_ROBIN,  EXTENDED,      DESTINATION,    D_ROUND_ROBIN_SLOT, 1,      // single option
                   "round-robin",
                   "Specify to use PAT ip addresses in round robin instead one by one");
        KEYWORD_ID(INCL_RESERVE,   EXTENDED,      EXTENDED,       INCL_RESERVE_SLOT,  1,      // single option
                   "include-reserve",
                   "Translate TCP and UDP ports into flat range 1-65535");
        KEYWORD_ID(FLAT,           INCL_RESERVE,  D_ROUND_ROBIN,  FLAT_SLOT, 1,
                   "flat",
                   "Translate TCP and UDP ports into flat range 1024-65535");
        // Matching extended, flat, include-reserve or round-robin leads back to EXTENDED, and
        // parsing leaves for DESTINATION only when round-robin does not match; for "flat
        // round-robin destination" the path is FLAT, INCL_RESERVE (no), EXTENDED (no), FLAT (no),
        // D_ROUND_ROBIN, EXTENDED (no), FLAT (no), D_ROUND_ROBIN (no), DESTINATION.
        KEYWORD_ID(EXTENDED,       FLAT,          FLAT,  EXTENDED_SLOT, 1,
                   "extended",
                   "Extend PAT uniqueness to per destination instead of per interface");

        KEYWORD_ID(D_IF_2_IPV6,       EXTENDED,        EXTENDED,       M_SRC_IF_IPV6_SLOT,  1, "ipv6", "Use IPv6 address(es) as mapped IP(s)");
        KEYWORD_ID( D_IF_2,            D_IF_2_IPV6,     EXTENDED,       D_IF_2_SLOT,  1,     // pat-pool interface
                    "interface",
                    "interface after D_NAT_PAT_NAME");
        // A pool name is required when "interface" does not follow "pat-pool"; an optional
        // "interface [ipv6]" may follow the name.
        NAME(     D_PAT_NAME, D_IF_2, -1,       D_PAT_NAME_SLOT, "Mapped address pat name");

        KEYWORD_ID( D_IF_IPV6,          EXTENDED,     EXTENDED,       M_SRC_IF_IPV6_SLOT,  1, "ipv6", "Use IPv6 address(es) as mapped IP(s)");
        // First node after either "pat-pool"; "interface" with optional "ipv6" skips straight to
        // the option loop.
        KEYWORD_ID( D_IF,            D_IF_IPV6,      D_PAT_NAME,     D_IF_SLOT,  1,     // pat-pool interface
                "interface",
                "pat-pool interface");

        KEYWORD_ID( D_PAT_POOL,          D_IF,             M_SRC_NAME,     D_PAT_POOL_SLOT,  1,     // pat-pool
                "pat-pool",
                "dynamic pat-pool");
        // pat-pool is only offered in dynamic mode
        TEST_ID(    TEST_PAT_POOL,        D_PAT_POOL,       M_SRC_NAME,    MODE_SLOT, MODE_DYNAMIC);

        KEYWORD_ID(M_SRC_IF_IPV6,         DESTINATION,             DESTINATION,         M_SRC_IF_IPV6_SLOT,   1, "ipv6", "Use IPv6 address(es) as mapped IP(s)");
        // A mapped source "interface" with optional "ipv6" goes directly to DESTINATION; otherwise
        // the mode test decides whether pat-pool may be tried before a mapped name.
        KEYWORD_ID(M_SRC_IF,         M_SRC_IF_IPV6,        TEST_PAT_POOL,       M_SRC_IF_SLOT,   1,     // interface
                   "interface",
                   "Specify interface NAT");                                    
        // A mapped source "any" also goes directly to DESTINATION.
        KEYWORD(   M_SRC_ANY,    DESTINATION,           M_SRC_IF,            "any",     "Any mapped source address");      
        NAME(      SRC_NAME,     M_SRC_ANY,        -1,    SRC_SLOT, "Real source address name");
        // The real source is "any" or a name; SRC_NAME has no alternate, so one of them is
        // required.
        KEYWORD(   SRC_ANY,      M_SRC_ANY,           SRC_NAME,    "any",       "Any real source address");
        
        KEYWORD_ID(SRC_DYNAMIC,      SRC_ANY,         -1,       MODE_SLOT,      MODE_DYNAMIC, "dynamic", "Dynamic source NAT type");
        // SRC_DYNAMIC has no alternate, so the source type is required and stores 1 or 2 in
        // MODE_SLOT.
        KEYWORD_ID(SRC_STATIC,       SRC_ANY,         SRC_DYNAMIC,     MODE_SLOT,      MODE_STATIC,  "static",  "Static source NAT type");

        // "source" is required in the two-interface form, since it has no alternate.
        KEYWORD_ID(SOURCE,        SRC_STATIC,        -1,      SIMPLE_NAT_SLOT,    1,   "source",  "Source NAT parameters");

        KEYWORD_ID(   AFTER_AUTO,   SOURCE,         SOURCE,        AFTER_AUTO_SLOT,           1,             "after-auto",   "Insert NAT rule after auto section");

        // Reached only when the single-interface form fails; stores the real and mapped interface
        // names.
        INTERFACE_PAREN_TWO_GLOBAL( ORIG_IF_NAME,  AFTER_AUTO,  AFTER_AUTO,      ORIG_IF_SLOT,    2,   "Original and translated interface names");


        KEYWORD_ID(   NORANDOM,     EOLS,           EOLS,         NORANDOM_SLOT,             1,             "norandomseq",  "Disable TCP sequence number randomization");

        NUMBER(       UDP_MAXCONN,  NORANDOM,      -1,          UDP_MAXCONN_SLOT,           0,   65535,   "Max UDP connections");
        // Without "udp" parsing moves to norandomseq; with it a count is required, as UDP_MAXCONN
        // has no alternate.
        KEYWORD(      PROTOCOL_UDP, UDP_MAXCONN,   NORANDOM,         "udp",         "Configure UDP specific parameters");

        NUMBER(       TCP_EMLIMIT,  PROTOCOL_UDP,      PROTOCOL_UDP,       EMLIMIT_SLOT,               0,   65535,   "Max embryonic connections");
        NUMBER(       TCP_MAXCONN,  TCP_EMLIMIT,      PROTOCOL_UDP,       MAXCONN_SLOT,               0,   65535,   "Max TCP connections");
        // TCP_MAXCONN is both next and alternate, so the limits may appear with or without "tcp":
        // "100 50 udp 20" goes TCP_MAXCONN 100, TCP_EMLIMIT 50, PROTOCOL_UDP, UDP_MAXCONN 20, then
        // NORANDOM.
        KEYWORD(      PROTOCOL_TCP, TCP_MAXCONN,   TCP_MAXCONN,         "tcp",         "Configure TCP specific parameters");


        KEYWORD_ID(   OUTSIDE,    PROTOCOL_TCP,       PROTOCOL_TCP,        OUTSIDE_SLOT,          1,             "outside",  "Enable Outside NAT");

        KEYWORD_ID(   DNS,          OUTSIDE,          OUTSIDE,       DNS_SLOT,             1,             "dns",          "Rewrite DNS address record");

        NAME(         ACL_NAME,     DNS,      -1,               ACL_SLOT,  "Access list name");
        KEYWORD(      ACL,          ACL_NAME,       -1,               "access-list",  "Specify access list");

        // Without a netmask after the address, parsing goes straight to end of line.
        NETMASK(      MASK,         DNS,     EOLS,           MASK_SLOT,                 "Netmask");

        // Either a local address or "access-list" with a name follows the ID; both paths join at
        // DNS.
        IPADDR(       IP,           MASK,     ACL,                 IP_SLOT,             "Local IP address");
        // The NAT ID is required and must lie in 0..2147483647.
        LONG(         ID,           IP,    -1,                      ID_SLOT,         0,  Integer.MAX_VALUE,   "NAT ID");
        // One parenthesised interface leads to the numeric ID; otherwise the two-interface form is
        // tried.
        INTERFACE_PAREN_ONE(       IF_NAME,      ID,     ORIG_IF_NAME,                      ID_SLOT,             "Interface name");
        // Entry node at index 0, matched on the "nat" keyword.
        KEYWORD(        ENTRANCE,     IF_NAME,           -1,               "nat",         "Configure NAT policy");
    }
}
