package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

/**
 * An Expects token which accepts a decimal number in the specified range.<br>
 * 
 */
public class ExpectInteger extends ExpectNumber implements ExpectToken {
  /**
   * Constructor which calls the super class constructor with integer low and high values.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param low
   *          int the lowest value accepted.<br>
   * @param high
   *          int the highest value accepted.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectInteger(int where, int low, int high, String s) {
    // Parsing, range check and storage come from ExpectNumber; this class only fixes the radix at
    // 10.
    super(where, low, high, s);
  }

  /**
   * Constructor which calls the super class constructor with integer low and high values andwhere
   * the help string is not present.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param low
   *          int the lowest value accepted.<br>
   * @param high
   *          int the highest value accepted.<br>
   */
  public ExpectInteger(int where, int low, int high) {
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
   *          int the highest value accepted.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectInteger(int where, String low, int high, String s) {
    super(where, low, high, s);
  }

  /**
   * Constructor which calls the super class constructor with String low and high values.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param low
   *          int the lowest value accepted.<br>
   * @param high
   *          String the highest value accepted.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectInteger(int where, int low, String high, String s) {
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
  public ExpectInteger(int where, String low, String high, String s) {
    super(where, low, high, s);
  }

  /**
   * The radix of the value accepted (10=decimal,2=binary,etc.,).<br>
   * 
   * @return Radix value for this expect.<br>
   */
  protected int getRadix() {
    // Radix 10 means "0x1F" or "1f" are rejected and only decimal digits with an optional sign
    // pass.
    return (10);
  }

}
