/*
 * Loading is done by rendering the template given at construction, so subclasses only implement
 * render.
 */
package com.cisco.ngfw.onbox.apiviewer.jsonloaders;

import com.cisco.ngfw.onbox.apiviewer.components.templates.JsonNodeTemplate;
import com.fasterxml.jackson.databind.JsonNode;

public abstract class TemplateLoader extends JsonNodeLoader implements Renderable<JsonNode> {
    protected JsonNodeTemplate template;

    public TemplateLoader(){
        template = null;
    }

    public TemplateLoader(JsonNodeTemplate template){
        this.template = template;
    }

    @Override
    public JsonNode load() throws Exception {
        // Throws NullPointerException while template is still null, as after the no-argument
        // constructor.
        return render(template.getValue());
    }
}
