package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.data.ICMP6Service;

public class ExpectICMP6Type implements ExpectToken {
  private final int where;

  /**
   * Constructor.<br>
   * 
   * @param where
   *          The index of the variable where the ICMP type is to be stored.<br>
   */
  public ExpectICMP6Type(int where) {
    this.where = where;
  }

  /**
   * This accept method processes a single token, which is parsed as an ICMPv6 type by
   * ICMP6Service.
   * 
   * @param csb
   *          - The parserblock being processed.
   * @return If the token is correctly parsed returns true else false.
   */
  public boolean accept(ParserBlock csb) {

    // A null token goes straight into the ICMP6Service constructor; only IllegalArgumentException
    // is caught here, so rejection relies on it.
    try {
      ICMP6Service service = new ICMP6Service(csb.getToken());
      // The slot is written only after a successful parse, so a rejected token leaves the old
      // value in place.
      csb.setIntValue(where, service.getICMP6Type());
      csb.consumeToken();

      return (true);
    } catch (IllegalArgumentException e) {
      // No action needed, this is the not found case
    }

    return (false);
  }
}
