package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.utils.ipaddress.MACAddressType;

/**
 * This class accepts a MAC address and saves it as an object in the CSB.<br>
 * <br>
 * 
 */
public class ExpectMACAddress implements ExpectToken {
  /**
   * The help string.<br>
   */
  String helpString;

  /**
   * The index in the CSB where the MAC address object is to be stored.<br>
   */
  int whereToSave;

  /**
   * Constructor used to save a MAC address.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectMACAddress(int where, String s) {
    whereToSave = where;
    helpString = s;
  }

  /**
   * The accept method is called from the dispatch method in order to accept/expect the MAC
   * address.<br>
   * 
   * @param csb
   *          The command under construction.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {
    MACAddressType mac;
    String token = csb.getToken();

    // If the token is null, we reject it, the buck stops here.<br>
    if (token == null) {
      return (false);
    }

    try {
      // Format checking is done by MACAddressType; only its NumberFormatException counts as a
      // rejection.
      mac = new MACAddressType(token);
    } catch (NumberFormatException e) {
      return (false); // Not a valid MAC.
    }

    act(csb, mac);

    return (true);
  }

  /**
   * Saves the MAC address object in the CSB.<br>
   * 
   * @param csb
   *          The command under construction.<br>
   * @param mac
   *          The MAC address.<br>
   */
  void act(ParserBlock csb, MACAddressType mac) {
    // The MAC is stored as a generic object, not through the IP address slots.
    csb.setObject(whereToSave, mac);
    csb.consumeToken();
  }
}
