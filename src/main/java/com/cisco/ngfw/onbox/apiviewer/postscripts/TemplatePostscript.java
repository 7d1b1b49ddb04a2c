package com.cisco.ngfw.onbox.apiviewer.postscripts;

import com.cisco.ngfw.onbox.apiviewer.components.ApiEntry;
import com.cisco.ngfw.onbox.apiviewer.components.ApiViewerInfo;
import com.cisco.ngfw.onbox.apiviewer.exceptions.TemplateBuildFailureException;
import com.fasterxml.jackson.databind.JsonNode;

public abstract class TemplatePostscript extends Postscript {

    protected JsonNode template;
    public static final String TEMPLATE_FILE_NAME = null;
    protected ApiViewerInfo apiviewerInfo;
    private final JsonNode originalTemplate;

    public TemplatePostscript(JsonNode template, ApiViewerInfo apiviewerInfo) {
        this.apiviewerInfo = apiviewerInfo;
        // Kept unmodified; the template field stays null until generateTemplate runs.
        this.originalTemplate = template;
    }

    /**
     * This method is responsible for generating the template based on an API data
     *
     * @param apiEntry - An API entry holding data about the API
     */
    public abstract JsonNode buildTemplate(ApiEntry apiEntry) throws TemplateBuildFailureException;

    /**
     * Returns the built template, or null when building fails, so callers must handle null.
     */
    public JsonNode generateTemplate(ApiEntry apiEntry) {
        // we start with a fresh new template for each entry
        this.template = originalTemplate.deepCopy();
        try {
            // The return value is ignored; subclasses must edit the template field in place.
            this.buildTemplate(apiEntry);
            return this.template;
        } catch (TemplateBuildFailureException e) {
            this.template = null;
        }

        return null;
    }
}
