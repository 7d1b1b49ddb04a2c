/*
 * Accepts a token of the form hh:mm:ss, with hours 0 to 1193, minutes and seconds 0 to 59, and
 * exactly three colon-separated fields. On a match it stores the three numbers in consecutive int
 * slots of the block and consumes the token; otherwise it leaves the block untouched.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

import java.util.StringTokenizer;

public class ExpectXXMMSS implements ExpectToken {

  // 1193 hours expressed in seconds; 1193 is also the largest hour value accepted below
  public static final int MAX_TIMEOUT_VALUE = 4294800; //in seconds
  
  String helpString;
  
  int whereToSave;
  
  public ExpectXXMMSS(int where, String help) {
    whereToSave = where;
    helpString = help;
  }

  @Override
  public boolean accept(ParserBlock csb) {
    String token = csb.getToken();
    if (token == null) return false;
    // StringTokenizer drops empty fields, so "1::2" yields only two fields and is rejected.
    StringTokenizer st = new StringTokenizer(token, ":");
    if (!st.hasMoreTokens()) return false; 
    int hh, mm, ss;
    try {
      hh = Integer.parseInt(st.nextToken(), 10);
      if (hh < 0 || hh > 1193) return false;
      if (!st.hasMoreTokens()) return false;
      mm = Integer.parseInt(st.nextToken(), 10);
      if (mm < 0 || mm > 59) return false;
      if (!st.hasMoreTokens()) return false;
      ss = Integer.parseInt(st.nextToken(), 10);
      if (ss < 0 || ss > 59) return false;
      if (st.hasMoreTokens()) return false;
    } catch (NumberFormatException nfe) {
      return false;
    }
    act(csb, hh, mm, ss);
    return true;
  }

  /**
   * With whereToSave 4, "01:30:05" sets slot 4 to 1, slot 5 to 30 and slot 6 to 5.
   */
  void act(ParserBlock csb, int hh, int mm, int ss) {
    csb.setIntValue(whereToSave, hh);
    csb.setIntValue(whereToSave + 1, mm);
    csb.setIntValue(whereToSave + 2, ss);
    csb.consumeToken();
  }


}
