package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

/**
 * An Expects token which accepts a hexadecimal number in the specified range.<br>
 * 
 */
public class ExpectHex extends ExpectNumber {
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
  public ExpectHex(int where, int low, int high, String s) {
    // Range checking and storage are done in ExpectNumber; this class differs only by the radix
    // returned below.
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
  public ExpectHex(int where, int low, int high) {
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
  public ExpectHex(int where, String low, int high, String s) {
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
  public ExpectHex(int where, int low, String high, String s) {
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
  public ExpectHex(int where, String low, String high, String s) {
    super(where, low, high, s);
  }

  /**
   * The radix of the value accepted (10=decimal,2=binary,etc.,).<br>
   * 
   * @return Radix value for this expect.<br>
   */
  protected int getRadix() {
    // With radix 16, "ff" or "FF" parse as 255 and must then fall within low..high.
    return (16);
  }

}
