package com.cisco.ngfw.onbox.apiviewer;

import com.cisco.ngfw.onbox.apiviewer.components.Brand;
import com.cisco.ngfw.onbox.apiviewer.components.Locale;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks generated spec and doc JSON files against bundled schema files using a minimal type
 * system. The supported types are string, boolean and integer (which can be combined with "/"),
 * plus array, object and map.
 */
public class SwaggerJsonValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SwaggerJsonValidator.class);
    public static final String RESOURCE_ROOT_DIRECTORY = "apiviewer";
    /**
     * Only the first entry of a "/"-separated type is checked against this list to choose the
     * primitive branch.
     */
    private static List<String> primitiveTypes = Arrays.asList("string", "boolean", "integer");
    private static ObjectMapper mapper = new ObjectMapper();

    public static class InvalidSwaggerJsonException extends Exception {
        public InvalidSwaggerJsonException(String message) {
            super(message);
        }
    }

    /**
     * Validate value against its string type.
     * E.g, if typeValue is "string", it returns false when
     * valueNode is not a text node.
     * @param valueNode the value being validated
     * @param typeValue type string, "string" | "boolean" | "integer"
     * @param key the key of the field
     * @return true if the valueNode and the typeValue matches, otherwise false
     * @throws InvalidSwaggerJsonException when encounter invalid primitive type
     */
    private static boolean validatePrimitiveType(JsonNode valueNode,
                                                 String typeValue,
                                                 String key) throws InvalidSwaggerJsonException {
        if ("string".equals(typeValue)) {
            if (!valueNode.isTextual()) {
                return false;
            }
        }  else if ("boolean".equals(typeValue)) {
            if (!valueNode.isBoolean()) {
                return false;
            }
        } else if ("integer".equals(typeValue)) {
            // isInt only accepts values parsed as int. Long-range or floating numbers fail
            // "integer".
            if (!valueNode.isInt()) {
                return false;
            }
        } else {
            // Reached when a composite type mixes a primitive with something else, for example
            // "string/array".
            throw new InvalidSwaggerJsonException(String.format("Field: %s cannot have mixed primitive and non-primitive types.", key));
        }
        return true;
    }

    /**
     * Validate a value against supported types which can be a composite of several primitive types.
     * @param valueNode the value being validated
     * @param typeValues supported primitive types. e.g string/integer will result in an array " {string, integer}"
     * @param key the key of the field
     * @throws InvalidSwaggerJsonException when valueNode does not match any of the type in typeValues
     */
    private static void validatePrimitiveTypes(JsonNode valueNode, String[] typeValues, String key) throws InvalidSwaggerJsonException {
        // The value passes if any listed type matches. For example, with "string/integer", 5
        // passes on the second type.
        for (String typeValue : typeValues) {
            if (validatePrimitiveType(valueNode, typeValue, key)) {
                return;
            }
        }
        throw new InvalidSwaggerJsonException(String.format("Field: %s is not %s type.", key, StringUtils.join(typeValues, "/")));
    }

    /**
     * Validate JsonNode against schema
     * @param valueNode the JsonNode being validated
     * @param schemaNode the JsonNode unmarshalled from a Json schema
     * @param key the key string of the field
     * @throws InvalidSwaggerJsonException when valueNode does not match the schema
     */
    private static void validateJson(JsonNode valueNode, JsonNode schemaNode, String key) throws InvalidSwaggerJsonException {
        // A missing field is allowed only when the schema marks it "optional": true. JSON null is
        // not a missing field; it is checked against the type.
        if (valueNode == null) {
            JsonNode optional = schemaNode.get("optional");
            if (null != optional && optional.asBoolean()) {
                return;
            }
            throw new InvalidSwaggerJsonException(String.format("Missing field: %s", key));
        }
        JsonNode type = schemaNode.get("type");
        String typeValue = type.asText();
        // For example, "string/integer" splits into {"string","integer"}. A type with no "/" gives
        // a one-element array.
        String[] typeValuesList = typeValue.split("/");

        if (primitiveTypes.contains(typeValuesList[0])) {
            validatePrimitiveTypes(valueNode, typeValuesList, key);
        } else if ("array".equals(typeValue)) {
            if (!valueNode.isArray()) {
                throw new InvalidSwaggerJsonException(String.format("Field: %s is not an array.", key));
            }
            // Elements are fetched by index until get returns null, so every element is checked
            // against the single "items" schema.
            int index = 0;
            JsonNode item = valueNode.get(index);
            JsonNode itemSchema = schemaNode.get("items");
            while (null != item) {
                validateJson(item, itemSchema, key + "[" + index + "]");
                ++index;
                item = valueNode.get(index);
            }
        } else if ("object".equals(typeValue)) {
            if (!valueNode.isObject()) {
                notObjectException(key);
            }
            JsonNode properties = schemaNode.get("properties");
            // Only properties named in the schema are checked. Extra keys in the value are
            // ignored.
            Iterator<Map.Entry<String, JsonNode>> propertiesIt = properties.fields();
            while (propertiesIt.hasNext()) {
                Map.Entry<String, JsonNode> property = propertiesIt.next();
                String propertyKey = property.getKey();
                // Nested keys are reported by their own name, without the parent path.
                validateJson(valueNode.get(propertyKey), property.getValue(), propertyKey);
            }
        } else if ("map".equals(typeValue)) {
            if (!valueNode.isObject()) {
                notObjectException(key);
            }
            JsonNode valueSchema = schemaNode.get("values");
            // Every entry in a map is checked against one "values" schema, whatever its key.
            Iterator<Map.Entry<String, JsonNode>> entriesIt = valueNode.fields();
            while (entriesIt.hasNext()) {
                Map.Entry<String, JsonNode> entry = entriesIt.next();
                String entryKey = entry.getKey();
                validateJson(entry.getValue(), valueSchema, entryKey);
            }
        } else {
            throw new InvalidSwaggerJsonException("Unrecognized type: " + typeValue + ".");
        }
        return;
    }

    /**
     * Validate spec json files against schema
     * @param specJsonFilePaths List of spec json file paths
     * @throws IOException when the file is not in Json format
     * @throws InvalidSwaggerJsonException when a spec json file does not match the schema
     */
    public static void validateSpecJsonFiles(List<String> specJsonFilePaths)
            throws IOException, InvalidSwaggerJsonException {
        // The schema is loaded from the classpath on each call.
        InputStream specJsonSchemaIS = SwaggerJsonValidator.class.getResourceAsStream("/apiviewer/spec-json-schema.json");
        String specJsonSchema = IOUtils.toString(specJsonSchemaIS, StandardCharsets.UTF_8);
        JsonNode specSchemaRootNode = mapper.readValue(specJsonSchema, JsonNode.class);

        for (String specJsonFilePath : specJsonFilePaths) {
            JsonNode specRootNode = mapper.readValue(new File(specJsonFilePath), JsonNode.class);
            // The first failing file stops validation, and the files after it are not checked.
            validateJson(specRootNode, specSchemaRootNode, "specroot");
        }
    }

    /**
     * Validate doc json files against schema
     * @param docJsonFilePaths List of doc json file paths
     * @throws IOException when the file is not in Json format
     * @throws InvalidSwaggerJsonException when doc json file does not match the schema
     */
    public static void validateDocJsonFiles(List<String> docJsonFilePaths)
            throws IOException, InvalidSwaggerJsonException {
        InputStream docJsonSchemaIS = SwaggerJsonValidator.class.getResourceAsStream("/apiviewer/doc-json-schema.json");
        String docJsonSchema = IOUtils.toString(docJsonSchemaIS, StandardCharsets.UTF_8);
        JsonNode docSchemaRootNode = mapper.readValue(docJsonSchema, JsonNode.class);

        for (String docJsonFilePath : docJsonFilePaths) {
            JsonNode docRootNode = mapper.readValue(new File(docJsonFilePath), JsonNode.class);
            validateJson(docRootNode, docSchemaRootNode, "docroot");
        }
    }

    public static void main(String[] args) {
        String swaggerRootDirectory = "";
        // Exactly one argument, the root directory, is required.
        if (args.length != 1) {
            LOGGER.error("Please check the cli args and only specify the root directory path of the generated Swagger files");
            System.exit(1);
        } else {
            swaggerRootDirectory = args[0];
        }

        try {
            List<String> specJsonFilePaths = new ArrayList<>();
            List<String> docJsonFilePaths= new ArrayList<>();
            String finalSwaggerRootDirectory = swaggerRootDirectory;
            Arrays.stream(Brand.values()).forEach(b -> {
                String basePath = Paths.get(finalSwaggerRootDirectory, b.getValue()).toString();
                LOGGER.info("base path: " + basePath);
                specJsonFilePaths.add(Paths.get(basePath, "ngfw.json").toString());
                Arrays.stream(Locale.values()).forEach(l -> {
                    docJsonFilePaths.add(Paths.get(basePath, l.getValue(), "doc.json").toString());
                });
            });

            // Spec files are all validated before any doc file.
            validateSpecJsonFiles(specJsonFilePaths);
            validateDocJsonFiles(docJsonFilePaths);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void notObjectException(String key) throws InvalidSwaggerJsonException {
        throw new InvalidSwaggerJsonException(String.format("Field: %s is not an object.", key));
    }
}
