/*
 * Builds a statistics string by letting each criterion append its own text, in array order.
 */
package com.cisco.smx.eventing.filter.criteria;

public class EventCriteriaStatistics {

    EventCriteria[] criterias;

    public EventCriteriaStatistics(EventCriteria[] criterias) {
        this.criterias = criterias;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder("");
        for (EventCriteria criteria : criterias) {
            // Null entries add nothing.
            if( criteria != null) {
    
                criteria.appendStatistics(sb);
            }
        }
        return sb.toString();
    }

}
