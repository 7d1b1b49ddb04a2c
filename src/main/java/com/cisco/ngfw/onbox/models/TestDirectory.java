/*
 * Carries a directory connection test. The request fields are realm, host, credentials, port,
 * encryption, certificate, base DN and interface. The result fields are two status code and
 * message pairs. Bean validation guards the input fields, and none of the status fields carries a
 * constraint.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.annotations.Host;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.SHORT)
public class TestDirectory extends OperationalEntity {

    /**
     * realmUUID has no constraint, so a test may be run without naming a realm.
     */
    private String realmUUID;

    @NotNull
    @Host
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String hostname;

    /**
     * The pattern rejects any value that contains a semicolon. Because "." does not match a line
     * break, a value with a newline also fails. For example "cn=a;b" fails and "cn=a" passes.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern (regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String directoryUsername;

    @NotNull
    private String directoryPassword;

    @NotNull
    private int port = 389;

    /**
     * protocol, sslCertUUID and sslCertString are all optional, and nothing here makes them depend
     * on one another.
     */
    private EncryptionProtocol protocol;

    private String sslCertUUID;

    private String sslCertString;

    /**
     * Same semicolon and newline rule as directoryUsername.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern (regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String baseDN;

    /**
     * Mapped to the JSON name "interface", a reserved word in Java that cannot be used as a field
     * name.
     */
    @JsonProperty("interface")
    @NotMemberInterface(dependingObjectName = "Test Directory")
    private InterfaceBase interfaceObj;

    /**
     * statusCode and statusMessage form one result pair. linaStatusMessage and linaStatusCode form
     * a second pair, whose code is an Integer rather than a String.
     */
    private String statusCode;

    private String statusMessage;

    private String linaStatusMessage;

    private Integer linaStatusCode;

    public Integer getLinaStatusCode() {
        return linaStatusCode;
    }

    public void setLinaStatusCode(Integer linaStatusCode) {
        this.linaStatusCode = linaStatusCode;
    }

    public String getLinaStatusMessage() {
        return linaStatusMessage;
    }

    public void setLinaStatusMessage(String linaStatusMessage) {
        this.linaStatusMessage = linaStatusMessage;
    }

    public String getBaseDN() {
        return baseDN;
    }

    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    public String getRealmUUID() {
        return realmUUID;
    }

    public void setRealmUUID(String realmUUID) {
        this.realmUUID = realmUUID;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDirectoryUsername() {
        return directoryUsername;
    }

    public void setDirectoryUsername(String directoryUsername) {
        this.directoryUsername = directoryUsername;
    }

    public String getDirectoryPassword() {
        return directoryPassword;
    }

    public void setDirectoryPassword(String directoryPassword) {
        this.directoryPassword = directoryPassword;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public EncryptionProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(EncryptionProtocol protocol) {
        this.protocol = protocol;
    }

    public String getSslCertUUID() {
        return sslCertUUID;
    }

    public void setSslCertUUID(String sslCertUUID) {
        this.sslCertUUID = sslCertUUID;
    }

    public String getSslCertString() {
        return sslCertString;
    }

    public void setSslCertString(String sslCertString) {
        this.sslCertString = sslCertString;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public InterfaceBase getInterfaceObj() {
        return interfaceObj;
    }

    public void setInterfaceObj(InterfaceBase interfaceObj) {
        this.interfaceObj = interfaceObj;
    }
}
