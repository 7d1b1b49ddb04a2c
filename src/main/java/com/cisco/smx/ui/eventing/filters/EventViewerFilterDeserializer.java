/*
 * Turns the filter configuration JSON into nested plain Java collections for Gson. deserialize
 * walks the attributes object inside EventViewer and hands each attribute's object to
 * handleObject, which recurses with handleList: primitives become strings, arrays become lists and
 * objects become maps. The result maps each attribute name to its converted map.
 */
package com.cisco.smx.ui.eventing.filters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Converts the json filter config to Java objects */
public class EventViewerFilterDeserializer implements JsonDeserializer<Map<String, Map<String, Object>>> {
	
    @Override
    public Map<String, Map<String, Object>> deserialize(JsonElement json, Type typeOfT,
                                                        JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        Map<String, Map<String, Object>> filters = new HashMap<String, Map<String, Object>>();
        // Both EventViewer and its attributes member must be JSON objects; the result is built
        // only from attributes, so other members of EventViewer are not read.
        JsonObject attributes = jsonObject.getAsJsonObject("EventViewer").getAsJsonObject("attributes");
        for (Map.Entry<String, JsonElement> element : attributes.entrySet()) {
            // Each attribute value must itself be an object; getAsJsonObject throws for a
            // primitive or array value.
            filters.put(element.getKey(), handleObject(element.getValue().getAsJsonObject(), context));
        }

        return filters;
    }
    
    
    /**
     * Converts each array element in order: a primitive is kept as a string and anything else is
     * read as an object, so an element that is itself an array makes getAsJsonObject throw.
     */
    public static List<Object> handleList (JsonArray json, JsonDeserializationContext context) {
        List<Object> list = new ArrayList<Object>();
        for (JsonElement j: json) {
            if (j.isJsonPrimitive()) {
                // getAsString turns numbers and booleans into text, so 5 becomes "5" and true
                // becomes "true".
                list.add(j.getAsString());
            } else {
                list.add(handleObject(j.getAsJsonObject(), context));
            }
        }
        return list;
    }
    
    public static Map<String, Object> handleObject (JsonObject json, JsonDeserializationContext context){
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry: json.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                map.put(entry.getKey(), entry.getValue().getAsString());
            } else if (entry.getValue().isJsonArray()) {
                map.put(entry.getKey(), handleList(entry.getValue().getAsJsonArray(), context));
            } else {
                // Any value that is neither primitive nor array is read as an object, and that
                // includes a JSON null, on which getAsJsonObject throws.
                map.put(entry.getKey(), handleObject(entry.getValue().getAsJsonObject(), context));
            }
        }
        return map;
    }
}
