/*
 * Wraps a Jackson JSON tree and merges two trees through patch, with the receiver's tree as the
 * base and the argument supplying what the base lacks. The merge recurses through
 * mergeRecursiveTemplates. Scalars already in the base win, and missing object fields and array
 * elements not yet present come from the patched tree. A {{...%CONTENT%...}} marker in base text
 * takes the patched text. get(String) and get(int) step into children by returning new wrappers,
 * and render yields no string.
 */
package com.cisco.ngfw.onbox.apiviewer.components.templates;

import com.cisco.ngfw.onbox.apiviewer.ApiViewerUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JsonNodeTemplate, holds a JSON tree with Templates.
 * <p>
 * Will handle Templates.
 */
public class JsonNodeTemplate extends Template implements Patchable<JsonNodeTemplate> {

    /**
     * May be null, because get wraps whatever Jackson returns for a missing field or index.
     */
    protected JsonNode value;

    public JsonNodeTemplate(JsonNode template) {
        value = template;
    }


    @Override
    String render(Map<String, String> valueMap) {
        // A JSON tree is not rendered to a string here
        return null;
    }

    @Override
    public JsonNodeTemplate patch(JsonNodeTemplate patched) {
        // A null argument merges as an absent tree, which leaves a deep copy of this tree, or null
        // if this tree is absent too.
        return new JsonNodeTemplate(mergeRecursiveTemplates(value, patched != null ? patched.getValue() : null));
    }

    private static JsonNode mergeRecursiveTemplates(JsonNode patching, JsonNode patched) {
        // When both sides are absent, whether as Java null or NullNode, the result is Java null
        // rather than a NullNode.
        if ((patching == null || patching instanceof NullNode)
                && (patched == null || patched instanceof NullNode)) {
            return null;
        } else {
            // The base is deep-copied, so the receiver's tree is never changed. With no base, an
            // empty container of the patched type stands in so object and array merging still
            // apply, and a scalar starts from null.
            JsonNode result = patching != null && !(patching instanceof NullNode)
                    ? patching.deepCopy() : patched instanceof ArrayNode
                    ? new ObjectMapper().createArrayNode()
                    : patched instanceof ObjectNode ? new ObjectMapper().createObjectNode() : null;
            // A second copy of the base is used for lookups while result is being filled in.
            JsonNode patchingCopy = result == null ? null : result.deepCopy();
            if (patched != null && !(patched instanceof NullNode)) {
                // For booleans and numbers, the base value wins; the patched value is used only
                // when the base is missing.
                if (patched instanceof BooleanNode
                        && (result == null || result instanceof NullNode || result instanceof BooleanNode)) {
                    if (result == null || result instanceof NullNode) {
                        result = patched.deepCopy();
                    }
                } else if (patched instanceof NumericNode
                        && (result == null || result instanceof NullNode || result instanceof NumericNode)) {
                    if (result == null || result instanceof NullNode) {
                        result = patched.deepCopy();
                    }
                } else if (patched instanceof TextNode
                        && (result == null || result instanceof NullNode || result instanceof TextNode)) {
                    if (result != null && !(result instanceof NullNode)) {
                        // Base text containing {{...%CONTENT%...}} gets the patched text in place
                        // of the marker: "Get {{the %CONTENT% list}}" with "user" becomes "Get
                        // {{the user list}}". Without the marker, the base text stays as it is.
                        Pattern contentPattern = Pattern.compile("(.*)\\{\\{(.*)(%CONTENT%)(.*?)}}(.*)");
                        Matcher matcher = contentPattern.matcher(result.textValue());
                        if (matcher.find()) {
                            result = new TextNode(
                                    matcher.replaceAll(String.format("$1{{$2%s$4}}$5",
                                            ApiViewerUtils.getSafeStringReplacement(patched.textValue()))));
                        }
                    } else {
                        result = patched.deepCopy();
                    }
                } else if (patched instanceof ObjectNode && result instanceof ObjectNode) {
                    // Each patched field is merged with the base field of the same key. Base-only
                    // fields remain from the copy, and shared scalar fields keep the base value.
                    Iterator<String> it = patched.fieldNames();

                    while (it.hasNext()) {
                        String key = it.next();
                        JsonNode value = patched.get(key);
                        if (VariableKeyStringTemplate.isTemplate(key)) {
                            // For an explicit template key, the base entry under its non-explicit
                            // form is merged in first, then the base entry under the key itself.
                            if (VariableKeyStringTemplate.isExplicit(key)
                                    && patchingCopy != null
                                    && patchingCopy.get(VariableKeyStringTemplate.getNonExplicitKey(key)) != null) {
                                value = mergeRecursiveTemplates(
                                        patchingCopy.get(VariableKeyStringTemplate.getNonExplicitKey(key)),
                                        value);
                            }
                            if (patchingCopy != null) {
                                value = mergeRecursiveTemplates(patchingCopy.get(key), value);
                            }
                        } else if (patchingCopy != null) {
                            value = mergeRecursiveTemplates(patchingCopy.get(key), value);
                        }
                        ((ObjectNode) result).set(key, value);
                    }
                } else if (patched instanceof ArrayNode && result instanceof ArrayNode) {
                    // A patched element is appended only when no deeply equal element is already
                    // present, so repeats within the patched array are added once.
                    Iterator<JsonNode> elementIterator = patched.elements();

                    while (elementIterator.hasNext()) {
                        JsonNode e = elementIterator.next();
                        Iterator<JsonNode> mainNodeIt = result.elements();
                        boolean foundInMainNode = false;

                        while (mainNodeIt.hasNext()) {
                            JsonNode m = mainNodeIt.next();
                            if (m.equals(e)) {
                                foundInMainNode = true;
                            }
                        }

                        if (!foundInMainNode) {
                            ((ArrayNode) result).add(e);
                        }
                    }
                } else if (result == null || result instanceof NullNode) {
                    // On a type clash the base value is kept; only a missing base takes the
                    // patched node, which is not copied here.
                    result = patched;
                }
            }

            return result;
        }
    }

    public JsonNode getValue() {
        return this.value;
    }

    /**
     * Requires a non-null value. The child is wrapped as is, and Jackson returns null for an
     * absent field.
     */
    public JsonNodeTemplate get(String fieldName) {
        return new JsonNodeTemplate(getValue().get(fieldName));
    }


    /**
     * Likewise wraps null for an out-of-range index or a non-array value.
     */
    public JsonNodeTemplate get(int index) {
        return new JsonNodeTemplate(getValue().get(index));
    }

}
