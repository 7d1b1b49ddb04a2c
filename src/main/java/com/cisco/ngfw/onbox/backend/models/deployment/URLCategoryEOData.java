/*
 * Turns a URL category read from JSON into a record implementing SqliteObjectData. Booleans and
 * the category state become integer flags and a command token. Everything is derived in the
 * constructor, and the accessors only read and write fields.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.enums.URLCategoryState;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.codehaus.jackson.annotate.JsonCreator;

public class URLCategoryEOData extends BaseObjectEOData implements SqliteObjectData {

    private Integer index;
    private Integer deleted;
    /**
     * Read and written under the key newly_added. It is 1 only when the state is
     * URL_CATEGORY_ADDED, otherwise 0.
     */
    @JsonProperty("newly_added")
    private Integer newlyAdded;
    /**
     * Read and written under the key to_be_deleted. It is 1 only when the state is
     * URL_CATEGORY_DEPRECATED, otherwise 0.
     */
    @JsonProperty("to_be_deleted")
    private Integer toBeDeleted;
    private String state;
    private String mnemonicName;
    private String description;

    /**
     * The state must be the exact name of a URLCategoryState constant, otherwise valueOf throws.
     * The deleted value must not be null, because the ternary unboxes it. The description starts
     * as a copy of the name.
     */
    @JsonCreator
    public URLCategoryEOData(
                            @JsonProperty("name") String name,
                           @JsonProperty("id") String uuid,
                           @JsonProperty("urlCategoryId") Integer urlCategoryId,
                           @JsonProperty("deleted") Boolean deleted,
                           @JsonProperty("state") String state,
                           @JsonProperty("mnemonicName") String mnemonicName) {

        setName(name);
        setDescription(name);
        setUuid(uuid);
        setIndex(urlCategoryId);
        setDeleted(deleted ? 1 : 0);
        // Stores the state's command token rather than the state name, so the enum constant itself
        // is not kept.
        setState(URLCategoryState.valueOf(state).getCommandToken());
        setMnemonicName(mnemonicName);
        // Example: the state URL_CATEGORY_ADDED gives newlyAdded 1 and toBeDeleted 0.
        // URL_CATEGORY_DEPRECATED gives 0 and 1. Any other state gives 0 for both.
        setNewlyAdded((URLCategoryState.valueOf(state) == URLCategoryState.URL_CATEGORY_ADDED) ? 1 : 0);
        setToBeDeleted((URLCategoryState.valueOf(state) == URLCategoryState.URL_CATEGORY_DEPRECATED) ? 1 : 0);
    }

    public Integer getNewlyAdded() {
        return newlyAdded;
    }

    public void setNewlyAdded(Integer newlyAdded) {
        this.newlyAdded = newlyAdded;
    }

    public Integer getToBeDeleted() {
        return toBeDeleted;
    }

    public void setToBeDeleted(Integer toBeDeleted) {
        this.toBeDeleted = toBeDeleted;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMnemonicName() {
        return mnemonicName;
    }

    public void setMnemonicName(String mnemonicName) {
        this.mnemonicName = mnemonicName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
