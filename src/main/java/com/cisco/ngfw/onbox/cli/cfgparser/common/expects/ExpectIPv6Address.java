package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;

/**
 * ExpectIPv6Address describes an IPv6 Address, optionally with a / Slash Prefix notation.
 * 
 */

public class ExpectIPv6Address implements ExpectToken {

  private boolean expectPrefix;
  private int addressSlot;
  private int prefixSlot;

  /**
   * 
   * @param expectPrefix
   *          Boolean if inputs like "FE80::/32" are required, or only non prefixed versions are
   *          acceptable.
   * @param where
   *          int the slot where the primary address is stored
   * @param maskWhere
   *          int the slot where the Prefix value is stored (only if expectPrefix is true)
   */
  public ExpectIPv6Address(boolean expectPrefix, int where, int maskWhere) {
    this.expectPrefix = expectPrefix;
    this.addressSlot = where;
    this.prefixSlot = maskWhere;
  }

  /**
   * The accept method is called from the dispatch method in order to accept/expect the correct
   * token.<br>
   * 
   * @param csb
   *          The macro data structure for CLI parser.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {
    IPAddressType ip = null;
    String token = csb.getToken();
    Netmask prefix = null;

    if (token == null) {
      return false;
    }

    String addressStr;
    String prefixStr;

    int slash_loc = token.indexOf('/');

    // A slash at position 0 does not count as a prefix, so "/64" goes down the no-prefix path as a
    // whole address string.
    if (slash_loc > 0) {
      // The prefix form and the plain form are exclusive: each instance accepts exactly one of
      // them.
      if (!expectPrefix) {
        return false;
      }
      addressStr = token.substring(0, slash_loc);
      prefixStr = token.substring(slash_loc + 1, token.length());
      try {
        // Only a non-numeric prefix is caught here; any range check on the number is left to
        // Netmask.
        prefix = new Netmask(Integer.parseInt(prefixStr), true);
      } catch (NumberFormatException e) {

        return (false); // Unparseable Prefix
      }
    } else {
      if (expectPrefix) {
        return false;
      } else {
        addressStr = token;
      }
    }

    try {
      ip = new IPAddressType(addressStr);

      if (!ip.isIPV6()) {
        return (false); // Catches the IPv4 case.
      }

    } catch (NumberFormatException e) {
      // An unparseable address string is accepted when isNameValid returns null; ip is then null
      // when stored.
      if (IPAddress.isNameValid(addressStr) != null) {
        return (false); // Probably not a valid IP address.
      }

    }

    act(csb, ip, prefix);

    return (true);
  }

  /**
   * Saves the IP address and / or prefix to CSB. Consumes Token.<br>
   * 
   * @param csb
   *          The macro data structure for CLI parser.<br>
   * @param ip
   *          The IP address entered on the command line.
   * @param netmask
   *          The Netmask Prefix entered, optional (may be null).
   */
  void act(ParserBlock csb, IPAddressType ip, Netmask netmask) {

    // The prefix slot is written only in prefix mode, so a plain-address instance never touches
    // prefixSlot.
    if (this.expectPrefix) {
      csb.setIPAddress(prefixSlot, netmask);
    }

    csb.setIPAddress(addressSlot, ip);
    csb.consumeToken();
  }

}
