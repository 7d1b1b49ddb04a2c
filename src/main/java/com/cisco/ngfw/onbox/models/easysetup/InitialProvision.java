package com.cisco.ngfw.onbox.models.easysetup;

import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;

import org.springframework.data.annotation.ReadOnlyProperty;

/**
 * Entity that represents the initial provisioning model which handles both the initial password change and the EULA.
 */
public class InitialProvision extends CompositeEntity
{
    /** determines if the end-user has accepted the inline EULA from the FTD initial provisioning */
    private boolean acceptEULA;

    /** license text */
    private String eulaText;

    /** the current password supplied by the initial provisioning process */
    private EncryptedString currentPassword;

    /** the new password to change to supplied by the initial provisioning process */
    private EncryptedString newPassword;

    /** inform the initial provisioning service that it needs change password */
    @ReadOnlyProperty
    private boolean initialPasswordChangeRequired;

    /**
     * A primitive, so an absent value reads as false rather than null.
     */
    public boolean isAcceptEULA()
    {
        return acceptEULA;
    }

    public void setAcceptEULA(boolean acceptEULA)
    {
        this.acceptEULA = acceptEULA;
    }

    public String getEulaText()
    {
        return eulaText;
    }

    public void setEulaText(String eulaText)
    {
        this.eulaText = eulaText;
    }

    /**
     * Held as an EncryptedString rather than a plain String, so the value is not kept as plain
     * text in this model.
     */
    public EncryptedString getCurrentPassword()
    {
        return currentPassword;
    }

    public void setCurrentPassword(EncryptedString currentPassword)
    {
        this.currentPassword = currentPassword;
    }

    public EncryptedString getNewPassword()
    {
        return newPassword;
    }

    public void setNewPassword(EncryptedString newPassword)
    {
        this.newPassword = newPassword;
    }

    /**
     * Marked ReadOnlyProperty, so it reports server state and is not a field a client sets to
     * request a change.
     */
    public boolean isInitialPasswordChangeRequired() {
        return initialPasswordChangeRequired;
    }

    public void setInitialPasswordChangeRequired(boolean initialPasswordChangeRequired) {
        this.initialPasswordChangeRequired = initialPasswordChangeRequired;
    }
}
