package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

/**
 * An Expects token which accepts a decimal long in the specified range.<br>
 * 
 */
public class ExpectLong extends ExpectNumber {
  /**
   * Constructor which calls the super class constructor with long low and high values.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param low
   *          long the lowest value accepted.<br>
   * @param high
   *          long the highest value accepted.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectLong(int where, long low, long high, String s) {
    super(where, low, high, s);
  }

  /**
   * Constructor which calls the super class constructor with long low and high values andwhere
   * the help string is not present.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param low
   *          long the lowest value accepted.<br>
   * @param high
   *          long the highest value accepted.<br>
   */
  public ExpectLong(int where, long low, long high) {
    super(where, low, high);
  }

  /**
   * Constructor which calls the super class constructor with String low and high values.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param low
   *          String the lowest value accepted.<br>
   * @param high
   *          long the highest value accepted.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectLong(int where, String low, long high, String s) {
    super(where, low, high, s);
  }

  /**
   * Constructor which calls the super class constructor with String low and high values.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param low
   *          long the lowest value accepted.<br>
   * @param high
   *          String the highest value accepted.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectLong(int where, long low, String high, String s) {
    super(where, low, high, s);
  }

  /**
   * Constructor which calls the super class constructor with String low and high values.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param low
   *          String the lowest value accepted.<br>
   * @param high
   *          String the highest value accepted.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectLong(int where, String low, String high, String s) {
    super(where, low, high, s);
  }

  /**
   * Save the output value as a long element.<br>
   * 
   * @param csb
   *          The command.<br>
   * @param number
   *          long the number to be saved.<br>
   */
  protected void act(ParserBlock csb, long number) {
    // A negative whereToSave accepts and consumes the token without storing it.
    if (whereToSave >= 0) {
      csb.setLongValue(whereToSave, number);
    }

    csb.consumeToken();
  }

  /**
   * The radix of the value accepted (10=decimal,2=binary,etc.,).<br>
   * 
   * @return Radix value for this expect.<br>
   */
  protected int getRadix() {
    return (10);
  }
}
