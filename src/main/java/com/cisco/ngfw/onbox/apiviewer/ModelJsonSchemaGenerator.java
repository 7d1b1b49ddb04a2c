/*
 * Turns a model class into a JSON Schema tree for the API viewer, using Jackson's JSON Schema
 * module and then editing the result. generate stores in the schema field either a fixed empty
 * object schema (EMPTY format type) or the output of generateRaw, so getSchema gives null until
 * generate runs and each later call replaces it. generateRaw picks a visitor context from the
 * class's format type, reparses the generated schema as a mutable tree, then edits it in order:
 * drop ignored properties, rewrite EncryptedString references, strip type beside $ref, add the
 * required list, drop excluded enum constants and remove "any" types. Required properties come
 * from ApiFieldRequired and validation annotations on fields or their getters.
 */
package com.cisco.ngfw.onbox.apiviewer;

import com.cisco.ngfw.onbox.annotations.AnnotationUtils;
import com.cisco.ngfw.onbox.annotations.ApiFieldRequired;
import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.ApiViewerIgnoreFor;
import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.apiviewer.components.NGFWCompleteFormatVisitorContext;
import com.cisco.ngfw.onbox.apiviewer.components.NGFWShortFormatVisitorContext;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.factories.SchemaFactoryWrapper;
import com.fasterxml.jackson.module.jsonSchema.factories.VisitorContext;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

public class ModelJsonSchemaGenerator {

    /**
     * File type whose ApiViewerIgnoreFor and explicit-exclusion annotations apply when pruning
     * properties and enum constants.
     */
    private ApiviewerFileType apiviewerFileType;
    private String[] includedModelClassRegexPatterns;
    private String[] excludedModelClassRegexPatterns;
    /**
     * One context per format type, built once and reused by every generateRaw call on this
     * instance.
     */
    private Map<ApiViewerModel.FormatType, VisitorContext> modelFormatVisitorContextMap;
    private JsonNode schema = null;

    public ModelJsonSchemaGenerator(ApiviewerFileType apiviewerFileType,
                                    String[] includedModelClassRegexPatterns,
                                    String[] excludedModelClassRegexPatterns) {
        this.apiviewerFileType = apiviewerFileType;
        // Cloning keeps later edits to the caller's arrays from reaching these patterns; both
        // visitor contexts receive the same cloned arrays.
        this.includedModelClassRegexPatterns = includedModelClassRegexPatterns.clone();
        this.excludedModelClassRegexPatterns = excludedModelClassRegexPatterns.clone();
        this.modelFormatVisitorContextMap = new HashMap<>();
        this.modelFormatVisitorContextMap.put(ApiViewerModel.FormatType.COMPLETE,
                new NGFWCompleteFormatVisitorContext(this.includedModelClassRegexPatterns,
                        this.excludedModelClassRegexPatterns));
        this.modelFormatVisitorContextMap.put(ApiViewerModel.FormatType.SHORT,
                new NGFWShortFormatVisitorContext(this.includedModelClassRegexPatterns,
                        this.excludedModelClassRegexPatterns));
        // selectVisitorContext turns DEFAULT into COMPLETE or SHORT before the lookup, so this
        // null entry is not read there.
        this.modelFormatVisitorContextMap.put(ApiViewerModel.FormatType.DEFAULT, null);
    }

    /**
     * Unlike generate, it does not special-case the EMPTY format type and does not store the
     * result.
     */
    public JsonNode generateRaw(Class<?> modelClass) throws IOException, IntrospectionException {
        ObjectMapper mapper = new ObjectMapper();
        SchemaFactoryWrapper visitor = new SchemaFactoryWrapper();
        visitor.setVisitorContext(selectVisitorContext(modelClass, getFormatType(modelClass)));

        mapper.acceptJsonFormatVisitor(mapper.constructType(modelClass), visitor);
        JsonSchema jsonSchema = visitor.finalSchema();

        // Writing the schema to a string and reading it back turns the JsonSchema object into an
        // ObjectNode tree that the later steps edit in place.
        ObjectNode root = (ObjectNode) mapper.readTree(mapper.writeValueAsString(jsonSchema));
        root.remove("id"); // drop the generated "id"
        // path() gives a missing node instead of null when there are no properties, so the loops
        // over its fields below then do nothing.
        final JsonNode properties = root.path("properties");

        // This is the schema of a property named "type", not the schema's own type; its default
        // becomes the name form from getDefaultTypeValue.
        JsonNode propertiesType = properties.path("type");
        if (!propertiesType.isMissingNode() && null != modelClass) {
            ObjectNode typeObject = (ObjectNode) propertiesType;
            typeObject.put("default", getDefaultTypeValue(modelClass));
        }
        // Edits the same properties node held above, so the loop below no longer sees removed
        // properties.
        removeIgnoredProperties(root, modelClass);

        // expose EncryptedString references as plain string properties
        String encryptedStringRef = "#/definitions/EncryptedString";
        // Must run before removeTypeSiblingForRefKey, because EncryptedString references are found
        // through their "type":"object" sibling, which that step deletes. Example:
        // {"type":"object","$ref":"#/definitions/EncryptedString"} becomes
        // {"type":"string","example":"*********"}. Only top-level properties are visited.
        for (Iterator<Map.Entry<String, JsonNode>> propIt = properties.fields();
             propIt.hasNext(); ) {
            Map.Entry<String, JsonNode> property = propIt.next();
            JsonNode propSpec = property.getValue();
            String typeValue = propSpec.get("type").asText();
            if ("object".equals(typeValue)) {
                JsonNode refNode = propSpec.get("$ref");
                ObjectNode propSpecObject = (ObjectNode) propSpec;
                if (null != refNode && encryptedStringRef.equals(refNode.asText())) {
                    propSpecObject.remove("$ref");
                    propSpecObject.put("type", "string");
                    propSpecObject.put("example", "*********");
                }
                // Every object-typed property loses additionalProperties, whether or not it
                // referenced EncryptedString.
                if (null != propSpec.get("additionalProperties")) {
                    propSpecObject.remove("additionalProperties");
                }
            }
        }
        removeTypeSiblingForRefKey(root);

        if (null != modelClass) {
            addRequiredFields(root, modelClass);
        }

        //Ignore explicitly excluded properties from enums also
        if (root.has("enum")) {
            List<String> ignoredEnumConstants = new ArrayList<>();

            for (Object enumConstant : modelClass.getEnumConstants()) {
                Field declaredField = null;

                try {
                    // Each enum constant is a field named after the constant, so name() finds its
                    // Field and annotations.
                    declaredField = modelClass.getDeclaredField(((Enum) enumConstant).name());
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                if (declaredField != null && AnnotationUtils.isExplicitExcluded(declaredField,
                        apiviewerFileType)) {
                    ignoredEnumConstants.add(declaredField.getName());
                }
            }

            ArrayNode enumValues = (ArrayNode) root.get("enum");
            int index = 0;

            // The index advances only when nothing is removed, because removal shifts later
            // elements left. Example: ["A","B","C"] with B excluded: A is kept and index becomes
            // 1; B is removed, so C moves to 1 and is checked next.
            while (index < enumValues.size()) {
                if (ignoredEnumConstants.contains(enumValues.get(index).asText())) {
                    enumValues.remove(index);
                } else {
                    index++;
                }
            }
        }
        // Runs last, so "any" types are also cleared from content touched by the earlier steps.
        removeTypeAny(root);

        return root;
    }

    /**
     * An EMPTY format type skips schema generation and stores an object schema with no properties.
     */
    public void generate(Class<?> modelClass) throws IOException, IntrospectionException {
        ObjectMapper mapper = new ObjectMapper();
        ApiViewerModel.FormatType formatType = getFormatType(modelClass);
        if (formatType == ApiViewerModel.FormatType.EMPTY) {
            schema = mapper.readTree("{\"type\":\"object\",\"properties\":{}}");
        } else {
            schema = generateRaw(modelClass);
        }
    }

    /**
     * Without the annotation, the declared default of its formatType attribute is read by
     * reflection, so unannotated classes follow the annotation's own default; DEFAULT stays if
     * that lookup fails.
     */
    private ApiViewerModel.FormatType getFormatType(Class<?> clazz) {
        ApiViewerModel.FormatType declaredFormatType = ApiViewerModel.FormatType.DEFAULT;
        if (clazz.isAnnotationPresent(ApiViewerModel.class)) {
            declaredFormatType = clazz.getAnnotation(ApiViewerModel.class).formatType();
        } else {
            try {
                declaredFormatType = (ApiViewerModel.FormatType)
                        (ApiViewerModel.class.getMethod("formatType").getDefaultValue());
            } catch (NoSuchMethodException ignored) {
            }
        }
        return declaredFormatType;
    }

    /**
     * Example: a DEFAULT class extending OperationalEntity gets the complete-format context, and
     * any other DEFAULT class gets the short one; COMPLETE and SHORT are looked up as given.
     */
    private VisitorContext selectVisitorContext(Class<?> clazz, ApiViewerModel.FormatType formatType) {
        if (formatType == ApiViewerModel.FormatType.DEFAULT) {
            if (OperationalEntity.class.isAssignableFrom(clazz)) {
                formatType = ApiViewerModel.FormatType.COMPLETE;
            } else {
                formatType = ApiViewerModel.FormatType.SHORT;
            }
        }
        return this.modelFormatVisitorContextMap.get(formatType);
    }

    /**
     * Example: for a class named NetworkObject the value is "NetworkObject" if it is an
     * OperationalEntity and "networkobject" otherwise.
     */
    private String getDefaultTypeValue(Class<?> modelClass) {
        if (OperationalEntity.class.isAssignableFrom(modelClass)) {
            return modelClass.getSimpleName();
        }

        return modelClass.getSimpleName().toLowerCase();
    }

    /**
     * Post-order walk over object fields: children are handled first, then "type" is removed from
     * any object holding a "$ref" key. fields() yields nothing for arrays and value nodes, so
     * schemas inside JSON arrays are not visited.
     */
    private void removeTypeSiblingForRefKey(JsonNode node) {
        boolean hasRef = false;
        for (Iterator<Map.Entry<String, JsonNode>> subNodeIt = node.fields(); subNodeIt.hasNext(); ) {
            Map.Entry<String, JsonNode> subNodeEntry = subNodeIt.next();
            JsonNode subNode = subNodeEntry.getValue();
            removeTypeSiblingForRefKey(subNode);
            String subNodeKey = subNodeEntry.getKey();
            if ("$ref".equals(subNodeKey)) {
                hasRef = true;
            }
        }

        if (hasRef) {
            // hasRef can only be set while iterating fields, which only object nodes have, so the
            // cast holds.
            ObjectNode objNode = (ObjectNode) node;
            objNode.remove("type");
        }
    }

    /**
     * Each property key is looked up first as a field declared on the class itself, then as a
     * public field, inherited ones included; a key matching neither is kept. Keys are collected
     * first and removed after the loop so the fields iterator is not changed while in use.
     */
    private void removeIgnoredProperties(ObjectNode root, Class<?> modelClass) {
        List<String> removePropertyKeyList = new ArrayList<>();

        final JsonNode properties = root.path("properties");
        Iterator<Map.Entry<String, JsonNode>> propertyIterator = properties.fields();

        while (propertyIterator.hasNext()) {
            Map.Entry<String, JsonNode> property = propertyIterator.next();
            Field field = null;

            try {
                field = modelClass.getDeclaredField(property.getKey());
            } catch (NoSuchFieldException e1) {
                try {
                    field = modelClass.getField(property.getKey());
                } catch (NoSuchFieldException e2) {
                    // There are fields that cannot be found, e.g. auto-generated fields
                }
            }

            if (field != null && (field.isAnnotationPresent(ApiViewerIgnore.class) ||
                    (field.isAnnotationPresent(ApiViewerIgnoreFor.class) &&
                            Arrays.asList(field.getAnnotation(ApiViewerIgnoreFor.class).value()).contains(apiviewerFileType)))) {
                // The field was found by the property key, so its name equals that key.
                removePropertyKeyList.add(field.getName());
            }
        }

        for (String removePropertyKey : removePropertyKeyList) {
            ((ObjectNode) properties).remove(removePropertyKey);
        }
    }

    /**
     * Strips "type":"any" at every level and drops any "additionalProperties" whose type is "any".
     * It removes through the fields iterator while iterating. Nested schemas inside arrays are
     * visited as well, since arrays are container nodes.
     */
    private static void removeTypeAny(JsonNode node) {
        // Check if the node has a "type" attribute with value "any"
        JsonNode topTypeValue = node.get("type");
        if (null != topTypeValue && "any".equals(topTypeValue.asText())) {
            // Only object nodes return a value for get("type"), so the cast holds.
            ObjectNode objectNode = (ObjectNode) node;
            objectNode.remove("type");
        }

        // Recursively call this method on nested objects
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode fieldValue = field.getValue();

            // Handle the case of "additionalProperties"
            if (field.getKey().equals("additionalProperties")) {
                // An additionalProperties value without type "any", such as a schema with another
                // type or the value false, is kept and not walked into.
                JsonNode typeValue = fieldValue.get("type");
                if (typeValue != null && "any".equals(typeValue.asText())) {
                    fields.remove();
                }
            } else if (fieldValue.isContainerNode()) {
                // Arrays pass the container check, but fields() yields nothing for them, so
                // schemas held inside arrays are left as they are.
                removeTypeAny(fieldValue);
            }
        }
    }

    /**
     * Collects the JSON names of required properties over all fields of the class and its
     * superclasses, checking the field's annotations first and then its getter's. "type" is always
     * added when present. The list is written only when non-empty, and its order follows HashSet
     * iteration.
     */
    private void addRequiredFields(ObjectNode root, Class<?> modelClass) throws IntrospectionException {
        //Update "required" field of properties according to annotations
        JsonNode properties = root.get("properties");

        // Scalar type, no "properties" field,
        // though the top level schema should always have a "properties" field
        if (properties == null) {
            return;
        }

        Set<String> requiredFields = new HashSet<>();

        Map<String, Set<Method>> fieldMethodsMap = getAnnotationApplicableMethods(modelClass);

        Field[] allFields = FieldUtils.getAllFields(modelClass);

        //Check all fields and methods for required annotations
        for (Field field : allFields) {
            String fieldName = field.getName();
            if (field.isAnnotationPresent(JsonProperty.class)) {
                JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                // The JSON name from JsonProperty is what appears in properties. An empty value()
                // keeps the Java field name, which is the name Jackson uses in that case.
                if (!jsonProperty.value().isEmpty()) {
                    fieldName = jsonProperty.value();
                }
            }

            // Fields without a matching schema property, such as removed or unexposed ones, are
            // skipped.
            if (properties.get(fieldName) != null) {
                Annotation[] annotations = field.getAnnotations();
                if (containsRequiredAnnotation(annotations, field)) {
                    requiredFields.add(fieldName);
                    continue;
                }

                // The getter map is keyed by bean property name, so it is looked up with the Java
                // field name rather than the JSON name.
                Set<Method> methods = fieldMethodsMap.get(field.getName());
                if (null == methods) {
                    continue;
                }

                for (Method method : methods) {
                    Annotation[] methodAnnotations = method.getAnnotations();
                    if (containsRequiredAnnotation(methodAnnotations, method)) {
                        requiredFields.add(fieldName);
                        break;
                    }
                }
            }
        }

        //If type is included in properties, we add it to required
        if (properties.get("type") != null) {
            requiredFields.add("type");
        }

        List<String> requiredFieldsSorted = new ArrayList<>();
        requiredFieldsSorted.addAll(requiredFields);

        if (requiredFieldsSorted.size() > 0) {
            root.set("required", new ObjectMapper().valueToTree(requiredFieldsSorted));
        }
    }

    /**
     * Both overloads only widen to AccessibleObject so the checks below can read annotations from
     * a field or a getter alike.
     */
    private boolean containsRequiredAnnotation(Annotation[] annotations, Field field) {
        return containsRequiredAnnotation(annotations, (AccessibleObject) field);
    }

    private boolean containsRequiredAnnotation(Annotation[] annotations, Method method) {
        return containsRequiredAnnotation(annotations, (AccessibleObject) method);
    }

    private boolean containsRequiredAnnotation(Annotation[] annotations, AccessibleObject accessibleObject) {
        for (Annotation annotation : annotations) {
            if (ApiFieldRequired.class.isAssignableFrom(annotation.annotationType())) {
                return ((ApiFieldRequired) annotation).value();
            }
        }

        for (Annotation annotation : annotations) {
            Class<? extends Annotation> aClass = annotation.annotationType();
            if (NotNull.class.isAssignableFrom(aClass) ||
                    NotBlank.class.isAssignableFrom(aClass) ||
                    NotEmpty.class.isAssignableFrom(aClass)) {
                return true;
            }

            if (Size.List.class.isAssignableFrom(aClass)) {
                Size.List sizeList = accessibleObject.getAnnotation(Size.List.class);
                Size[] value = sizeList.value();
                // The largest min among the listed Size constraints decides; for example mins 0
                // and 2 give 2, so the member is required. A single @Size is not among the checked
                // types.
                int min = value[0].min();

                for (int valueIndex = 1; valueIndex < value.length; valueIndex++) {
                    if (value[valueIndex].min() > min) {
                        min = value[valueIndex].min();
                    }
                }
                if (min > 0) {
                    return true;
                }
            } else if (Length.class.isAssignableFrom(aClass)) {
                Length length = accessibleObject.getAnnotation(Length.class);
                if (length.min() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    //Maps each bean property name to its getter; properties without a getter are skipped
    private Map<String, Set<Method>> getAnnotationApplicableMethods(Class<?> modelClass)
            throws IntrospectionException {
        Map<String, Set<Method>> fieldMethodsMap = new HashMap<>();

        // Introspector reports properties inherited from superclasses too, and a boolean
        // property's is-getter counts as its read method.
        BeanInfo beanInfo = Introspector.getBeanInfo(modelClass);
        PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();

        for (PropertyDescriptor pd : props) {
            String name = pd.getName();
            Method getter = pd.getReadMethod();

            if (getter != null) {
                Set<Method> methods = new HashSet<>();
                methods.add(getter);
                fieldMethodsMap.put(name, methods);
            }
        }

        return fieldMethodsMap;
    }

    /**
     * Null until generate has run.
     */
    public JsonNode getSchema() {
        return schema;
    }
}
