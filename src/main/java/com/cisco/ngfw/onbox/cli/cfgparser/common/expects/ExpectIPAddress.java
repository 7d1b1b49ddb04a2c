package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;

/**
 * This class processes IPv4 addresses.<br>
 * <br>
 * The token may be a dotted IP address string or a valid name. IPv6 addresses and the keyword
 * "dhcp" are rejected. A valid name is accepted without an IP address object.<br>
 * <br>
 * 
 */
public class ExpectIPAddress implements ExpectToken {
  /**
   * The help string string to be displayed.<br>
   */
  String helpString;

  /**
   * The index of the CSB where an object is to be stored.<br>
   */
  int whereToSave;

  /**
   * Constructor used to save a IP address.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectIPAddress(int where, String s) {
    whereToSave = where;
    helpString = s;
  }

  /**
   * The accept method is called from the dispatch method in order to accept/expect the IP
   * address.<br>
   * 
   * @param csb
   *          The command under construction.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {
    String token = csb.getToken();
    IPAddressType ip = null;

    // If the token is null, we reject it, the buck stops here.<br>
    if ((token == null) || token.equalsIgnoreCase("dhcp")) {
      return false;
    }

    try {
      // A parsed IPv4 address is kept; an IPv6 one is rejected just below.
      ip = new IPAddressType(token);

      if (ip.isIPV6()) {
        return (false); // Rejects IPv6 addresses
      }

    } catch (NumberFormatException e) {
      // An unparseable token is still accepted when isNameValid returns null; ip then stays null
      // and null is stored in the slot.
      if (IPAddress.isNameValid(token) != null) {
        return (false);
      }

    }

    act(csb, ip);

    return (true);
  }

  /**
   * Saves the IP address in the CSB.<br>
   * 
   * @param csb
   *          The command under construction.<br>
   * @param ip
   *          The IP address.<br>
   */
  void act(ParserBlock csb, IPAddressType ip) {
    csb.setIPAddress(whereToSave, ip);
    csb.consumeToken();
  }
}
