package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter Processor class that is extended to process filter criteria type conditions
 * to generate the appropriate query.
 * <ul>
 * <li> Builds a cypher query based on the passed filterCriteria type conditions.
 * <li> Creates the corresponding constraints ({@link FilterConstraints} and sets
 * the property value to use in the query.
 * <p>
 * </ul>
 *
 */
public class GenericFilterProcessor extends FilterProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericFilterProcessor.class);

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Only "name" is supported, and its value is lower-cased to match the LOWER(n.name)
        // comparison built later.
        filterConstraints = new FilterConstraints();
        for (FilterCriteria criterion : filterCriteria) {
            filterConstraints.addConstraint(processSingleConstraint(criterion));
        }
    }

    public FilterConstraint processSingleConstraint(FilterCriteria criterion) {
        // We only support name , so that we can query the name index
        // other property values can be supported in subclasses
        if (criterion.getKey().toLowerCase().equals("name")) {
            FilterConstraint.Operator operator = getOperator(criterion.getOperator().getOperator(), criterion.getValue());
            return new PropertyConstraint("name", criterion.getValue().toLowerCase(), operator);
        } else {
            throw new ApplicationException("VAL.filterNotSupported");
        }
    }

    @Override
    public String getCypherQuery() {

        if (getFilterConstraints() == null) {
            LOGGER.error("Filter Constraints are not defined, cannot generate a cypher query");
            // throw an exception
            throw new ApplicationException("GENERAL.unknownError");
        }

        if (getEntityClass() == null) {
            LOGGER.error("Class is not set, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }

        // The node label is the entity's simple class name, so classes with the same simple name
        // in different packages map to the same label.
        StringBuilder cypherQueryBuilder = new StringBuilder(String.format("MATCH (n:%s)", getEntityClass().getSimpleName()));
        String whereOrAnd = " WHERE ";

        // A config entity is shown only if nothing points to it through PREDECESSOR and it has no
        // outgoing PREDECESSOR marked DEL. Property constraints are then joined with AND after
        // this filter.
        if (ConfigEntity.class.isAssignableFrom(getEntityClass())) {
            // will return only entities which are not in deleted/add state.
            cypherQueryBuilder.append(
                    " WHERE ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()))");
            whereOrAnd = " AND ";
        }
        cypherQueryBuilder.append(getPropertyConstraints(whereOrAnd));

        Utils.checkQueryForCypherInjection(cypherQueryBuilder);

        return cypherQueryBuilder.toString();
    }

}
