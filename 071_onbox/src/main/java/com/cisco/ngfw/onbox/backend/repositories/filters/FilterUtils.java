package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.HashMap;
import java.util.List;

public class FilterUtils {


    /**
     * Constructs Dao filters from the list of customized filter criteria in to SQL
     * Query format. Used in Neo4J DAOS to get Dao level filters.
     * 
     * @param filterCriteria
     *            : List of filter criteria
     * @return Filters corresponding to DAO level filters are returned from the given
     *         query criteria
     */
    public static HashMap<String, String> convertNeo4jFilterToSQL(List<FilterCriteria> filterCriteria) {
        // Keys are the SQL operator fragments, so two criteria with the same operator overwrite
        // each other and only the last value is kept.
        HashMap<String, String> filterValue = new HashMap<String, String>();
        for (FilterCriteria criteria : filterCriteria) {
            // Only "name" is allowed, in any case, and it must have a non-null value; anything
            // else rejects the whole list.
            if (!criteria.getKey().toLowerCase().equals("name") || criteria.getValue() == null) {
                throw new ApplicationException("VAL.filterNotSupported");
            } else {
                String operator = criteria.getOperator().getOperator();
                String value = criteria.getValue();
                if (operator.equals(":")) {
                    filterValue.put("=?", value);
                } else if (operator.equals("!")) {
                    filterValue.put("!=?", value);
                } else if (operator.equals("~")) {
                    filterValue.put(" LIKE ?", value);
                } else {
                    throw new ApplicationException("VAL.operatorNotSupported");
                }
            }
        }
        return filterValue;
    }

}
