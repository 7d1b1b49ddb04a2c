/*
 * Carries an identity source, a username and an encrypted password under Bean Validation
 * constraints, plus a status code and status message that have no constraints. The setters store
 * values as given, so the constraints take effect only when a validator runs over the object. At
 * that point @Valid also checks the password's own constraints.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class TestIdentitySource extends OperationalEntity {
    @NotNull
    private IdentitySourceBase identitySource;

    /**
     * Both patterns must match the whole string. The first needs one or more non-whitespace
     * characters, so "a b" fails. The second rejects any semicolon or line break, so "a;b" fails.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = 128, message = "VAL.aaaInvalidUsernameLength")
    @Pattern.List({
            @Pattern(regexp = "[^\\s]+$", message = "VAL.aaaInvalidUsername"),
            @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    })
    private String username;

    @NotNull
    @Valid
    private EncryptedString password;

    private int statusCode;
    private String statusMessage;


    public EncryptedString getPassword() {
        return password;
    }

    public void setPassword(EncryptedString password) {
        this.password = password;
    }

    public IdentitySourceBase getIdentitySource() {
        return identitySource;
    }

    public void setIdentitySource(IdentitySourceBase identitySource) {
        this.identitySource = identitySource;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
