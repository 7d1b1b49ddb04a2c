package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;

/**
 * This class processes IP addresses.<br>
 * <br>
 * IP addresses may be either a single or a range of dotted decimal IPv4 addresses using a dash as a
 * delimiter (ex. 192.168.0.1-192.168.0.5). IPv6 addresses are rejected.<br>
 * <br>
 * 
 */
public final class ExpectIPAddressRange implements ExpectToken {
  /**
   * The starting slot where the IPAddress objects are to be stored.<br>
   */
  private final int whereToSave;

  /**
   * Constructor used to save a IP address range.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectIPAddressRange(int where, String s) {
    whereToSave = where;
  }

  /**
   * Gets correct IPAddress object from CSB given text. Returns null if the text is not an IPv4
   * address.
   * 
   * @param csb
   * @param text
   * 
   * @return IPAddress object
   */
  private static IPAddressType getIPAddress(ParserBlock csb, String text) {

    // Null, empty or IPv6 text gives null, and a NumberFormatException also leaves null, so
    // callers need only test for null.
    IPAddressType ip = null;

    if ((text == null) || text.isEmpty())
      return (null);

    try {
      ip = new IPAddressType(text);

      if (ip.isIPV6())
        return (null);

    } catch (NumberFormatException e) {
    }

    return (ip);
  }

  /**
   * Called from dispatch to accept a ip address or two ip addresses delimited by a dash (ex.
   * 192.168.30.1 or 192.168.30.1-192.168.30.3).<br>
   * 
   * @param csb
   *          The command under construction.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {

    String token = csb.getToken();

    if (token == null)
      return (false);

    // The first dash is tried first; later dashes are tried in turn while the split parts fail to
    // parse.
    int pos = token.indexOf('-');

    int i = 0;

    IPAddressType ipObj1, ipObj2;

    // if no '-' found, validate entire token as an IP string
    if (pos < 0) {
      // With no dash, only one address is stored, and the slot at whereToSave + 1 is left
      // untouched.
      if ((ipObj1 = getIPAddress(csb, token)) == null)
        return false;
    } else {
      while (true) {
        i = pos;

        // validate first IP string in range
        if ((ipObj1 = getIPAddress(csb, token.substring(0, i))) == null) {
          // The left part did not parse, so the next dash is tried as the split point.
          pos = token.indexOf('-', pos + 1);
          if (pos < 0) {
            // no dash for a while, validate entire token as an IP string
            // and leave the loop
            if ((ipObj1 = getIPAddress(csb, token)) == null)
              return false;

            break;
          }

          continue;
        }

        // validate second IP string in range
        if ((ipObj2 = getIPAddress(csb, token.substring(i + 1))) == null) {
          // The right part did not parse, so the next dash is tried; the left part is parsed again
          // on the next pass.
          pos = token.indexOf('-', pos + 1);
          if (pos < 0) {
            // no dash for a while, validate entire token as an IP string
            // and leave the loop
            if ((ipObj1 = getIPAddress(csb, token)) == null)
              return false;

            break;
          }

          continue;
        }

        // valid range found
        csb.setIPAddress(whereToSave + 1, ipObj2);
        csb.setIPAddress(whereToSave, ipObj1);
        csb.consumeToken();

        return (true);
      }
    }

    // valid IP address found
    csb.setIPAddress(whereToSave, ipObj1);
    csb.consumeToken();

    return (true);
  }
}
