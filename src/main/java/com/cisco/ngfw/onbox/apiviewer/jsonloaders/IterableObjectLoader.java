/*
 * Builds one JSON object by rendering every child loader from the subclass's iterator against the
 * same template and copying each child's fields into the result.
 */
package com.cisco.ngfw.onbox.apiviewer.jsonloaders;

import com.cisco.ngfw.onbox.apiviewer.components.templates.JsonNodeTemplate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public abstract class IterableObjectLoader extends TemplateLoader implements Iterable<JsonNodeLoader> {
    public IterableObjectLoader() {
        super();
    }

    public IterableObjectLoader(JsonNodeTemplate template) {
        super(template);
    }

    @Override
    public JsonNode render(JsonNode template) throws Exception {
        ObjectNode result = new ObjectMapper().createObjectNode();
        // Children run in iteration order and setAll overwrites, so a later child's field replaces
        // an earlier one of the same name; a child yielding anything but an ObjectNode fails the
        // cast with ClassCastException.
        for (JsonNodeLoader jsonNodeLoader : this) {
            if(jsonNodeLoader instanceof TemplateLoader) {
                result.setAll((ObjectNode)((TemplateLoader) jsonNodeLoader).render(template));
            } else {
                result.setAll((ObjectNode)jsonNodeLoader.load());
            }
        }
        return result;
    }
}
