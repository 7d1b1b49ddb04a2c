/*
 * Turns request filter criteria for intrusion rules into constraint objects, then renders them as
 * a Cypher WHERE clause with named parameters. setFilterConstraints replaces the stored
 * FilterConstraints, and the entity class must also be set before getCypherQuerySection runs, or
 * it throws. The query can be built whole or split in two: the first part holds constraints that
 * read d. or n. properties, the second holds the override and current-state constraints that read
 * o. properties. Each bound value is registered through addParameter under the same name that
 * appears in the returned text.
 */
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

public class IntrusionRuleFilterProcessor extends GenericFilterProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleFilterProcessor.class);

    /**
     * Picks which constraints getCypherQuerySection renders: all of them, all except the override
     * and current-state ones, or only those two kinds.
     */
    public enum CypherQueryParts {
        ALL_PARTS, FIRST_PART, SECOND_PART
    }

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // A fresh container is built on each call, so constraints from an earlier call are
        // dropped; an empty list leaves it empty, and the later query text is then the empty
        // string.
        this.filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {
            // The operator is resolved before the key is checked, so it is computed even for a key
            // that then fails as unsupported.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
            // Keys match in any case, e.g. "SID" and "sid" both give a sid constraint; any other
            // key throws VAL.filterNotSupported and stops the loop.
            switch (criteria.getKey().toLowerCase()) {
                case "gid":
                    // gid and sid carry the pattern "[0-9]*" as a fourth argument; defaultstate,
                    // overridestate and currentstate get their own constraint classes, which
                    // getCypherQuerySection tells apart with instanceof.
                    filterConstraints.addConstraint(new PropertyConstraint("gid", criteria.getValue(), operator, "[0-9]*"));
                    break;
                case "sid":
                    filterConstraints.addConstraint(new PropertyConstraint("sid", criteria.getValue(), operator, "[0-9]*"));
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

    /**
     * We override the method present in the parent class to ensure that all the
     * filter constraints are present before generating a cypher query.
     */
    @Override
    public String getCypherQuery() {
        return getCypherQuerySection(CypherQueryParts.ALL_PARTS);
    }

    public String getCypherQuerySection(CypherQueryParts parts) {
        // Both checks throw the same generic error, so the log line is the only way to tell which
        // precondition failed.
        if (this.getFilterConstraints() == null) {
            LOGGER.error("Filter Constraints are not defined, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }
        if (this.getEntityClass() == null) {
            LOGGER.error("Class is not set, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }
        Set<FilterConstraint> relevantConstraints;
        if (parts.equals(CypherQueryParts.ALL_PARTS)) {
            relevantConstraints = this.getFilterConstraints().getConstraints();
        } else if (parts.equals(CypherQueryParts.FIRST_PART)) {
            // Both partial sets are built by scanning every constraint with opposite tests, so the
            // two parts never share a constraint and together cover all of them.
            relevantConstraints = new HashSet<>();
            for (FilterConstraint constraint : this.getFilterConstraints().getConstraints()) {
                if (!(constraint instanceof OverrideStateConstraint)
                        && !(constraint instanceof CurrentStateConstraint)) {
                    relevantConstraints.add(constraint);
                }
            }
        } else {
            relevantConstraints = new HashSet<>();
            for (FilterConstraint constraint : this.getFilterConstraints().getConstraints()) {
                if (constraint instanceof OverrideStateConstraint || constraint instanceof CurrentStateConstraint) {
                    relevantConstraints.add(constraint);
                }
            }
        }

        StringBuilder cypherQueryBuilder = new StringBuilder("");
        String whereOrAnd = " WHERE ";
        // One counter numbers every bound parameter across all kinds, e.g. a gid constraint
        // followed by a defaultstate constraint gives gid0 and defaultstate1. The numbering
        // follows the set's iteration order, and the IS NULL branch takes no number.
        int paramIndex = 0;
        for (FilterConstraint constraint : relevantConstraints) {
            // The first rendered constraint opens with WHERE and each later one joins with AND;
            // with no constraints nothing is appended and the method returns the empty string.
            cypherQueryBuilder.append(whereOrAnd);
            whereOrAnd = " AND ";
            if (constraint instanceof DefaultStateConstraint) {
                cypherQueryBuilder.append("d.");
                cypherQueryBuilder.append(constraint.getName() + " ");
                cypherQueryBuilder.append(constraint.getOperator() + " ");
                // Each constraint binds its own numbered parameter, so a second constraint of the
                // same kind keeps its own value.
                String paramName = "defaultstate" + paramIndex++;
                cypherQueryBuilder.append("{ " + paramName + " }");
                addParameter(paramName, constraint.getValues().get(0));
            } else if (constraint instanceof OverrideStateConstraint) {
                // A value of exactly "IS NULL" or "IS NOT NULL" is written into the text as a test
                // on o itself, ignoring the operator and binding no parameter; any other value
                // compares a property of o.
                if (constraint.getValues().get(0).equals("IS NULL") || constraint.getValues().get(0).equals("IS NOT NULL")) {
                    cypherQueryBuilder.append("o ");
                    cypherQueryBuilder.append((String) constraint.getValues().get(0));
                } else {
                    cypherQueryBuilder.append("o.");
                    cypherQueryBuilder.append(constraint.getName() + " ");
                    cypherQueryBuilder.append(constraint.getOperator() + " ");
                    String paramName = "overridestate" + paramIndex++;
                    cypherQueryBuilder.append("{ " + paramName + " }");
                    addParameter(paramName, constraint.getValues().get(0));
                }
            } else if (constraint instanceof CurrentStateConstraint) {
                // The current state is the override when one exists, otherwise the default. This
                // gives "(o.x op {currentstateN} OR (d.x op {currentstateN} AND o IS NULL))".
                String paramName = "currentstate" + paramIndex++;
                cypherQueryBuilder.append("(o.");
                cypherQueryBuilder.append(constraint.getName() + " " + constraint.getOperator() + " ");
                cypherQueryBuilder.append("{ " + paramName + " }");
                cypherQueryBuilder.append(" OR (d.");
                cypherQueryBuilder.append(constraint.getName() + " " + constraint.getOperator() + " ");
                cypherQueryBuilder.append("{ " + paramName + " }");
                cypherQueryBuilder.append(" AND o IS NULL))");
                // One parameter serves both comparisons, so it is registered once, after both
                // placeholders are written.
                addParameter(paramName, constraint.getValues().get(0));
            } else {
                String paramName = constraint.getName() + paramIndex++;
                cypherQueryBuilder.append("n." + constraint.getName() + " ");
                cypherQueryBuilder.append(constraint.getOperator() + " ");
                cypherQueryBuilder.append("{ " + paramName + " }");

                Integer value = null;
                // All-digit values are bound as Integer, e.g. "1000" binds 1000, while text such
                // as "abc" or "-5" is bound as the original object. A digit string beyond the int
                // range makes parseInt throw NumberFormatException.
                if (NumberUtils.isDigits((String) constraint.getValues().get(0))) {
                    value = Integer.parseInt((String) constraint.getValues().get(0));
                    addParameter(paramName, value);
                } else {
                    addParameter(paramName, constraint.getValues().get(0));
                }

            }
        }
        // Reject queries that contain injected cypher code.
        Utils.checkQueryForCypherInjection(cypherQueryBuilder);
        return cypherQueryBuilder.toString();
    }

}
