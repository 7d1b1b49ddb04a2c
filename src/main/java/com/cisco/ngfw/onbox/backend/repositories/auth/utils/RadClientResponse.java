package com.cisco.ngfw.onbox.backend.repositories.auth.utils;

import com.cisco.ngfw.onbox.models.AuthenticationStatus;

import java.util.ArrayList;
import java.util.Map;

/**
 * RadClientResponse is used to hold the parsed output of `radclient` command
 * status is used to state if radClient call was SUCCESSFUL or FAILED
 * attributes is used to display the Attribute Value pairs contained in the
 * output in a serialized Map format
 */
public class RadClientResponse {
    /**
     * Null when built by the no-argument or status-only constructor; only the successful parse
     * path sets it, always under the single key "Cisco-AVPair".
     */
    Map<String, ArrayList<String>> attributes;
    AuthenticationStatus           status;

    public RadClientResponse(AuthenticationStatus status
    ) {
        this.status = status;
        this.attributes = null;
    }

    /**
     * The map is stored as given, so later changes by the caller show through this object.
     */
    public RadClientResponse(AuthenticationStatus status,
            Map<String, ArrayList<String>> attributes) {
        this.status = status;
        this.attributes = attributes;
    }

    /**
     * Both fields start null; a null status here means it was never set.
     */
    public RadClientResponse() {
        this.attributes = null;
        this.status = null;
    }

    public Map<String, ArrayList<String>> getAttributes() {
        return attributes;
    }

    public void setAttributes(
            Map<String, ArrayList<String>> attributes
    ) {
        this.attributes = attributes;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public void setStatus(AuthenticationStatus status) {
        this.status = status;
    }

}
