/*
 * One condition of an application filter, combining risk, productivity and type lists, sorted tag
 * and category sets, and an optional free-text filter string. allFieldsEmpty reports whether the
 * condition constrains nothing.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

@JsonTypeIdResolver(EntityTypeResolver.class)
@NodeEntity
public class ApplicationFilterCondition extends NestedEntity  implements DbEntityReference {

    private List<RiskCondition> risks = new ArrayList<RiskCondition>();

    private List<ProductivityCondition> productivities = new ArrayList<ProductivityCondition>();

    @JsonProperty(value = "applicationTypes")
    private List<TypeCondition> types = new ArrayList<TypeCondition>();

    /**
     * Tags and categories are kept in TreeSets, so added elements must be mutually comparable.
     */
    private SortedSet<ApplicationTag> tags = new TreeSet<ApplicationTag>();

    private SortedSet<ApplicationCategory> categories = new TreeSet<ApplicationCategory>();

    /**
     * Free text may not contain HTML, semicolons or line terminators; null is allowed and is the
     * default.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String filter = null;

    public ApplicationFilterCondition() {
        super();
    }

    public List<RiskCondition> getRisks() {
        return risks;
    }

    public void setRisks(List<RiskCondition> risks) {
        this.risks = risks;
    }

    public List<ProductivityCondition> getProductivities() {
        return productivities;
    }

    public void setProductivities(List<ProductivityCondition> productivities) {
        this.productivities = productivities;
    }

    public List<TypeCondition> getTypes() {
        return types;
    }

    public void setTypes(List<TypeCondition> types) {
        this.types = types;
    }

    public SortedSet<ApplicationTag> getTags() {
        return tags;
    }

    public void setTags(SortedSet<ApplicationTag> tags) {
        this.tags = tags;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public SortedSet<ApplicationCategory> getCategories() {
        return categories;
    }

    public void setCategories(SortedSet<ApplicationCategory> categories) {
        this.categories = categories;
    }

    /**
     * Null and empty are treated alike for every field; a filter of "" counts as empty but " "
     * does not.
     */
    public boolean allFieldsEmpty() {

        return (categories == null || categories.isEmpty())
                && (productivities == null || productivities.isEmpty())
                && (risks == null || risks.isEmpty())
                && (tags == null || tags.isEmpty())
                && (types == null || types.isEmpty())
                && (filter == null || filter.isEmpty()) ;

    }

}
