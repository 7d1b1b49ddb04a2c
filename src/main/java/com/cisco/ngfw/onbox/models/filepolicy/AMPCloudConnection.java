/*
 * Configuration entity for the cloud connection. It holds a required network server and a network
 * enable flag. The endpoint flag and endpoint server are marked JsonIgnore, so Jackson neither
 * writes them to nor reads them from JSON. Only Java code can set them.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class AMPCloudConnection extends ConfigEntity implements SyncToPerl, NotDeployable {

    private boolean enableAmpForNetwork;
    @JsonIgnore
    private boolean enableAmpForEndpoint;

    public boolean isEnableAmpForNetwork() {
        return enableAmpForNetwork;
    }

    public void setEnableAmpForNetwork(boolean enableAmpForNetwork) {
        this.enableAmpForNetwork = enableAmpForNetwork;
    }

    public boolean isEnableAmpForEndpoint() {
        return enableAmpForEndpoint;
    }

    public void setEnableAmpForEndpoint(boolean enableAmpForEndpoint) {
        this.enableAmpForEndpoint = enableAmpForEndpoint;
    }

    @NotNull
    private AMPServer ampNetworkServer;

    @JsonIgnore
    private AMPServer ampEndpointServer;

    public AMPServer getAmpNetworkServer() {
        return ampNetworkServer;
    }

    public void setAmpNetworkServer(AMPServer ampNetworkServer) {
        this.ampNetworkServer = ampNetworkServer;
    }

    public AMPServer getAmpEndpointServer() {
        return ampEndpointServer;
    }

    public void setAmpEndpointServer(AMPServer ampEndpointServer) {
        this.ampEndpointServer = ampEndpointServer;
    }

    /**
     * The name field is inherited, and these constraints apply through the getter. The name must
     * be non-null and at most 128 characters long. It is either a single letter, digit or
     * underscore, or it starts with one of those and then allows spaces, dots, plus signs and
     * hyphens, but it cannot end with a space. "my cloud" passes, while "cloud " and ".x" fail.
     */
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
}
