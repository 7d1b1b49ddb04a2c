/*
 * Renders a JSON array from an array template by running every child loader yielded by the
 * subclass's iterator. The template's elements are first split in two: an object whose every key
 * holds a {{...}} placeholder, or a string holding one, becomes the element template that each
 * TemplateLoader child renders; other objects and strings are kept as static values. Children that
 * are not TemplateLoaders contribute their load result unchanged. The static values are merged
 * into the rendered array at the end.
 */
package com.cisco.ngfw.onbox.apiviewer.jsonloaders;

import com.cisco.ngfw.onbox.apiviewer.ApiViewerUtils;
import com.cisco.ngfw.onbox.apiviewer.components.templates.JsonNodeTemplate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Iterator;

public abstract class IterableArrayLoader extends TemplateLoader implements Iterable<JsonNodeLoader> {
    public IterableArrayLoader() {
        super();
    }

    public IterableArrayLoader(JsonNodeTemplate template) {
        super(template);
    }

    @Override
    public JsonNode render(JsonNode template) throws Exception {
        ArrayNode result = new ObjectMapper().createArrayNode();
        // Holds the last placeholder element seen, so with several such elements only the last is
        // used; it stays null when there is none, and that null is passed to each child's render.
        JsonNode arrayElementTemplate = null;
        ArrayNode staticValueArray = new ObjectMapper().createArrayNode();
        Iterator<JsonNode> it = template.elements();
        while(it.hasNext()) {
            JsonNode e = it.next();
            // Elements that are neither objects nor strings, such as numbers, booleans or nested
            // arrays, fall through both branches and are dropped.
            if(e.isObject()) {
                // An empty object has no key that can fail the check, so it counts as an element
                // template.
                boolean isObjectNodeTemplate = true;
                Iterator<String> objectNodeTemplateIt = e.fieldNames();
                while (objectNodeTemplateIt.hasNext()) {
                    String key = objectNodeTemplateIt.next();
                    // A key is a placeholder when it holds {{, an @, $ or % symbol, a second such
                    // symbol, then }}; e.g. {{@name@}} matches and name does not.
                    if (!key.matches("(.*)\\{\\{(.*)(@|\\$|\\%)(.*?)(@|\\$|\\%)(.*?)}}(.*)")) {
                        isObjectNodeTemplate = false;
                    }
                }
                if(isObjectNodeTemplate) {
                    arrayElementTemplate = e;
                } else {
                    staticValueArray.add(e);
                }
            } else if(e.isTextual()) {
                if(e.asText().matches("(.*)\\{\\{(.*)(@|\\$|\\%)(.*?)(@|\\$|\\%)(.*?)}}(.*)")) {
                    arrayElementTemplate = e;
                } else {
                    staticValueArray.add(e);
                }
            }
        }
        // The subclass's iteration order sets the order of the rendered elements, and every
        // TemplateLoader child gets the same element template.
        for (JsonNodeLoader jsonNodeLoader : this) {
            if(jsonNodeLoader instanceof TemplateLoader) {
                result.add(((TemplateLoader) jsonNodeLoader).render(arrayElementTemplate));
            } else {
                result.add(jsonNodeLoader.load());
            }
        }
        // Static elements are merged only after all children are rendered; the cast requires the
        // merge to return an ArrayNode.
        result = (ArrayNode) ApiViewerUtils.mergeRecursiveJsonNodes(result, staticValueArray);

        return result;
    }
}
