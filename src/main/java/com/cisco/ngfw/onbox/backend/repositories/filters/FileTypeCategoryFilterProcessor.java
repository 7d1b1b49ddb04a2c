/*
 * Turns a list of filter criteria into constraints, then into a Cypher query over FileTypeCategory
 * nodes and the nodes they point to. setFilterConstraints must run first: it replaces
 * filterConstraints and sets the flag that enables reference constraints. getCypherQuery joins the
 * property constraints with reference constraints built from the direction, ruleaction and
 * malwarecapabilities keys. Each reference value is bound to a numbered query parameter rather
 * than written into the text.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FileDirectionConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.ReferredMalwareCapabilityConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.ReferredRuleActionConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTypeCategoryFilterProcessor extends GenericFilterProcessor {

    private static Logger logger = LoggerFactory.getLogger(FileTypeCategoryFilterProcessor.class);
    private boolean onlyPropertyConstraints = true;
    /**
     * Set true by any of the three reference keys and never reset here; getCypherQuery builds
     * reference constraints only when it is true.
     */
    private boolean fileTypeConstraints = false; 
    private static final String NAME_FILTER = "name";
    private static final String DIRECTION_FILTER = "direction";
    private static final String RULE_ACTION_FILTER = "ruleaction";

    private static final String MALWARE_CAPABILITIES_FILTER = "malwarecapabilities";
    /**
     * Static, so the suffix keeps rising across calls and instances and parameter names within a
     * query never collide.
     */
    private static int count = 1;

    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        filterConstraints = new FilterConstraints();

        for (FilterCriteria criteria : filterCriteria) {
            // The operator comes from the inherited getOperator using both the operator and the
            // value, but only the name constraint uses it.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
            // Keys are compared lower-cased, so "RuleAction" matches "ruleaction".
            String key = criteria.getKey().toLowerCase();

            if (NAME_FILTER.equals(key)) {
                PropertyConstraint propertyConstraint = new PropertyConstraint("name", 
                        criteria.getValue().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else if (DIRECTION_FILTER.equals(key)) {
                FileDirectionConstraint propertyConstraint = new FileDirectionConstraint(criteria.getValue().toUpperCase());
                filterConstraints.addConstraint(propertyConstraint);
                onlyPropertyConstraints = false; 
                fileTypeConstraints = true;
            } else if (RULE_ACTION_FILTER.equals(key)) {
                ReferredRuleActionConstraint ruleActionConstraint = new ReferredRuleActionConstraint(criteria.getValue().toUpperCase());
                filterConstraints.addConstraint(ruleActionConstraint);
                onlyPropertyConstraints = false;
                fileTypeConstraints = true;
            } else if (MALWARE_CAPABILITIES_FILTER.equals(key)) {
                ReferredMalwareCapabilityConstraint malwareCapabilityConstraint = new ReferredMalwareCapabilityConstraint(criteria.getValue().toUpperCase());
                filterConstraints.addConstraint(malwareCapabilityConstraint);
                onlyPropertyConstraints = false;
                fileTypeConstraints = true;
            } else {
                // Any other key throws, leaving filterConstraints holding only the constraints
                // built before it.
                logger.error("Filter property not supported");
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }

    @Override
    public String getCypherQuery() {
        //For each filter get cypher query, using the filters value.
        getParameterMap().clear();
        final String matchPrefix = "MATCH (n:FileTypeCategory)-->(x) WHERE ";
        StringBuilder cypherQueryBuilder = new StringBuilder();
        final String termPrefix = "";
        String filterConstraintsProperties = getPropertyConstraints(termPrefix);
        cypherQueryBuilder.append(matchPrefix).append(filterConstraintsProperties);
        if (fileTypeConstraints) {
            StringBuilder referenceConstraints = new StringBuilder();
            // " AND " is inserted only when property text precedes the reference text.
            if (buildReferenceConstraints(referenceConstraints)) {
                if (!filterConstraintsProperties.isEmpty()) {
                    cypherQueryBuilder.append(" AND ");
                }
                cypherQueryBuilder.append(referenceConstraints);
            }
        }
        
        // The whole assembled query, including the parameter placeholders, goes through the Utils
        // check before it is returned.
        Utils.checkQueryForCypherInjection(cypherQueryBuilder);
        return cypherQueryBuilder.toString();
    }

    /**
     * Only REFERENCE constraints are rendered, joined by " AND ". The result tells the caller
     * whether anything was appended; for example, two reference constraints give "(...) AND (...)"
     * and true.
     */
    public boolean buildReferenceConstraints(StringBuilder referenceConstraints) {
        boolean referenceConstraintsFound = false;
        for (FilterConstraint constraint : filterConstraints.getConstraints()) {
            if(constraint.getConstraintType() == FilterConstraint.ConstraintType.REFERENCE) {
            StringBuilder sb = new StringBuilder();
                if (referenceConstraintsFound) {
                    sb.append(" AND ");
                }
                parameterizeReferenceConstraintValue(sb, constraint);
                referenceConstraintsFound =  true;
                referenceConstraints.append(sb);
            }
        }
        return referenceConstraintsFound;
    }
    public void parameterizeReferenceConstraintValue(StringBuilder cypherQueryBuilder,
            FilterConstraint constraint) {
        boolean multipleConstraintsFound = false;
        // Each value becomes "{ nameN } OP name", and the values are joined by OR inside one pair
        // of parentheses. For example, values X and Y on a constraint named "a.b" with count at 3
        // give "({ ab3 } OP a.b OR { ab4 } OP a.b)".
        cypherQueryBuilder.append('(');
        for (String value : constraint.getValues()) {
            if (multipleConstraintsFound) {
                cypherQueryBuilder.append(" OR ");
            }
            cypherQueryBuilder.append("{ ");
            // Dots are stripped from the name before the counter suffix is added, so "a.b" becomes
            // "ab7".
            String adjustedName = constraint.getName().replace(".", "").concat(String.valueOf(count++));
            cypherQueryBuilder.append(adjustedName);
            addParameter(adjustedName, value);
            cypherQueryBuilder.append(" } ")
                    .append(constraint.getOperator()).append(' ').append(constraint.getName());
            multipleConstraintsFound = true;
        }
        cypherQueryBuilder.append(')');
    }
    
    
}
