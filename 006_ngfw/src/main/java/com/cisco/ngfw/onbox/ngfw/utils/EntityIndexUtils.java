package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExternalData;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;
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

    public static final String FIELD_DELIMITER = "|";

    private static Logger logger = LoggerFactory.getLogger(EntityIndexUtils.class);

    /**
     * Excluded subclasses of Entity from the search index.
     */
    public static final Class[] EXCLUDED_ENTITY_CLASSES = {NotDeployable.class, ExternalData.class};
    /**
     * Fields carrying any of these annotations are ignored.
     */
    public static final Class[] EXCLUDED_FIELD_ANNOTATIONS = {Relationship.class, JsonIgnore.class, FtsIgnore.class};

    /**
     * If indexing non-null and non-primitive (not a primitive wrapper) fields, only these field
     * types will be processed.
     */
    public static final Class[] ALLOWED_FIELD_CLASSES = {NestedEntity.class, Enum.class};

    /**
     * The Neo4j whole-string index has a limit of 32kb. The search index string is truncated
     * to this many chars.
     */
    public static final int MAX_STRING_SIZE = 16000;

    /**
     * Produces a lowercased, FIELD_DELIMITER separated field concatenation of an entity
     * with duplicates removed, used for indexing the entity.
     *
     * @return String tokens used in indexing
     */
    public static String toIndexString(ConfigEntity entity) {
        // Nested NestedEntity values are rendered with this same style, so the whole tree yields
        // one delimited string.
        ReflectionToStringBuilder builder = getReflectionBuilder(entity, new EntityIndexStringStyle());
        // Lowercasing before removing duplicates means tokens that differ only in case collapse
        // into one.
        String indexString = removeDuplicateStrings(builder.toString().toLowerCase());
        // The limit counts chars, not bytes; 16000 chars stays under 32kb even at two bytes per
        // char.
        if (indexString.length() > MAX_STRING_SIZE) {
            logger.error(String.format("Entity \"%s\":%s generated an abnormally large toIndexString() exceeding Neo4j limit of 32kb." +
                    " The indexString was truncated; entity fields should be re-evaluated for its large collective size",
                entity.getClass().getSimpleName(),
                entity.getUuid()
                ));
            // abbreviate puts "..." at the end, so the result is exactly MAX_STRING_SIZE chars,
            // including the ellipsis.
            return StringUtils.abbreviate(indexString, MAX_STRING_SIZE);
        }
        return indexString;
    }

    /**
     * Gets a ReflectionToStringBuilder used to produce the search index string.
     *
     * @param obj   The object used for reflection
     * @param style The ToStringStyle to use
     * @return a ReflectionToStringBuilder customized for search indexing
     */
    public static ReflectionToStringBuilder getReflectionBuilder(final Object obj, final ToStringStyle style) {
        return new ReflectionToStringBuilder(obj, style) {
            @Override
            protected boolean accept(Field field) {
                Object fieldValue = null;
                try {
                    // The value is read first so that isIndexableField can reject nulls and values
                    // of classes marked FtsIgnore.
                    fieldValue = this.getValue(field);
                    return super.accept(field) && isIndexableField(obj, field, fieldValue);

                } catch (Exception ex) {
                    logger.error(String.format("Error occurred while recursively processing toIndexString() " +
                            "for search indexing for entity: \"%s\" for \" field: \"%s\"",
                        obj.getClass().getSimpleName(),
                        field.getName()
                        ));
                    // If reading any field fails, that field is dropped rather than failing the
                    // whole index string.
                    return false;
                }
            }
        };
    }


    /**
     * Given a delimited string, removes duplicates and empty string.
     *
     * @param str A string with the appropriate delimiters
     * @return The string with duplicates removed
     */
    public static String removeDuplicateStrings(final String str) {
        // distinct keeps the first occurrence, so token order is kept. For example "a|b||a" gives
        // "a|b".
        return Arrays.stream(str.split(Pattern.quote(FIELD_DELIMITER)))
            .distinct()
            .filter((s) -> s.length() != 0)
            .collect(Collectors.joining(FIELD_DELIMITER));
    }

    /**
     * With isAllowedClasses true, obj must be an instance of at least one class; with it false, of
     * none. An empty array yields false or true respectively.
     */
    public static boolean isIndexableClass(final Class[] classes, final Object obj, boolean isAllowedClasses) {
        if (isAllowedClasses) {
            return Arrays.stream(classes)
                .anyMatch((exc) -> exc.isInstance(obj));
        } else {
            return Arrays.stream(classes)
                .noneMatch((exc) -> exc.isInstance(obj));
        }
    }


    public static boolean containsExcludedAnnotation(final Class[] annotations, final Field field) {
        return Arrays.stream(annotations)
            .anyMatch((ann) -> field.isAnnotationPresent(ann));
    }

    protected static boolean isIndexableField(final Object obj, final Field field, final Object fieldValue) {
        // Ideally, should not be null, so we return false
        if (obj == null || field == null || fieldValue == null) {
            return false;
        }
        // Value types marked FtsIgnore, such as ObjectState, are skipped wherever they appear.
        boolean isAllowedClass = !fieldValue.getClass().isAnnotationPresent(FtsIgnore.class);
        // Every field of a relationship entity is rejected, so relationship objects add no tokens.
        boolean isRelationshipEntity = obj.getClass().isAnnotationPresent(RelationshipEntity.class);
        boolean containsExcludedAnnotation = containsExcludedAnnotation(EXCLUDED_FIELD_ANNOTATIONS, field);
        // Skips the enum's ordinal number so that only its name is indexed.
        boolean isEnumOrdinalField = (obj instanceof Enum && field.getName().equals("ordinal"));

        return isAllowedClass && !isRelationshipEntity && !containsExcludedAnnotation && !isEnumOrdinalField;
    }

    /**
     * ENTITY SEARCH INDEX STYLING INFORMATION:
     * Stringifies objects for the search index string.
     * Each field is delimited by FIELD_DELIMITER
     * null objects/fields do not use the delimiter (allows space saving while searching for null attributes)
     */
    protected static class EntityIndexStringStyle extends ToStringStyle {

        private static final String EMPTY_STRING = "";

        public EntityIndexStringStyle() {
            // Each text setting is emptied so that only field values and FIELD_DELIMITER reach the
            // buffer.
            this.setUseClassName(false);
            this.setUseIdentityHashCode(false);
            this.setUseFieldNames(false);
            this.setContentStart(EMPTY_STRING);
            this.setContentEnd(EMPTY_STRING);
            this.setNullText(EMPTY_STRING); // ignores null text field completely
            this.setArrayStart(EMPTY_STRING);
            this.setArrayEnd(EMPTY_STRING);
            this.setArraySeparator(EMPTY_STRING);
            this.setSummaryObjectStartText(EMPTY_STRING);
            this.setSummaryObjectEndText(EMPTY_STRING);
            this.setFieldSeparator(FIELD_DELIMITER);
        }

        @Override
        public void appendDetail(final StringBuffer buffer, final String fieldName, final Object value) {
            // Booleans are left out because bare true/false tokens carry nothing to search on;
            // other numbers and strings print as they are.
            if (
                (ClassUtils.isPrimitiveWrapper(value.getClass()) && !(value instanceof Boolean)) ||
                    (value instanceof String)
                ) {
                super.appendDetail(buffer, fieldName, value); // default toString
            } else if (EntityIndexUtils.isIndexableClass(EntityIndexUtils.ALLOWED_FIELD_CLASSES, value, true)) {
                String recursiveToString;
                // An enum gives its toString value instead of being reflected field by field.
                if (value instanceof Enum) {
                    recursiveToString = value.toString();
                } else {
                    recursiveToString = getReflectionBuilder(value, this).toString().toLowerCase();
                }
                buffer.append(recursiveToString);
                // A separator is added after each nested value so that the tokens stay split for
                // removeDuplicateStrings.
                buffer.append(getFieldSeparator());
            }
        }

        /**
         * Each element is handled one by one, so elements of types that are not allowed are
         * dropped silently.
         */
        protected void appendDetail(final StringBuffer buffer, final String fieldName, final Collection<?> coll) {
            for (Object obj : coll) {
                if (obj != null) {
                    appendDetail(buffer, fieldName, obj);
                }
            }
        }

        protected void appendDetail(final StringBuffer buffer, final String fieldName, final Object[] array) {
            for (Object obj : array) {
                if (obj != null) {
                    appendDetail(buffer, fieldName, obj);
                }
            }
        }
    }

}
