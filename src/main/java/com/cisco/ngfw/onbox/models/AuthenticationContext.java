/*
 * Carries one authentication attempt from the supplied username and encrypted password through to
 * its outcome: the identity source tried, the matched user and role, the source IP, AVP attributes
 * and error messages. Authentication code fills these in through setters. Setting a SUCCESSFUL
 * status clears earlier error messages, so a success never carries stale failures. Errors can be
 * added one at a time and read back as one joined string.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@link AuthenticationContext} is a wrapper class holding the credentials of an authentication attempt,
 * the identity source used, the authenticated user and the outcome.
 */
@ApiViewerIgnore
public class AuthenticationContext {
    /**
     * Stays null until a matching user is set.
     */
    private User user;
    /**
     * This is the username that is extracted from the credential user supplied.
     */
    private String username;
    private EncryptedString password;
    private AuthenticationStatus authenticationStatus;
    private String userRole;
    private IdentitySourceBase identitySource;
    private String sourceIp;
    /**
     * Created empty by the constructor. It is replaced by a new empty list when the status becomes
     * SUCCESSFUL.
     */
    private List<MessageData> errorMessages;
    /**
     * variable to store AVP attributes
     */
    private Map<String, ArrayList<String>> avpAttributes = new HashMap<String, ArrayList<String>>();

    /**
     * Only the credentials and an empty error list are set here. Status, user, role, identity
     * source and IP stay null until their setters run.
     */
    public AuthenticationContext(String username, EncryptedString password) {
        this.username = username;
        this.password = password;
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

    /**
     * FAILED leaves existing messages in place. SUCCESSFUL swaps in a fresh empty list, so a list
     * obtained earlier from getErrorMessages is no longer the one held.
     */
    public void setAuthenticationStatus(AuthenticationStatus authenticationStatus) {
        this.authenticationStatus = authenticationStatus;
        if (authenticationStatus == AuthenticationStatus.SUCCESSFUL) {
            this.setErrorMessages(new ArrayList<>());
        }
    }


    public List<MessageData> getErrorMessages() {
        return errorMessages;
    }

    /**
     * Joins the messages with newlines, e.g. messages "a" and "b" give "a\nb". An empty list gives
     * an empty string.
     */
    public String getErrorMessagesAsString() {
        return this.errorMessages.stream().map(e -> e.getMessage()).collect(Collectors.joining("\n"));
    }

    /**
     * From here on, addErrorMessage appends to the caller's list.
     */
    public void setErrorMessages(ArrayList<MessageData> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public void addErrorMessage(MessageData errorMessage) {
        this.errorMessages.add(errorMessage);
    }

    public Map<String, ArrayList<String>> getAvpAttributes() {
        return avpAttributes;
    }

    /**
     * A key already present has its list replaced, not merged.
     */
    public void setEntryInAvpAttributes(String key, ArrayList<String> avpValues) {
        this.avpAttributes.put(key, avpValues);
    }

    /**
     * Replaces the whole map, so later setEntryInAvpAttributes calls write into the caller's map.
     */
    public void setAvpAttributes(Map<String, ArrayList<String>> avpAttributes) {
        this.avpAttributes = avpAttributes;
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
