package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken;

/**
 * Class to hold the response of Get registration token cloud API call.
 */
public class GenerateTokenResponse {

  /**
   * Both fields are plain holders; nothing here checks the token or the expiry value.
   */
  String token;
  Long expiry_time;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  /**
   * The accessor names keep the underscore of the field, so they match expiry_time as written.
   */
  public Long getExpiry_time() {
    return expiry_time;
  }

  public void setExpiry_time(Long expiry_time) {
    this.expiry_time = expiry_time;
  }
}
