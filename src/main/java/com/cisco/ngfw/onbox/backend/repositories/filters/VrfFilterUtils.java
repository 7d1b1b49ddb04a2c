/*
 * Static helpers for VRF-scoped filtering: one converts criteria on name and vrfId into
 * constraints, and the others add, remove and resolve the vrfId criterion on a RepositoryParam.
 * addVrfToFilterCriteria reads the VRF id from the request attributes through
 * getParentVrfIdFromParam and appends it as a criterion. removeVRFFromFilterCriteria takes every
 * such criterion back out.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public class VrfFilterUtils {
    private static final String NAME = "name";

    private static final String VRF_ID = "vrfId";

    /**
     * Builds and returns a new FilterConstraints instead of storing it, borrowing only getOperator
     * from the given processor. Both values are lowercased, and the first unsupported key throws
     * VAL.filterNotSupported.
     */
    public static FilterConstraints toFilterConstraints(List<FilterCriteria> filterCriteria, FilterProcessor filterProcessor) {
        FilterConstraints filterConstraints = new FilterConstraints();
        FilterConstraint.Operator operator;
        PropertyConstraint propertyConstraint;
        for (FilterCriteria criterion : filterCriteria) {
            if (criterion.getKey().toLowerCase().equals(NAME)) {
                operator = filterProcessor.getOperator(criterion.getOperator().getOperator(), criterion.getValue());
                propertyConstraint = new PropertyConstraint(NAME, criterion.getValue().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else if (criterion.getKey().toLowerCase().equals(VRF_ID.toLowerCase())) {
                operator = FilterConstraint.Operator.EQUALS;  // vrfId is always matched by equality
                propertyConstraint = new PropertyConstraint(VRF_ID, criterion.getValue().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else { // Unsupported filter key
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
        return filterConstraints;
    }


    /**
     * Add up VRF Filter "vrfId:<VRF_ID>" to the filter criteria
     */
    public static <T extends RepositoryParam> void addVrfToFilterCriteria(@NotNull RepositoryParam<T> param) {
        //1.Retrieve parent VRF id from context
        String vrfId = getParentVrfIdFromParam(param);

        //2.Get up the vrf filter -- vrfId:vrfId_string
        List<FilterCriteria> originalFilterCriteria = param.getFilterCriterias();
        // A missing list is replaced with a new one and set on the param before the filter is
        // appended, so the added criterion always has a list to go into.
        if (Objects.isNull(originalFilterCriteria)) {
            originalFilterCriteria = new ArrayList<>();
            param.setFilterCriterias(originalFilterCriteria);
        }

        // Nothing checks for an existing vrfId criterion, so each call appends another one, and
        // two calls give two vrfId filters.
        FilterCriteria vrfFilter = new FilterCriteria(VRF_ID, vrfId, ":");

        //3.Add vrf filter to the list
        originalFilterCriteria.add(vrfFilter);
    }

    /**
     * remove up VRF Filter "vrfId:<VRF_ID>" from the filter criteria
     */
    public static <T extends RepositoryParam> void removeVRFFromFilterCriteria(@NotNull RepositoryParam<T> param) {
        if (Objects.nonNull(param.getFilterCriterias())) {
            // Every criterion whose key equals vrfId, ignoring case, is removed, including
            // duplicates from repeated adds; a null list is left as null.
            param.getFilterCriterias().removeIf(criterion -> StringUtils.equalsIgnoreCase(criterion.getKey(), VRF_ID));
        }
    }

    /**
     * Return VRF id from the request attributes, falling back to the default VRF id
     * when it is missing or "default".
     */
    public static <T extends RepositoryParam> String getParentVrfIdFromParam(@NotNull RepositoryParam<T> param) {
        String vrfId = param.getRequestAttribute(String.class, "vrfId");
        // A missing or empty attribute, or the literal "default", is replaced by the fixed default
        // id; any other value, such as a specific VRF id, is returned unchanged.
        if (StringUtils.isEmpty(vrfId) || StringUtils.equals(vrfId, "default")) vrfId = "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6";
        return vrfId;
    }

}
