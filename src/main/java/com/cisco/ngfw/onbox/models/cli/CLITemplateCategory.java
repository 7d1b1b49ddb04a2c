package com.cisco.ngfw.onbox.models.cli;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * <h1>CLI Template Category DTO.</h1>
 * Stores the following fields: templateCategories
 */
@ApiViewerIgnore
public class CLITemplateCategory extends OperationalEntity {

    private List<String> templateCategories;

    public List<String> getTemplateCategories() {
        // May return null if the setter was given null; the list is handed out as stored.
        return templateCategories;
    }

    public void setTemplateCategories(List<String> templateCategories) {
        this.templateCategories = templateCategories;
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
}
