/*
 * Bit flags for kinds of address operand, along with composite masks made by OR-ing them together.
 * Each single flag takes one bit from bit 0 to bit 20, so a set of kinds fits in one int and can
 * be tested with a bitwise AND.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.data;

public class AddressManagerConsts {

    public static final int ANY4 = 0x01;
    public static final int IMPLICIT_HOST = 0x02;
    public static final int IMPLICIT_NETWORK = 0x04;
    public static final int INTERFACE_ADDR = 0x08;
    public static final int HOST_OBJ = 0x10;
    public static final int NETWORK_OBJ = 0x20;
    public static final int RANGE_OBJ = 0x40;
    public static final int NETWORK_OBJ_GROUP = 0x80;
    public static final int IP_ADDRESS = 0x100;
    public static final int IPV4_ADDRESS = 0x200;
    public static final int IPV6_ADDRESS = 0x400;
    public static final int ORIGINAL = 0x800;
    public static final int FQDN_OBJ = 0x1000;
    public static final int USER_OBJ = 0x2000;
    public static final int USER_GROUP_OBJ = 0x4000;
    public static final int USER_OBJ_GROUP = 0x8000;
    public static final int SECURITY_OBJ = 0x10000;
    public static final int SECURITY_OBJ_GROUP = 0x20000;
    public static final int ANY6 = 0x40000;
    public static final int ANY46 = 0x80000;
    public static final int ONE_ONLY = 0x100000;
    /**
     * ANY is ANY46 | ANY6 | ANY4 (0x80000 + 0x40000 + 0x1). IMPLICIT_MASK adds IMPLICIT_HOST and
     * IMPLICIT_NETWORK to that, which gives 0xC0007.
     */
    public static final int ANY = 0xC0001;
    public static final int IMPLICIT_MASK = 0xC0007;
    public static final int NETWORK_MASK = 0x24;
    public static final int OBJ_MASK = 0x01070;
    /**
     * ALL_MASK covers ANY, FQDN_OBJ and the flags in 0xF7. That leaves out INTERFACE_ADDR (0x08)
     * and all three IP address bits.
     */
    public static final int ALL_MASK = 0x0C10F7;
    public static final int ANY4_ANY6_IMPLICIT_HOST_NETWORK = 0x40007;
    public static final int IPV46_ADDRESS = 0x600;
    public static final int IPV46_ADDRESS_ONE_ONLY_ANY46 = 0x180600;
}
