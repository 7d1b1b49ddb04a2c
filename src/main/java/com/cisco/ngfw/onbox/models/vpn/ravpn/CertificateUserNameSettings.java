/*
 * Holds five settings for taking a username from a certificate, and each has a default so a new
 * instance is usable without further setup. The source mode starts at SPECIFIED_FIELD, the primary
 * field at CN_COMMON_NAME, the secondary field at OU_ORGANISATIONAL_UNIT, and both flags at FALSE.
 * The class extends NestedEntity and has only getters and setters, so any rule about how the
 * fields combine is enforced somewhere else.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import static com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.CertificateField.CN_COMMON_NAME;
import static com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.CertificateField.OU_ORGANISATIONAL_UNIT;
import static com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.UsernameFromCertificate.SPECIFIED_FIELD;
import static java.lang.Boolean.FALSE;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.CertificateField;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.UsernameFromCertificate;

public class CertificateUserNameSettings extends NestedEntity {

    private UsernameFromCertificate usernameFromCertificate = SPECIFIED_FIELD;

    /**
     * The primary and secondary fields are set independently, and nothing here stops both from
     * holding the same CertificateField.
     */
    private CertificateField usernamePrimaryField = CN_COMMON_NAME;

    private CertificateField usernameSecondaryField = OU_ORGANISATIONAL_UNIT;

    /**
     * Both flags are boxed Booleans, so a setter call with null replaces the FALSE default with
     * null, and readers must handle null as well as true and false.
     */
    private Boolean prefillUsernameFromCertificate = FALSE;

    private Boolean disablePrefilledUsernameEdit = FALSE;

    public UsernameFromCertificate getUsernameFromCertificate() {
        return usernameFromCertificate;
    }

    public void setUsernameFromCertificate(
        UsernameFromCertificate usernameFromCertificate) {
        this.usernameFromCertificate = usernameFromCertificate;
    }

    public CertificateField getUsernamePrimaryField() {
        return usernamePrimaryField;
    }

    public void setUsernamePrimaryField(
        CertificateField usernamePrimaryField) {
        this.usernamePrimaryField = usernamePrimaryField;
    }

    public CertificateField getUsernameSecondaryField() {
        return usernameSecondaryField;
    }

    public void setUsernameSecondaryField(
        CertificateField usernameSecondaryField) {
        this.usernameSecondaryField = usernameSecondaryField;
    }

    public Boolean getPrefillUsernameFromCertificate() {
        return prefillUsernameFromCertificate;
    }

    public void setPrefillUsernameFromCertificate(
        Boolean prefillUsernameFromCertificate) {
        this.prefillUsernameFromCertificate = prefillUsernameFromCertificate;
    }

    public Boolean getDisablePrefilledUsernameEdit() {
        return disablePrefilledUsernameEdit;
    }

    public void setDisablePrefilledUsernameEdit(
        Boolean disablePrefilledUsernameEdit) {
        this.disablePrefilledUsernameEdit = disablePrefilledUsernameEdit;
    }
}
