/*
 * Reduces an ApplicationFilterCondition to an order-insensitive value: risk ranks, productivity
 * ranks, application types, tag and category UUIDs, and the filter string. Two conditions with the
 * same members in a different order, or with repeats, give equal signatures. The constructor
 * copies this state once, and equals and hashCode read only the copy, so the object works as a
 * HashMap key or HashSet element.
 */
package com.cisco.ngfw.onbox.backend.models.utils;

import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.cisco.ngfw.onbox.models.TypeCondition;

import java.util.HashSet;
import java.util.Set;

public class ApplicationFilterConditionSignature {
    private Set<RiskRank> riskRanks = new HashSet<>();
    private Set<ProductivityRank> productivityRanks = new HashSet<>();
    private Set<ApplicationType> applicationTypes = new HashSet<>();
    private Set<String> tags = new HashSet<>();
    private Set<String> cats = new HashSet<>();
    private String filter;

    /**
     * Each null collection on the condition leaves its set empty, so a null list and an empty list
     * produce equal signatures. Tags and categories are compared by UUID string rather than by
     * object equality.
     */
    public ApplicationFilterConditionSignature(ApplicationFilterCondition condition) {
        if (condition.getRisks() != null) {
            for (RiskCondition riskCondition : condition.getRisks()) {
                riskRanks.add(riskCondition.getRisk());
            }
        }
        if (condition.getProductivities() != null) {
            for (ProductivityCondition productivityCondition : condition.getProductivities()) {
                productivityRanks.add(productivityCondition.getProductivity());
            }
        }
        if (condition.getTypes() != null) {
            for (TypeCondition typeCondition : condition.getTypes()) {
                applicationTypes.add(typeCondition.getApplicationType());
            }
        }
        if (condition.getTags() != null) {
            for (ApplicationTag appTag : condition.getTags()) {
                tags.add(appTag.getUuid());
            }
        }
        if (condition.getCategories() != null) {
            for (ApplicationCategory appCat : condition.getCategories()) {
                cats.add(appCat.getUuid());
            }
        }
        filter = condition.getFilter();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (! (obj instanceof ApplicationFilterConditionSignature)) {
            return false;
        }

        ApplicationFilterConditionSignature other = (ApplicationFilterConditionSignature) obj;

        if (! riskRanks.equals(other.riskRanks)) {
            return false;
        }

        if (! productivityRanks.equals(other.productivityRanks)) {
            return false;
        }

        if (! applicationTypes.equals(other.applicationTypes)) {
            return false;
        }

        if (! tags.equals(other.tags)) {
            return false;
        }

        if (! cats.equals(other.cats)) {
            return false;
        }

        // Null-safe comparison of the filter: two null filters are equal, while a null filter and
        // a non-null one are not.
        if (filter != null) {
            return filter.equals(other.filter);
        }
        return filter == other.filter;
    }

    @Override
    public int hashCode() {
        // Combines the same six parts that equals compares, in the same order, using the
        // multiply-by-31 pattern, and a null filter adds 0. A Set's hashCode sums its element
        // hashes, so the order inside each set does not change the result, which keeps this
        // consistent with equals.
        int hash = 1;

        hash = hash * 31 + riskRanks.hashCode();
        hash = hash * 31 + productivityRanks.hashCode();
        hash = hash * 31 + applicationTypes.hashCode();
        hash = hash * 31 + tags.hashCode();
        hash = hash * 31 + cats.hashCode();
        hash = hash * 31 + ((filter == null) ? 0 : filter.hashCode());

        return hash;
    }
}
