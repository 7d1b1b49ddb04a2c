/*
 * A URL reputation level with an index and a 0 to 100 percentage range, all required, plus an
 * unknown value hidden from JSON. Unlike URLCategory, equality rests only on name and uuid. The
 * index and percentages can therefore change without affecting equality or the hash.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

@EOTypeInfo(eoType = "URLReputation")
public class URLReputation extends ConfigEntity implements NonUserData, ExportToSqlite {

    private static final int START_PERCENTAGE = 0;
    private static final int END_PERCENTAGE = 100;
    private static final int URL_REP_NAME_MAX_LEN = 128;

    @NotNull
    @Range(min = 0, message = "VAL.invalidRange")
    private Integer index;

    @NotNull
    @Range(min = START_PERCENTAGE, max = END_PERCENTAGE, message = "VAL.invalidRange")
    private Integer startPercentage;

    @NotNull
    @Range(min = START_PERCENTAGE, max = END_PERCENTAGE, message = "VAL.invalidRange")
    private Integer endPercentage;

    @JsonIgnore
    private Integer unknown;

    /**
     * @param index - risk level index
     * @param name - reputation name
     * @param startPercentage - start of the range
     * @param endPercentage - end of the range
     */
    public URLReputation(Integer index, String name, Integer startPercentage, Integer endPercentage) {
        // Stores the values as given. The constructor does not compare startPercentage with
        // endPercentage.
        this.index = index;
        this.name = name;
        this.startPercentage = startPercentage;
        this.endPercentage  = endPercentage;
    }

    public URLReputation() { }

    public Integer getUnknown() {
        return unknown;
    }

    public void setUnknown(Integer unknown) {
        this.unknown = unknown;
    }

    public boolean userEditable() {
        // URL reputations are not editable by users
        return false;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    @NotNull
    @Length(max = URL_REP_NAME_MAX_LEN, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        return name;
    }

    public Integer getStartPercentage() {
        return startPercentage;
    }

    public void setStartPercentage(Integer startPercentage) {
        this.startPercentage = startPercentage;
    }

    public Integer getEndPercentage() {
        return endPercentage;
    }

    public void setEndPercentage(Integer endPercentage) {
        this.endPercentage = endPercentage;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns early when both references are the same object. The instanceof test below then
        // returns false for null.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof URLReputation)) {
            return false;
        }
        URLReputation u = (URLReputation) obj;

        // Two new reputations with the same name and a null uuid compare equal, because
        // Objects.equals treats two nulls as equal.
        return Objects.equals(this.name, u.getName()) && Objects.equals(this.getUuid(), u.getUuid());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two values that equals compares, so equal objects get equal hashes.
        return Objects.hash(this.name, this.getUuid());
    }

}
