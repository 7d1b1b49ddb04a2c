package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

import java.util.StringTokenizer;

/**
 * This expects token is used to accept a time in the format HH:MM:SS where HH is from 0 to 23, MM
 * is from 0 to 59 and SS is from 0 to 59.<br>
 * <br>
 * 
 */
public class ExpectHHMMSS implements ExpectToken {
  /**
   * Index at which hours, minutes and seconds are to be saved.<br>
   */
  int whereToSave;

  /**
   * The help string.<br>
   */
  String helpString;

  /**
   * Whether seconds are to be parsed or not.<br>
   */
  boolean parseSeconds = true;

  /**
   * Constructor.<br>
   * 
   * @param where
   *          int index at which time is to be stored.<br>
   * @param help
   *          String help string.<br>
   */
  public ExpectHHMMSS(int where, String help) {
    whereToSave = where;
    helpString = help;
  }

  /**
   * Constructor.<br>
   * 
   * @param where
   *          int index at which time is to be stored.<br>
   * @param help
   *          String help string.<br>
   * @param argParseSeconds
   *          boolean whether seconds are to be parsed or not.<br>
   */
  public ExpectHHMMSS(int where, String help, boolean argParseSeconds) {
    whereToSave = where;
    helpString = help;
    parseSeconds = argParseSeconds;
  }

  /**
   * The accept method is called from the dispatch method in order to accept/expect the correct
   * token.<br>
   * 
   * @param csb
   *          The command.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {
    int hh = 0, mm = 0, ss = 0;
    String token = csb.getToken();

    // If the token is null, we reject it, the buck stops here. At the end of a
    // command, dispatch fails.<br>
    if (token == null) {
      return (false);
    }

    // StringTokenizer skips empty fields, so "12::30:15" reads as three fields and "::" yields
    // none at all.
    StringTokenizer st = new StringTokenizer(token, ":");

    if (!st.hasMoreTokens()) {
      return (false);
    }

    try {
      // parseInt accepts a leading sign, so "-0" passes as zero while "-1" fails the range check
      // below.
      hh = Integer.parseInt(st.nextToken(), 10);

      if ((hh < 0) || (hh > 23)) {
        return (false);
      }

      if (!st.hasMoreTokens()) {
        return (false);
      }

      mm = Integer.parseInt(st.nextToken(), 10);

      if ((mm < 0) || (mm > 59)) {
        return (false);
      }

      // With seconds off, a third field such as "10:20:30" is left over and rejected by the
      // trailing check below.
      if (parseSeconds) {
        if (!st.hasMoreTokens()) {
          return (false);
        }

        ss = Integer.parseInt(st.nextToken(), 10);

        if ((ss < 0) || (ss > 59)) {
          return (false);
        }
      }

    } catch (NumberFormatException e) {
      return (false);
    }

    /**
     * We should not have any more tokens.<br>
     */
    if (st.hasMoreTokens()) {
      return (false);
    }

    act(csb, hh, mm, ss);
    return (true);
  }

  /**
   * Saves the hours, minutes and seconds in their respective locations.<br>
   * 
   * @param csb
   *          Reference to the argument CSB.<br>
   * @param hh
   *          int value to be saved.<br>
   * @param mm
   *          int value to be saved.<br>
   * @param ss
   *          int value to be saved.<br>
   */
  void act(ParserBlock csb, int hh, int mm, int ss) {
    // Hours, minutes and seconds occupy three consecutive slots starting at whereToSave; the third
    // is written only when seconds are parsed.
    csb.setIntValue(whereToSave, hh);
    csb.setIntValue(whereToSave + 1, mm);

    if (parseSeconds) {
      csb.setIntValue(whereToSave + 2, ss);
    }

    // The token is consumed only after every value is stored, so a rejected token leaves the queue
    // unchanged.
    csb.consumeToken();
  }
}
