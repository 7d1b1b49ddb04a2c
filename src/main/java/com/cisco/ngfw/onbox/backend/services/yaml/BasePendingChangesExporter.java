/*
 * Configures the Jackson mapper for pending-change YAML. Four diff value classes are written
 * without their "type" property, and empty values are left out. The filter provider registered in
 * configureMapper and the mixin annotated with the same filter id only work as a pair.
 */
package com.cisco.ngfw.onbox.backend.services.yaml;

import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.util.Collection;

/**
 * Base class for exporting Pending Changes to YAML.
 * Format can be used for both clipboard and file export.
 */
public abstract class BasePendingChangesExporter extends BaseYamlExporter<Collection<BaseEntityDiff>> {

    private static final String JSON_FILTER_EXCLUDE_TYPE = "exclude_type";

    @Override
    protected void configureMapper(ObjectMapper mapper) {
        final SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        // Any class carrying this filter id is serialized with every property except the one named
        // "type".
        filterProvider.addFilter(JSON_FILTER_EXCLUDE_TYPE, SimpleBeanPropertyFilter.serializeAllExcept("type"));
        mapper.setFilterProvider(filterProvider);

        // Mixins attach the filter annotation to these diff classes without changing them, so
        // other diff classes still write "type".
        mapper.addMixIn(ReferenceUpdate.class, ExcludeTypeMixin.class);
        mapper.addMixIn(ValueDelete.class, ExcludeTypeMixin.class);
        mapper.addMixIn(ValueUpdate.class, ExcludeTypeMixin.class);
        mapper.addMixIn(ValueAdd.class, ExcludeTypeMixin.class);
        // NON_EMPTY drops nulls and empty strings, collections and maps from the output.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    @JsonFilter(JSON_FILTER_EXCLUDE_TYPE)
    private static class ExcludeTypeMixin {
        // Excludes the "type" property from serialization of the mixed-in diff classes
    }
}
