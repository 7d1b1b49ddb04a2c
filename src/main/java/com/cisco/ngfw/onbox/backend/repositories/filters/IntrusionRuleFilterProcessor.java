package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.CurrentStateConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.DefaultStateConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.OverrideStateConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter Processor class that processes filter criteria conditions on an
 * intrusion rule to generate appropriate query.
 * <ul>
 * <li> A <em>IntrusionRuleFilterProcessor</em> extends the
 * {@link GenericFilterProcessor}.
 * <li> A <em>IntrusionRuleFilterProcessor</em> adds the support for filtering on
 * gid, sid, current state, default state and override state.<p>
 * It also adds support for query parts which generate the query section for
 * a subset of the filter constraints.
 * </ul>
 *
 */
public class IntrusionRuleFilterProcessor extends GenericFilterProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleFilterProcessor.class);

    /**
     * Enum for the generated query parts. It has the following query parts:
     * <ul>
     * <li> ALL_PARTS: Include all constraints in the query.
     * <li> FIRST_PART: Only include the static/DB filter constraints other than
     * current and override state.
     * <li> SECOND_PART: Includes only the current and override state constraints.
     * </ul>
     *
     */
    public enum CypherQueryParts {
        /**
         * FIRST_PART and SECOND_PART together split the constraints exactly into two halves that
         * ALL_PARTS builds all at once.
         */
        ALL_PARTS, FIRST_PART, SECOND_PART;
    }

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {

            // The operator is checked before the key, so an unsupported operator is reported even
            // when the key is also unsupported.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());

            switch (criteria.getKey().toLowerCase()) {
            case "gid":
                filterConstraints
                        .addConstraint(new PropertyConstraint("gid", criteria.getValue(), operator, "[0-9]*"));
                break;
            case "sid":
                filterConstraints
                        .addConstraint(new PropertyConstraint("sid", criteria.getValue(), operator, "[0-9]*"));
                break;
            case "defaultstate":
                filterConstraints.addConstraint(new DefaultStateConstraint(criteria.getValue(), operator));
                break;
            case "overridestate":
                filterConstraints.addConstraint(new OverrideStateConstraint(criteria.getValue(), operator));
                break;
            case "currentstate":
                filterConstraints.addConstraint(new CurrentStateConstraint(criteria.getValue(), operator));
                break;
            default:
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }

    @Override
    public String getCypherQuery() {
        return getCypherQuerySection(CypherQueryParts.ALL_PARTS);
    }

    /**
     * Generates the WHERE section of the query for subsets of filter
     * conditions like static filters (except overridestate and currentstate)
     * and(or) dynamic filterconstraints for current and override state.
     *
     * @param parts
     *            the {@link CypherQueryParts}
     * @return the generated subset of the query.
     */
    public String getCypherQuerySection(final CypherQueryParts parts) {
        if (getFilterConstraints() == null) {
            LOGGER.error("Filter Constraints are not defined, cannot generate a cypher query");
            // throw an exception
            throw new ApplicationException("GENERAL.unknownError");
        }

        if (getEntityClass() == null) {
            LOGGER.error("Class is not set, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }

        Set<FilterConstraint> relevantConstraints;
        if (parts.equals(CypherQueryParts.ALL_PARTS)) {
            relevantConstraints = getFilterConstraints().getConstraints();
        } else if (parts.equals(CypherQueryParts.FIRST_PART)) {
            relevantConstraints = new HashSet<FilterConstraint>();
            for (FilterConstraint constraint : getFilterConstraints().getConstraints()) {
                if (!(constraint instanceof OverrideStateConstraint)
                        && !(constraint instanceof CurrentStateConstraint)) {
                    relevantConstraints.add(constraint);
                }
            }
        } else {
            relevantConstraints = new HashSet<FilterConstraint>();
            for (FilterConstraint constraint : getFilterConstraints().getConstraints()) {
                if ((constraint instanceof OverrideStateConstraint) || (constraint instanceof CurrentStateConstraint)) {
                    relevantConstraints.add(constraint);
                }
            }
        }

        // Only the WHERE clause is produced; the caller's query must already bind n, d and o. The
        // set order of FIRST_PART and SECOND_PART follows hash order, so the order of clauses is
        // not fixed.
        StringBuilder cypherQueryBuilder = new StringBuilder("");
        String whereOrAnd = " WHERE ";
        int paramIndex = 0;

        for (FilterConstraint constraint : relevantConstraints) {
            cypherQueryBuilder.append(whereOrAnd);
            whereOrAnd = " AND ";
            if (constraint instanceof DefaultStateConstraint) {
                cypherQueryBuilder.append("d.");
                cypherQueryBuilder.append(constraint.getName() + " ");
                cypherQueryBuilder.append(constraint.getOperator() + " ");
                String paramName = "defaultstate" + paramIndex++;
                cypherQueryBuilder.append("{ " + paramName + " }");
                addParameter(paramName, constraint.getValues().get(0));
            } else if (constraint instanceof OverrideStateConstraint) {
                // The values "IS NULL" and "IS NOT NULL" are written into the query as text to
                // test whether o exists, and no parameter is added for them.
                if (constraint.getValues().get(0).equals("IS NULL")
                        || constraint.getValues().get(0).equals("IS NOT NULL")) {
                    cypherQueryBuilder.append("o ");
                    cypherQueryBuilder.append(constraint.getValues().get(0));

                } else {
                    cypherQueryBuilder.append("o.");
                    cypherQueryBuilder.append(constraint.getName() + " ");
                    cypherQueryBuilder.append(constraint.getOperator() + " ");
                    String paramName = "overridestate" + paramIndex++;
                    cypherQueryBuilder.append("{ " + paramName + " }");
                    addParameter(paramName, constraint.getValues().get(0));
                }
            } else if (constraint instanceof CurrentStateConstraint) {
                // The current state is the override when one exists, and otherwise the default:
                // the query is (o.x op v OR (d.x op v AND o IS NULL)).
                cypherQueryBuilder.append("(o.");
                cypherQueryBuilder.append(constraint.getName() + " " + constraint.getOperator() + " ");

                // Parameterize the constraint value
                String paramName = "currentstate" + paramIndex++;
                cypherQueryBuilder.append("{ " + paramName + " }");

                cypherQueryBuilder.append(" OR (d.");
                cypherQueryBuilder.append(constraint.getName() + " " + constraint.getOperator() + " ");

                // Parameterize the constraint value
                cypherQueryBuilder.append("{ " + paramName + " }");

                cypherQueryBuilder.append(" AND o IS NULL))");
                addParameter(paramName, constraint.getValues().get(0));
            } else {
                String paramName = constraint.getName() + paramIndex++;
                cypherQueryBuilder.append("n." + constraint.getName() + " ");
                cypherQueryBuilder.append(constraint.getOperator() + " ");
                cypherQueryBuilder.append("{ " + paramName + " }");
                Integer value = null;
                // Digit-only values are bound as Integer so they compare equal to numeric gid and
                // sid values; a value too long for an int makes parseInt throw
                // NumberFormatException.
                if (NumberUtils.isDigits(constraint.getValues().get(0))) {
                    value = Integer.parseInt(constraint.getValues().get(0));
                    addParameter(paramName, value);
                } else {
                    addParameter(paramName, constraint.getValues().get(0));
                }
            }
        }

        Utils.checkQueryForCypherInjection(cypherQueryBuilder);

        return cypherQueryBuilder.toString();
    }
}
