/*
 * Turns a config entity into a lowercase search-index string by reflection. toIndexString uses
 * getReflectionBuilder, whose accept filter calls isIndexableField, and renders values through
 * EntityIndexStringStyle, which writes values without field names or brackets and joins them with
 * FIELD_DELIMITER. Nested entity values are rendered recursively with the same builder, style and
 * excluded names. The result then has its repeated segments removed and is cut down to
 * MAX_STRING_SIZE characters.
 */
package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ExternalData;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.UserPreferences;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicyCertificate;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityIndexUtils {
    /**
     * Pipe is a regex metacharacter, so removeDuplicateStrings passes it through Pattern.quote
     * before splitting.
     */
    public static final String FIELD_DELIMITER = "|";
    public static final Class[] EXCLUDED_ENTITY_CLASSES = {NotDeployable.class,
                                                           ExternalData.class};
    public static final Class[] EXCLUDED_FIELD_ANNOTATIONS = {Relationship.class,
                                                              JsonIgnore.class};
    public static final String[] EXCLUDED_FIELD_NAMES = {"version",
                                                         "uuid",
                                                         "userRole",
                                                         "identitySourceId",
                                                         "advancedConfig",
                                                         "rulePosition"};
    public static final Class[] EXCLUDED_FIELD_CLASSES = {ObjectState.class,
                                                          CustomRelation.class,
                                                          EncryptedString.class,
                                                          SSLPolicyCertificate.class,
                                                          UserPreferences.class};
    /**
     * Values that are neither Strings nor non-Boolean primitive wrappers are written only if they
     * are an instance of one of these classes; all other values are dropped.
     */
    public static final Class[] ALLOWED_FIELD_CLASSES = {NestedEntity.class,
                                                         java.lang.Enum.class};
    public static final int MAX_STRING_SIZE = 16000;

    private static Logger logger = LoggerFactory.getLogger(EntityIndexUtils.class);

    public static String toIndexString (ConfigEntity entity) {
        ReflectionToStringBuilder builder = getReflectionBuilder(entity, new EntityIndexStringStyle());
        // Lowercasing happens before duplicate removal, so "TCP" and "tcp" collapse into one
        // segment. Duplicates are removed across the whole string, not per field.
        String indexString = removeDuplicateStrings(builder
                .setExcludeFieldNames(EXCLUDED_FIELD_NAMES)
                .toString()
                .toLowerCase());
        if (indexString.length() > MAX_STRING_SIZE) {
            logger.error(String.format("Entity \"%s\":%s generated an abnormally large toIndexString() exceeding Neo4j limit of 32kb. The indexString was truncated; entity fields should be re-evaluated for its large collective size",
                    entity.getClass().getSimpleName(), entity.getUuid()));
            // abbreviate keeps the first 15997 characters and appends "...", so the result is
            // exactly MAX_STRING_SIZE long.
            return StringUtils.abbreviate(indexString, MAX_STRING_SIZE);
        }
        return indexString;
    }

    public static ReflectionToStringBuilder getReflectionBuilder(Object obj, ToStringStyle style) {
        // The anonymous subclass applies the builder's default filtering plus isIndexableField. A
        // field whose value cannot be read, or whose check throws, is logged and skipped, so one
        // bad field does not fail the whole string.
        return new ReflectionToStringBuilder(obj, style) {
            @Override
            protected boolean accept(Field field) {
                try {
                    Object fieldValue = getValue(field);
                    return super.accept(field)
                            && EntityIndexUtils.isIndexableField(obj, field, fieldValue);
                } catch (Exception ex) {
                    logger.error(String.format("Error occurred while recursively processing toIndexString() for search indexing for entity: \"%s\" for \" field: \"%s\"",
                            obj.getClass().getSimpleName(), field.getName()));
                    return false;
                }
            }
        };
    }

    public static String removeDuplicateStrings(String str){
        // Keeps the first occurrence of each segment in its original order and drops empty
        // segments. For example, "tcp|80||tcp|" splits into "tcp", "80", "", "tcp", and the
        // trailing empty piece is not produced. distinct gives "tcp", "80", "", and the filter
        // then yields "tcp|80".
        return Arrays.stream(str.split(Pattern.quote(FIELD_DELIMITER)))
                .distinct()
                .filter(s -> s.length() != 0)
                .collect(Collectors.joining(FIELD_DELIMITER));
    }
    /**
     * Accepts white/black list of classes to filter
     * @param classes either white or black list of classes
     * @param obj object to be matched up against classes
     * @param isAllowedClasses true if allowedList, false is excluded list
     * @return true if object is whitelisted, or if it does not belong to blacklist of classes
     */
    public static boolean isIndexableClass(Class[] classes, Object obj, boolean isAllowedClasses){
        // With an empty array, an allowed list accepts nothing and an excluded list accepts
        // everything.
        if (isAllowedClasses)
            return Arrays.stream(classes).anyMatch(exc -> exc.isInstance(obj));
        return Arrays.stream(classes).noneMatch(exc -> exc.isInstance(obj));
    }

    public static boolean containsExcludedAnnotation(Class[] annotations, Field field){
        return Arrays.stream(annotations).anyMatch(ann -> field.isAnnotationPresent(ann));
    }



    protected static boolean isIndexableField(Object obj, Field field, Object fieldValue) {
        // Null values are rejected here, so nulls are never written, even though the style's null
        // text is empty.
        if (obj == null || field == null || fieldValue == null)
            return false;

        // This is true only when the value is an instance of none of EXCLUDED_FIELD_CLASSES.
        boolean isAllowedClass = isIndexableClass(EXCLUDED_FIELD_CLASSES, fieldValue, false);
        // This checks the owning object, not the field, so every field of a @RelationshipEntity
        // object is rejected and such an object contributes no text.
        boolean isRelationshipEntity = obj.getClass().isAnnotationPresent(RelationshipEntity.class);
        boolean containsExcludedAnnotation = containsExcludedAnnotation(EXCLUDED_FIELD_ANNOTATIONS, field);
        // the "ordinal" field that enums inherit from java.lang.Enum is excluded along with all others above
        boolean isEnumOrdinalField = obj instanceof Enum && field.getName().equals("ordinal");

        return isAllowedClass && !isRelationshipEntity && !containsExcludedAnnotation && !isEnumOrdinalField;
    }

    protected static class EntityIndexStringStyle extends ToStringStyle {
        private static final String EMPTY_STRING = "";

        /**
         * With these settings, an object whose fields hold "Web" and 443 renders as "Web|443".
         * There is no class name, hash, field names or braces, and array elements are written back
         * to back.
         */
        public EntityIndexStringStyle() {
            setUseClassName(false);
            setUseIdentityHashCode(false);
            setUseFieldNames(false);
            setContentStart(EMPTY_STRING);
            setContentEnd(EMPTY_STRING);
            setNullText(EMPTY_STRING);
            setArrayStart(EMPTY_STRING);
            setArrayEnd(EMPTY_STRING);
            setArraySeparator(EMPTY_STRING);
            setSummaryObjectStartText(EMPTY_STRING);
            setSummaryObjectEndText(EMPTY_STRING);
            setFieldSeparator(FIELD_DELIMITER);
        }

        @Override
        public void appendDetail(StringBuffer buffer, String fieldName, Object value) {
            // Numbers and Strings are written as-is. Booleans are excluded, so true and false
            // never reach the index.
            if ((ClassUtils.isPrimitiveWrapper(value.getClass()) && !(value instanceof Boolean)) || value instanceof String) {
                super.appendDetail(buffer, fieldName, value);
            } else if (isIndexableClass(ALLOWED_FIELD_CLASSES, value, true)) {
                String recursiveToString;
                // Enums are written by their string form instead of being traversed by reflection
                if (value instanceof Enum) {
                    recursiveToString = value.toString();  // uses Enum.toString
                } else {
                    // Passing this same style instance keeps the nested output in the flat pipe
                    // format. The extra separator appended below can create empty segments, which
                    // removeDuplicateStrings later drops.
                    recursiveToString = getReflectionBuilder(value, this)
                            .setExcludeFieldNames(EXCLUDED_FIELD_NAMES)
                            .toString()
                            .toLowerCase();
                }
                buffer.append(recursiveToString);
                buffer.append(getFieldSeparator());
            }
        }

        /**
         * Each non-null element goes through the single-value rule above, so elements of types
         * outside the allowed classes are omitted.
         */
        protected void appendDetail(StringBuffer buffer, String fieldName, Collection<?> coll) {
            for(Object obj: coll){
                if (obj != null)
                    appendDetail(buffer, fieldName, obj);
            }
        }

        /**
         * Arrays follow the same per-element rule as collections, and null elements are skipped.
         */
        protected void appendDetail(StringBuffer buffer, String fieldName, Object[] array) {
            for(Object obj: array){
                if (obj != null)
                    appendDetail(buffer, fieldName, obj);
            }
        }
    }
}
