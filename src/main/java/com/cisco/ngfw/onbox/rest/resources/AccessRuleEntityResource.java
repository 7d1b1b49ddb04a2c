/*
 * A prototype-scoped Spring resource for access rules that extends the inherited list filters with
 * an optional includeHitCounts query parameter.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AccessRuleEntityResource extends ContainerEntityResource {

    @Override
    protected List<FilterCriteria> getFilterCriterias() {
        List<FilterCriteria> filterCriterias = super.getFilterCriterias();
        String value = getQueryValue("includeHitCounts");
        if (value != null) {
            // Guards against a null list from the parent before appending.
            if (filterCriterias == null) {
                filterCriterias = new ArrayList<>();
            }
            // The raw parameter text becomes the value with an equals operator; for
            // ?includeHitCounts=true this adds (includeHitCounts, "true", EQUALS).
            filterCriterias.add(new FilterCriteria("includeHitCounts", value, FilterCriteria.Operator.EQUALS.getOperator()));
        }
        return filterCriterias;
    }

}
