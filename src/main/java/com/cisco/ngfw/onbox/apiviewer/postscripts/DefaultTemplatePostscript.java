/*
 * Postscript that keeps the template unchanged; buildTemplate returns the deep copy
 * generateTemplate just made.
 */
package com.cisco.ngfw.onbox.apiviewer.postscripts;

import com.cisco.ngfw.onbox.apiviewer.components.ApiEntry;
import com.cisco.ngfw.onbox.apiviewer.components.ApiViewerInfo;
import com.fasterxml.jackson.databind.JsonNode;

public class DefaultTemplatePostscript extends TemplatePostscript {
    public DefaultTemplatePostscript(JsonNode template, ApiViewerInfo apiviewerInfo) {
        super(template, apiviewerInfo);
    }

    @Override
    public JsonNode buildTemplate(ApiEntry entry) {
        // Entry is ignored, so each entry gets an identical copy.
        return template;
    }
}
