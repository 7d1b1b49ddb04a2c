/*
 * Describes a cloud server by name, host name, cloud type and optional AMQP and endpoint fields,
 * with validation on each string. Jackson ignores the listed properties, including amqpServer,
 * amqpPort and endpoint, so those fields are never exchanged through JSON. The four-argument
 * constructor marks public-cloud servers as system-defined, and userEditable reads that flag.
 * equals and hashCode use the same seven fields.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.filepolicy.enums.CloudType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

@JsonIgnoreProperties(value = { "cloudServer", "amqpServer", "amqpPort", "endpoint" })
public class AMPServer extends ConfigEntity implements NotDeployable {

    public AMPServer() {
    }

    // cloudType must not be null, because equals is called on it. Any type other than PUBLIC_CLOUD
    // keeps the FALSE default, so such servers stay user-editable.
    public AMPServer(String name, String uuid, String hostName, CloudType cloudType) {
        this.name = name;
        this.setUuid(uuid);
        this.hostName = hostName;
        this.cloudType = cloudType;
        if (cloudType.equals(CloudType.PUBLIC_CLOUD)) {
            this.setSystemDefined(Boolean.TRUE);
        }
    }

    // Both patterns must match: the value may contain no semicolon and must have the same shape as
    // object names, so "a;b" fails the first pattern.
    @NotNull
    @Pattern.List({ @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar"),
            @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|") })
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String hostName;

    @NotNull
    private CloudType cloudType;

    // Bean Validation treats null as valid for @Pattern, so a missing value passes. Java's dot
    // does not match line breaks, so a value containing a newline is rejected as well as one
    // containing a semicolon.
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String amqpPort;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String amqpServer;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String endpoint;

    // Defaults to FALSE, so servers built with the no-argument constructor are user-editable.
    private Boolean isSystemDefined = Boolean.FALSE;

    public String getAmqpPort() {
        return amqpPort;
    }

    public void setAmqpPort(String amqpPort) {
        this.amqpPort = amqpPort;
    }

    public String getAmqpServer() {
        return amqpServer;
    }

    public void setAmqpServer(String amqpServer) {
        this.amqpServer = amqpServer;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public CloudType getCloudType() {
        return cloudType;
    }

    public void setCloudType(CloudType cloudType) {
        this.cloudType = cloudType;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public Boolean getSystemDefined() {
        return isSystemDefined;
    }

    public void setSystemDefined(Boolean systemDefined) {
        isSystemDefined = systemDefined;
    }

    // Unboxes the flag, so it relies on the system-defined value being non-null.
    public boolean userEditable() {
        return !isSystemDefined;
    }

    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Compares cloud types through toString, and leaves isSystemDefined out. Two servers that
    // differ only in that flag are therefore equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AMPServer ampServer = (AMPServer) o;
        return Objects.equals(getName(), ampServer.getName()) && Objects.equals(getUuid(), ampServer.getUuid()) &&
                Objects.equals(getHostName(), ampServer.getHostName()) &&
                getCloudType().toString().equals(ampServer.getCloudType().toString()) && Objects.equals(getAmqpPort(), ampServer.getAmqpPort()) &&
                Objects.equals(getAmqpServer(), ampServer.getAmqpServer()) && Objects.equals(getEndpoint(), ampServer.getEndpoint());
    }

    // Hashes the same seven fields that equals compares, so equal servers produce equal hashes.
    @Override
    public int hashCode() {
        return Objects.hash(getName(), getUuid(), getHostName(), getCloudType(), getAmqpPort(), getAmqpServer(), getEndpoint());
    }

    // Returns true as soon as any one of name, host name, UUID, amqpServer or endpoint is equal on
    // both objects. Null amqpServer and endpoint values are replaced by the string "null" first,
    // so two servers with no endpoint count as a match even when every other field differs. The
    // name, host name and UUID of this object, and the argument itself, must be non-null.
    public boolean isUpdated(AMPServer ampServer) {
        final String nullStr = "null";
        String thisAmqpServer = amqpServer == null ? nullStr : amqpServer;
        String thisEndpoint = endpoint == null ? nullStr : endpoint;
        String newObjAmqpServer = ampServer.amqpServer == null ? nullStr : ampServer.amqpServer;
        String newObjEndpoint = ampServer.endpoint == null ? nullStr : ampServer.endpoint;
        return name.equals(ampServer.name) || hostName.equals(ampServer.hostName) || getUuid().equals(ampServer.getUuid()) ||
                thisAmqpServer.equals(newObjAmqpServer) || thisEndpoint.equals(newObjEndpoint);
    }
}
