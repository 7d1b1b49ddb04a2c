package com.cisco.ngfw.onbox.models.cli;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

/**
 * <h1>CLI Template DTO.</h1>
 * Stores the following fields:
 * cliTemplate - the template, unwrapped into this object
 * uuid - uuid of the object
 */
@ApiViewerIgnore
public class CLITemplate extends OperationalEntity {

    /**
     * The uuid is read and written under the JSON name "id" rather than "uuid".
     */
    @JsonProperty("id")
    private String uuid;

    /**
     * The template's fields are flattened into this object's JSON. Its own "id" and "type" are
     * ignored so they do not clash with this entity's "id" and type.
     */
    @JsonUnwrapped
    @JsonIgnoreProperties({"id", "type"})
    private SmartCLI cliTemplate;

    public SmartCLI getCliTemplate() {
        return cliTemplate;
    }

    public void setCliTemplate(SmartCLI cliTemplate) {
        this.cliTemplate = cliTemplate;
    }

    /**
     * Overridden so that the version field is left out of JSON serialization.
     */
    @Override
    @JsonIgnore
    public String getVersion() {
        // The value is still kept on the superclass; only JSON output leaves it out.
        return super.getVersion();
    }

    @Override
    public String getUuid() {
        // Uses this class's own field rather than the superclass's, so the uuid mapped to "id" is
        // the one returned.
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
