package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

/**
 * This expects token is used to extract the interface names enclosed in parentheses. The token
 * looks like this:
 * <ul>
 * <li><i>(first)</i>
 * <li><i>(first,second)</i> -- only accepted with IFNAME_INCLUDE_GLOBAL flag set
 * </ul>
 * <br>
 */
public final class ExpectInterfaceParen implements ExpectToken {
  /**
   * Option flag; the two-name form is only accepted when it is set.<br>
   */
  public static final int IFNAME_INCLUDE_GLOBAL = 1;

  /**
   * The index in the CSB where the string is to be saved.
   * 
   */
  private final int whereFirst;

  /**
   * The index in the CSB where the string is to be saved.<br>
   */
  private final int whereSecond;

  /**
   * Additional flags.<br>
   */
  private final int flags;

  /**
   * Constructor used to save a single interface name.
   * 
   * @param where
   *          int index in the CSB where the string is to be stored.<br>
   */
  public ExpectInterfaceParen(int where) {
    // whereSecond of -1 selects the single-name form and rejects any comma.
    this(where, -1, 0);
  }

  /**
   * Constructor used to save the first and second interface names.<br>
   * 
   * @param whereFirst
   *          int index in the CSB where the first interface name is to be stored.<br>
   * @param whereSecond
   *          int index in the CSB where the second interface name is to be stored.<br>
   * @param flags
   *          int option flags.<br>
   */
  public ExpectInterfaceParen(int whereFirst, int whereSecond, int flags) {
    this.flags = flags;
    this.whereFirst = whereFirst;
    this.whereSecond = whereSecond;
  }

  /**
   * Check for the correct syntax of the interface pattern, it must be enclosed in parentheses and
   * hold at least one character.<br>
   * 
   * @param csb
   *          The command.<br>
   * @return True if all is well.<br>
   */
  public boolean accept(ParserBlock csb) {
    // The coarse token is read, and consumed below, so the whole parenthesised group is handled as
    // one unit.
    String token = csb.getCoarseToken();
    if (token == null) {
      return (false);
    }
    int length = token.length();

    // Three characters is the minimum, two parentheses around one name, so "()" is rejected.
    if (length < 3) {
      return (false);
    }

    if ((token.charAt(0) != '(') || (token.charAt(length - 1) != ')')) {
      return (false);
    }

    token = token.substring(1, length - 1);
    // The loop below only finds the first comma; without IFNAME_INCLUDE_GLOBAL it keeps searching
    // and returns false once no comma remains.
    if (whereSecond >= 0) {
      int delim = -1;
      while (true) {
        delim = token.indexOf(',', delim + 1);
        if (delim < 0) {
          return (false);
        }

        if ((flags & ExpectInterfaceParen.IFNAME_INCLUDE_GLOBAL) != 0) {
          break;
        }
      }
      csb.setStringValue(whereFirst, token.substring(0, delim));
      // Everything after the first comma goes to the second slot, so "(a,b,c)" stores "a" and
      // "b,c". Either part may be empty.
      csb.setStringValue(whereSecond, token.substring(delim + 1));
    } else {
      if (token.indexOf(',') >= 0) {
        return (false);
      }
      csb.setStringValue(whereFirst, token);
    }
    csb.consumeCoarseToken();
    return (true);
  }
}
