/*
 * A URL category defined by its numeric id, name, mnemonic name, type, deleted flag and state.
 * Validation requires all six, and userEditable reports false. equals and hashCode compare those
 * six values and ignore the uuid, so two separately built copies with the same data are equal.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.URLCategoryState;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

@EOTypeInfo(eoType ="CloudCategory")
public class URLCategory extends ConfigEntity implements NonUserData, ExportToSqlite {
    /**
     * This is the {max} bound of the name length constraint. A name longer than 128 characters
     * fails with a message such as VAL.stringTooLong|<value>|128.
     */
    private static final int URL_CAT_NAME_MAX_LEN = 128;
    public static final String AUP_CATEGORY_TYPE = "aup_cats";
    public static final String THREAT_CATEGORY_TYPE = "threat_cats";

    @NotNull
    @Range(min = 0, message = "VAL.invalidRange")
    private Integer urlCategoryId;

    @NotNull
    private Boolean deleted;

    @NotNull
    private URLCategoryState state;

    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String mnemonicName;

    /*
     * Either AUP_CATEGORY_TYPE or THREAT_CATEGORY_TYPE.
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @JsonIgnore
    private String urlCategoryType;

    /**
     * Stores each argument as given with no checks; the int id is boxed into the Integer field.
     */
    public URLCategory(int urlCategoryId, String name, String mnemonicName, String urlCategoryType,
            Boolean deleted, URLCategoryState state) {
        this.urlCategoryId = urlCategoryId;
        this.name = name;
        this.mnemonicName = mnemonicName;
        this.urlCategoryType = urlCategoryType;
        this.deleted = deleted;
        this.state = state;
    }

    public URLCategory() { }

    public boolean userEditable() {
        // URL categories are not editable by users
        return false;
    }

    public Integer getUrlCategoryId() {
        return urlCategoryId;
    }

    public void setUrlCategoryId(Integer urlCategoryId) {
        this.urlCategoryId = urlCategoryId;
    }

    /**
     * The constraints sit on the overriding getter, so a validator reads the name through it. The
     * pattern is the same no-semicolon rule used on the other strings.
     */
    @Override
    @NotNull
    @Length(max = URL_CAT_NAME_MAX_LEN, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        return name;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public String getMnemonicName() {
        return mnemonicName;
    }

    public void setMnemonicName(String mnemonicName) {
        this.mnemonicName = mnemonicName;
    }

    public String getUrlCategoryType() {
        return urlCategoryType;
    }

    public void setUrlCategoryType(String urlCategoryType) {
        this.urlCategoryType = urlCategoryType;
    }

    public URLCategoryState getState() {
        return state;
    }

    public void setState(URLCategoryState state) {
        this.state = state;
    }

    /**
     * Hashes the same six fields that equals compares, so equal categories give equal hashes.
     * Objects.hash accepts null fields.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.mnemonicName, this.deleted, this.urlCategoryId,
                this.urlCategoryType, this.state);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is also false for null, so no separate null check is needed. An instance of a
        // subclass can still compare equal.
        if (!(obj instanceof URLCategory)) {
            return false;
        }
        URLCategory other = (URLCategory) obj;
        return Objects.equals(this.name, other.name) &&
                Objects.equals(this.mnemonicName, other.mnemonicName) &&
                Objects.equals(this.deleted, other.deleted) &&
                Objects.equals(this.urlCategoryId, other.urlCategoryId) &&
                Objects.equals(this.urlCategoryType, other.urlCategoryType) &&
                Objects.equals(this.state, other.state);
    }
}
