/*
 * Turns a processor's FilterConstraints into Cypher query text and records the values that the
 * text refers to in a shared parameter map, so that each placeholder such as { name } has a
 * matching map entry. Subclasses fill filterConstraints in setFilterConstraints and build the full
 * query in getCypherQuery, where they call getPropertyConstraints and buildReferenceConstraints to
 * render each kind of constraint. Full-text search takes a separate path: getFTSCriteria finds the
 * criterion keyed fts and sets isFTSFilter, setFTSConstraint replaces the constraints with one
 * escaped value, and getFTSQuery emits an index search call. The parameter map is not cleared
 * here, so bindings build up across every fragment this instance produces.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Base class for service specific filter Processors. It has the following parts:
 *   - Set of constraints for the filter
 *   - Map of parameters to pass to Cypher Processor
 *   - Entity Class that is used to process filters
 *   - Abstract method getCypherQuery() to construct the filter query
 */
public abstract class FilterProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterProcessor.class);

    /**
     * Package-private so that subclasses in this package can assign it in setFilterConstraints. It
     * is null until then; getFTSQuery checks for that, and getPropertyConstraints and
     * buildReferenceConstraints need it set before they are called.
     */
    FilterConstraints filterConstraints;

    private Class<?> entityClass;
    /**
     * Maps each placeholder name to the value bound to it. An entry with a name that is already
     * present replaces the earlier value, as HashMap.put does.
     */
    private final Map<String, Object> parameterMap;

    /**
     * Set to true by getFTSCriteria when it finds an fts criterion. No method here sets it back to
     * false.
     */
    public boolean isFTSFilter = false;

    public FilterProcessor() {
        parameterMap = new HashMap<>();
    }

    public FilterConstraints getFilterConstraints() {
        return filterConstraints;
    }


    public void setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<?> getEntityClass() {
        return this.entityClass;
    }

    public void addParameter(String name, Object value) {
        this.parameterMap.put(name, value);
    }

    public Map<String, Object> getParameterMap() {
        return this.parameterMap;
    }

    public abstract void setFilterConstraints(List<FilterCriteria> filterCriteria);

    /**
     * Replaces any existing constraints with a new FilterConstraints that holds only this fts
     * constraint. The value is lowercased and its operator comes from getOperator, so a comma in a
     * ':' value yields IN. If the built constraint holds anything other than exactly one value,
     * the call fails with VAL.invalidFTSFilterValue.
     */
    public FilterConstraint setFTSConstraint(FilterCriteria filterCriteria) {
        filterConstraints = new FilterConstraints();
        FilterConstraint.Operator operator = this.getOperator(filterCriteria.getOperator().getOperator(),
                filterCriteria.getValue());
        PropertyConstraint propertyConstraint = new PropertyConstraint(
               FTS_FILTER_KEY, filterCriteria.getValue().toLowerCase(), operator,
               "[\\u0080-\\u9fff\\d\\s_a-zA-Z0-9\\*.,_\\-\\!:~ ?]*");

        if (propertyConstraint.getValues().size() != 1) {
           LOGGER.error("FTS can only have one filter value");
           throw new ApplicationException("VAL.invalidFTSFilterValue");
        }

        // Puts a backslash before each ':', '!' and '~' in the single value, so a:b becomes a\:b.
        // The replacement strings double their backslashes because replaceAll treats a backslash
        // in the replacement as an escape.
        String newConstraintValue = propertyConstraint.getValues().get(0);
        newConstraintValue = newConstraintValue.replaceAll(":", "\\\\:")
                                               .replaceAll("!", "\\\\!")
                                               .replaceAll("~", "\\\\~");
        // Writes the escaped value back by index into the list returned by getValues() before the
        // constraint is stored and returned.
        propertyConstraint.getValues().set(0, newConstraintValue);
        filterConstraints.addConstraint(propertyConstraint);
        return propertyConstraint;
    }
    public abstract String getCypherQuery();

    /**
     * Requires both filterConstraints and the entity class to be set, even though the query text
     * depends only on the constraint passed in. Through constructFTSQuery it also binds the index
     * name and that constraint's first value in the parameter map.
     */
    public String getFTSQuery(FilterConstraint ftsConstraint) {
        if (getFilterConstraints() == null) {
            LOGGER.error("Filter Constraints are not defined, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }

        if (getEntityClass() == null) {
            LOGGER.error("Class is not set, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }

        StringBuilder cypherQueryBuilder = new StringBuilder();
        cypherQueryBuilder.append(constructFTSQuery(ftsConstraint));
        Utils.checkQueryForCypherInjection(cypherQueryBuilder);

        return cypherQueryBuilder.toString();
    }

    /**
     * This method transforms the user defined operator into FilterConstraint.Operator.
     * E.g. if the value is 'ab, a', this means to filter 'IN[ab, a]' to make the filter
     * just like 'ab' or 'a', so the 'Equals(:)' operation should be treated as 'IN' obviously
     * @param operator the operator that is defined
     * @param value the filter input value by the user
     * @return the Filterconstraint.Operator based on the input
     */
    public FilterConstraint.Operator getOperator(String operator, String value) {
        String equals = FilterCriteria.Operator.EQUALS.getOperator();
        if (operator.equals(equals) && StringUtils.isNotBlank(value) && value.contains(",")) {
            return FilterConstraint.Operator.IN;
        }

        // With '!', a non-blank value that contains a comma, such as "ab, a", gives NOT, the list
        // form of not-equals. Blank values skip both list checks and fall through to the
        // single-value mapping.
        String notequals = FilterCriteria.Operator.NOTEQUALS.getOperator();
        if (operator.equals(notequals) && StringUtils.isNotBlank(value) && value.contains(",")) {
            return FilterConstraint.Operator.NOT;
        }

        // Only ':', '~' and '!' map to a constraint operator. '<', '>' and any other text end in
        // VAL.operatorNotSupported.
        if (operator.equals(equals)) {
            return FilterConstraint.Operator.EQUALS;
        } else if (operator.equals(FilterCriteria.Operator.SIMILAR.getOperator())) {
            return FilterConstraint.Operator.LIKE;
        } else if (operator.equals(notequals)) {
            return FilterConstraint.Operator.NOTEQUALS;
        } else {
            throw new ApplicationException("VAL.operatorNotSupported");
        }
    }

    /**
     * Appends a placeholder named after the constraint with its dots removed, so the name a.b
     * becomes { ab }, and binds it. IN and NOT bind the whole value list; every other operator
     * binds only the first value. Two names that differ only by dots share a placeholder, and the
     * later binding wins.
     */
    public void parameterizeConstraintValue(StringBuilder cypherQueryBuilder, FilterConstraint constraint) {
        cypherQueryBuilder.append("{ ");
        String adjustedName = constraint.getName().replace(".", "");
        cypherQueryBuilder.append(adjustedName);
        cypherQueryBuilder.append(" }");
        if (constraint.getOperator().equals(FilterConstraint.Operator.IN.getOperator())
                || constraint.getOperator().equals(FilterConstraint.Operator.NOT.getOperator())) {
            this.addParameter(adjustedName, constraint.getValues());
        } else {
            this.addParameter(adjustedName, constraint.getValues().get(0));
        }
    }

    /**
     * Renders a constraint as an OR of one test per value, each with its own numbered placeholder.
     * For name tags with values x and y this gives (({ tags1 } op n.tags) OR ({ tags2 } op
     * n.tags)) and binds tags1=x and tags2=y, with the value on the left of the operator and the
     * property on the right. An empty value list gives ().
     */
    public void parameterizeConstraintName(StringBuilder cypherQueryBuilder, FilterConstraint constraint) {
        int count = 1;
        String orStr = "";
        cypherQueryBuilder.append("(");
        for (String value : constraint.getValues()) {
            cypherQueryBuilder.append(orStr);
            orStr = " OR ";
            String adjustedName = constraint.getName().replace(".", "") + Integer.toString(count++);
            this.addParameter(adjustedName, value);
            cypherQueryBuilder.append("({ ");
            cypherQueryBuilder.append(adjustedName);
            cypherQueryBuilder.append(" } ");
            cypherQueryBuilder.append(constraint.getOperator());
            cypherQueryBuilder.append(" n.");
            cypherQueryBuilder.append(constraint.getName());
            cypherQueryBuilder.append(")");
        }
        cypherQueryBuilder.append(")");
    }

    /**
     * Walks the constraints in order and skips those that are not property constraints. The first
     * one rendered gets the caller's whereOrAnd as a prefix and each later one gets AND.
     * GenericFilterProcessor passes " AND " when its MATCH text has already opened a WHERE clause,
     * and " WHERE " otherwise.
     */
    public String getPropertyConstraints(String whereOrAnd) {
        StringBuilder cypherQueryBuilder = new StringBuilder();

        // Add property constraints
        for (FilterConstraint constraint : this.getFilterConstraints().getConstraints()) {
            if (constraint.getConstraintType() == FilterConstraint.ConstraintType.PROPERTY) {
                cypherQueryBuilder.append(whereOrAnd);
                whereOrAnd = " AND ";

                // String comparisons lowercase the stored property, which matches the lowercased
                // values that constraint builders such as setFTSConstraint store.
                if (constraint.getValueType() == FilterConstraint.ValueType.STRING) {
                    // For NOT, the keyword goes before the expression and IN after it, which gives
                    // NOT LOWER(n.prop) IN { prop } with the value list bound to prop.
                    if (constraint.getOperator().equals(FilterConstraint.Operator.NOT.getOperator())) {
                        cypherQueryBuilder.append(constraint.getOperator());
                        cypherQueryBuilder.append(" ");
                    }
                    cypherQueryBuilder.append("LOWER(n.");
                    cypherQueryBuilder.append(constraint.getName());
                    cypherQueryBuilder.append(")");
                    cypherQueryBuilder.append(" ");
                    if (constraint.getOperator().equals(FilterConstraint.Operator.NOT.getOperator())) {
                        cypherQueryBuilder.append(FilterConstraint.Operator.IN.getOperator());
                    } else {
                        cypherQueryBuilder.append(constraint.getOperator());
                    }
                    cypherQueryBuilder.append(" ");
                    this.parameterizeConstraintValue(cypherQueryBuilder, constraint);
                } else if (constraint.getValueType() == FilterConstraint.ValueType.ENUM) {
                    cypherQueryBuilder.append("n.");
                    cypherQueryBuilder.append(constraint.getName());
                    cypherQueryBuilder.append(" ");
                    cypherQueryBuilder.append(constraint.getOperator());
                    cypherQueryBuilder.append(" ");
                    this.parameterizeConstraintValue(cypherQueryBuilder, constraint);
                } else if (constraint.getValueType() == FilterConstraint.ValueType.BOOLEAN) {
                    // Boolean constraints bind no parameter. A first value of "false" gives NOT
                    // n.prop; any other value tests n.prop on its own.
                    String booleanPrefix = constraint.getValues().get(0).equals("false") ? "NOT " : " ";
                    cypherQueryBuilder.append(booleanPrefix);
                    cypherQueryBuilder.append("n.");
                    cypherQueryBuilder.append(constraint.getName());
                } else if (constraint.getValueType() == FilterConstraint.ValueType.SET) {
                    this.parameterizeConstraintName(cypherQueryBuilder, constraint);
                } else {
                    // Other value types use the constraint name exactly as written, with no n.
                    // prefix, so the name must already be a complete expression.
                    cypherQueryBuilder.append(constraint.getName());
                    cypherQueryBuilder.append(" ");
                    cypherQueryBuilder.append(constraint.getOperator());
                    cypherQueryBuilder.append(" ");
                    this.parameterizeConstraintValue(cypherQueryBuilder, constraint);
                }
            }
        }

        return cypherQueryBuilder.toString();
    }

    /**
     * Appends LOWER(name) op { placeholder } for each reference constraint, joined by AND, to the
     * caller's builder. It returns whether any were written, so the caller can decide how to join
     * them to the rest of the query. No WHERE or AND is put before the first one.
     */
    public boolean buildReferenceConstraints(StringBuilder referenceConstraints) {
        boolean referenceConstraintsFound = false;
        for (FilterConstraint constraint : this.filterConstraints.getConstraints()) {
            if (constraint.getConstraintType() == FilterConstraint.ConstraintType.REFERENCE) {
               StringBuilder sb = new StringBuilder();
                if (referenceConstraintsFound) {
                    sb.append(" AND ");
                }
                sb.append("LOWER(");
                sb.append(constraint.getName());
                sb.append(") ");
                sb.append(constraint.getOperator());
                sb.append(" ");
                this.parameterizeConstraintValue(sb, constraint);
                referenceConstraintsFound = true;
                referenceConstraints.append(sb);
            }
        }

        return referenceConstraintsFound;
    }

    /**
     * Returns fixed text that calls apoc.index.search with the { indexName } and { ftsValue }
     * placeholders and -1 as its third argument. It binds indexName to ftsIndex and ftsValue to
     * the constraint's first value.
     */
    public String constructFTSQuery(FilterConstraint constraint) {
        String indexSearchAPOCQuery = "CALL apoc.index.search({ indexName },"
                                      + "{ ftsValue }, -1) YIELD node as x ";

        parameterMap.put("indexName", "ftsIndex");
        parameterMap.put("ftsValue", constraint.getValues().get(0));
        return indexSearchAPOCQuery;
   }

    /**
     * Returns the first criterion whose key equals fts, ignoring case, and sets isFTSFilter. If
     * none matches, it returns null and leaves the flag unchanged.
     */
    public FilterCriteria getFTSCriteria(List<FilterCriteria> filterCriterias) {
        for (FilterCriteria criterion : filterCriterias) {
            String filterKey = criterion.getKey().toLowerCase();
            if (filterKey.equals(FilterProcessor.FTS_FILTER_KEY)) {
                isFTSFilter = true;
                return criterion;
            }
        }

        return null;
    }

    public static final String FTS_FILTER_KEY = "fts";
}
