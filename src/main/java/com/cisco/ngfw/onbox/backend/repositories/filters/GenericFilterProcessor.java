package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.BooleanConstraint;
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
 * Define a GenericFilterProcessor that handles common FilterProcessor methods for a
 * Generic Entity. The common implementation will work for most of the entities. For
 * specific cases, Entity specific filter processor can be created by extending this
 * class or the abstract base FilterProcessor and override the specific functionality
 * that relies on Entity schema.
 */
public class GenericFilterProcessor extends FilterProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericFilterProcessor.class);

    protected static final String IS_SYSTEM_DEFINED = "isSystemDefined";

    private static final String VRF_ID = "vrfId";

    public GenericFilterProcessor() {
        super();
    }
    /**
     * Build the filter constraints from the given criteria, skipping vrfId.
     *
     * A name filter becomes a property constraint on the lowercased value, compared
     * against LOWER(n.name).
     *
     * For isSystemDefined, treat it as boolean search.
     *      MATCH (n:NodeName) where n.isSystemDefined ... or
     *      MATCH (n:NodeName) where NOT n.isSystemDefined ...
     *
     */
    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Each call replaces the previous constraints, so criteria do not accumulate across calls.
        filterConstraints = new FilterConstraints();

        for (FilterCriteria criterion : filterCriteria) {
            // vrfId criteria are dropped silently; any key other than name or isSystemDefined
            // reaches processSingleConstraint and is rejected there.
            if (criterion.getKey().toLowerCase().equals(VRF_ID.toLowerCase())) {
                continue;
            }

            this.filterConstraints.addConstraint(this.processSingleConstraint(criterion));
        }
    }

    public FilterConstraint processSingleConstraint(FilterCriteria criterion) {
        if (criterion.getKey().toLowerCase().equals("name")) {
            FilterConstraint.Operator operator = this.getOperator(criterion.getOperator().getOperator(),
                    criterion.getValue());
            PropertyConstraint propertyConstraint = new PropertyConstraint("name",
                                                                        criterion.getValue().toLowerCase(),
                                                                        operator);
            return propertyConstraint;
        } else if (criterion.getKey().toLowerCase().equals(IS_SYSTEM_DEFINED.toLowerCase())) {

            String value = criterion.getValue().toLowerCase();
            // Only "true" or "false", in any case, are accepted; the lowercased value is stored so
            // that the "false" check in getPropertyConstraints matches.
            if (!"false".equals(value) && !"true".equals(value)) {
                throw new ApplicationException("VAL.invalidBooleanQueryParam", IS_SYSTEM_DEFINED);
            }

            FilterConstraint.Operator operator = this.getOperator(criterion.getOperator().getOperator(),
                    criterion.getValue());

            return new BooleanConstraint("isSystemDefined", value, operator);
        } else {
            throw new ApplicationException("VAL.filterNotSupported");
        }
    }

    @Override
    public String getCypherQuery() {
        if (getFilterConstraints() == null) {
            LOGGER.error("Filter Constraints are not defined, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }

        if (getEntityClass() == null) {
            LOGGER.error("Class is not set, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }

        // The node label is the entity class's simple name, so the label in the graph must match
        // the Java class name.
        StringBuilder cypherQueryBuilder =
                new StringBuilder(String.format("MATCH (n:%s)",
                                        this.getEntityClass().getSimpleName()));

        String whereOrAnd = " WHERE ";
        if (ConfigEntity.class.isAssignableFrom(getEntityClass())) {
            // If the entity follows the generic trunk versioning model, then add a constraint
            // that the node is not marked for deletion and also get the latest version of each
            // node to be retrieved.
            cypherQueryBuilder.append(" WHERE ((NOT (n)<-[:PREDECESSOR]-())" +
                        " AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()))");
            // The versioning clause has already opened WHERE, so the property constraints must
            // continue with AND.
            whereOrAnd = " AND ";
        }

        cypherQueryBuilder.append(getPropertyConstraints(whereOrAnd));

        // The check runs after all clauses have been appended, so it sees the complete query.
        Utils.checkQueryForCypherInjection(cypherQueryBuilder);

        return cypherQueryBuilder.toString();
    }
}
