/*
 * Holds the inputs and results of one authentication attempt in a single mutable object. The
 * constructor takes the username and encrypted password and starts an empty error list. The user,
 * role, identity source, source IP and status stay null until a setter fills them. The attribute
 * map starts empty, and error messages build up in the list until they are read back, one by one
 * or as a single text.
 */
package com.cisco.ngfw.onbox.models.auth;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class AuthenticationContext {

  private User user;
  private String username;
  private EncryptedString password;
  private AuthenticationStatus authenticationStatus;
  private String userRole;
  private IdentitySourceBase identitySource;
  private String sourceIp;
  private ArrayList<MessageData> errorMessages;
  /**
   * Created at construction so entries can be added at once; setAvpAttributes swaps the whole map,
   * and a null map there makes later entry calls throw NullPointerException.
   */
  private Map<String, ArrayList<String>> avpAttributes = new HashMap<>();

  public Map<String, ArrayList<String>> getAvpAttributes() {
    // Returns the live map, so changes a caller makes show up in this context.
    return avpAttributes;
  }

  public void setEntryInAvpAttributes(String key, ArrayList<String> avpValues) {
    // An existing key has its list replaced, not merged.
    this.avpAttributes.put(key, avpValues);
  }

  public void setAvpAttributes(Map<String, ArrayList<String>> avpAttributes) {
    this.avpAttributes = avpAttributes;
  }

  /**
   * Construct a minimal authentication context
   *
   * @param username provided username for authentication
   * @param password provided password for authentication
   */
  public AuthenticationContext(String username, EncryptedString password) {
    this.username = username;
    this.password = password;
    // The list starts empty with room for one message, so addErrorMessage works without any setup.
    this.errorMessages = new ArrayList<>(1);
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public EncryptedString getPassword() {
    return password;
  }

  public void setPassword(EncryptedString password) {
    this.password = password;
  }

  public AuthenticationStatus getAuthenticationStatus() {
    return authenticationStatus;
  }

  public void setAuthenticationStatus(AuthenticationStatus authenticationStatus) {
    this.authenticationStatus = authenticationStatus;
  }

  public ArrayList<MessageData> getErrorMessages() {
    return errorMessages;
  }

  public String getErrorMessagesAsString() {
    // Joins each message's text with newlines, so messages "a" and "b" give "a\nb" and an empty
    // list gives an empty string.
    return errorMessages.stream().map(e -> e.getMessage()).collect(Collectors.joining("\n"));
  }

  public void setErrorMessages(ArrayList<MessageData> errorMessages) {
    // Replaces the list rather than appending; a null list makes addErrorMessage and
    // getErrorMessagesAsString throw NullPointerException.
    this.errorMessages = errorMessages;
  }

  public void addErrorMessage(MessageData errorMessage) {
    this.errorMessages.add(errorMessage);
  }

  public IdentitySourceBase getIdentitySource() {
    return identitySource;
  }

  public void setIdentitySource(IdentitySourceBase identitySource) {
    this.identitySource = identitySource;
  }

  public String getSourceIp() {
    return sourceIp;
  }

  public void setSourceIp(String sourceIp) {
    this.sourceIp = sourceIp;
  }

  public String getUserRole() {
    return userRole;
  }

  public void setUserRole(String userRole) {
    this.userRole = userRole;
  }
}
