/*
 * Condition carrying a single ProductivityRank, which stays null until set; it also implements
 * DbEntityReference.
 */
package com.cisco.ngfw.onbox.models;

public class ProductivityCondition extends NestedEntity implements DbEntityReference {

    private ProductivityRank productivity;

    public ProductivityRank getProductivity() {
        return productivity;
    }

    public void setProductivity(ProductivityRank productivity) {
        this.productivity = productivity;
    }

}
