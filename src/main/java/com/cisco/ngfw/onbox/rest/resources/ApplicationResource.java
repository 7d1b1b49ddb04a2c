/*
 * Lists applications read-only and hides deprecated ones unless the caller filters on them
 * explicitly. getEntities scans the request's filter criteria for an "includedeprecated" key,
 * compared case-insensitively. If none is found, it appends includedeprecated:false before
 * delegating to the superclass listing.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ApplicationResource<T extends ConfigEntity> extends ConfigEntityReadOnlyResource<T> {

    @Override
    protected EntityList<T> getEntities(final Class<T> entityClass, final Collection<String> sortBy, final Long skip,
            final Long limit, final ServiceParam serviceParam) throws NGFWApplicationException {

        Boolean hasDeprecatedConstraint = false;

        // Stops at the first matching key. The caller's value, whether true or false, is kept as
        // given and no default is added.
        for (Iterator<FilterCriteria> it = serviceParam.getFilterCriterias().iterator(); it.hasNext();) {
            FilterCriteria filterCriteria = it.next();
            if ("includedeprecated".equals(filterCriteria.getKey().toLowerCase())) {
                hasDeprecatedConstraint = true;
                break;
            }
        }

        // No constraints for deprecated applications
        // Hence we add one the condition where deprecated application is false
        if (!hasDeprecatedConstraint) {
            // Appended in place to the list returned by getFilterCriterias, so that list must
            // accept add(). The same ServiceParam then carries the filter into the superclass
            // call.
            final FilterCriteria filterCriteria = new FilterCriteria("includedeprecated", "false", ":");
            serviceParam.getFilterCriterias().add(filterCriteria);
        }

        return super.getEntities(entityClass, sortBy, skip, limit, serviceParam);
    }
}
