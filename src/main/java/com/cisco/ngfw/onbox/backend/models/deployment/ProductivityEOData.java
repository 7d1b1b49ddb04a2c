package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.ProductivityRank;

/**
 * A business relevance (productivity) level of an application entry, written as its number.
 */
public class ProductivityEOData {

    private Integer productivity;

    public ProductivityEOData(ProductivityRank productivityRank) {
        this.productivity = productivityRank.getProductivity();
    }

    public ProductivityEOData(ProductivityCondition productivityCondition) {
        this(productivityCondition.getProductivity());
    }

    public Integer getProductivity() {
        return productivity;
    }

    public void setProductivity(Integer productivity) {
        this.productivity = productivity;
    }
}
