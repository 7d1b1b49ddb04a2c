/*
 * Renders a scalar template string by substituting values from a key-value map through
 * ValueStringTemplate, and falls back to a default text node. Null, object and array templates
 * yield null. The constructors only fill the map and set the default.
 */
package com.cisco.ngfw.onbox.apiviewer.jsonloaders;

import com.cisco.ngfw.onbox.apiviewer.components.templates.ValueStringTemplate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashMap;
import java.util.Map;

public class RegexRenderableLoader extends TemplateLoader {
    /**
     * Values to substitute; adding an existing key replaces its value.
     */
    private Map<String, String> keyValueMap = new HashMap<>();

    /**
     * Returned when the template text is not valid or rendering gives null; a null default makes
     * render return null in those cases.
     */
    private JsonNode defaultValue = new TextNode("");

    public RegexRenderableLoader() {
        super();
    }

    public RegexRenderableLoader(String defaultValue) {
        this.defaultValue = defaultValue == null ? null : new TextNode(defaultValue);
    }

    public RegexRenderableLoader(String singleKey, String singleValue) {
        this(singleKey, singleValue, "");
    }

    public RegexRenderableLoader(String singleKey, String singleValue, String defaultValue) {
        addKeyValue(singleKey, singleValue);
        this.defaultValue = defaultValue == null ? null : new TextNode(defaultValue);
    }

    /**
     * The entries are copied, so later changes to the caller's map are not seen, and the default
     * stays an empty text node.
     */
    public RegexRenderableLoader(Map<String, String> keyValueMap) {
        this.keyValueMap.putAll(keyValueMap);
    }

    public void addKeyValue(String singleKey, String singleValue) {
        keyValueMap.put(singleKey, singleValue);
    }

    @Override
    public JsonNode render(JsonNode template) {
        if(template == null || template instanceof ObjectNode || template instanceof ArrayNode) return null;
        // Any scalar is read as text, so a number template is checked in its text form.
        if(!ValueStringTemplate.isValid(template.asText())) return defaultValue;
        ValueStringTemplate valueStringTemplate = new ValueStringTemplate(template.asText());
        String renderResult = valueStringTemplate.render(keyValueMap);
        return renderResult == null ? defaultValue : new TextNode(renderResult);
    }
}
