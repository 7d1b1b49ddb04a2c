package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken;

/**
 * Class to hold a payload and its encoding.
 *
 */
public class Data {
  /**
   * Tells how payload is encoded; this class does not check or apply it.
   */
  private String encoding;
  private String payload;

  /**
   * Method to get the payload encoding
   */
  public String getEncoding() {

    return encoding;
  }

  /**
   * Method to set the payload encoding
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * Method to get the payload
   */
  public String getPayload() {
    // Returns the payload as stored, with no decoding by this class.
    return payload;
  }

  /**
   * Method to set the payload
   */
  public void setPayload(String payload) {
    this.payload = payload;
  }
}
