/*
 * Records the outcome of a custom rules file import as a job history entry, keeping six sets of
 * rule strings: added, updated, deleted, skipped, associated and unassociated. The sets are the
 * stored state and are hidden from JSON. Each summary getter, such as getAdded, wraps its matching
 * set in a fresh RuleImportSummaryEntry that carries the set and its size, and clients see that
 * entry. Summary getters derive their result from the sets alone, so replacing a set with
 * setAddedRules or its siblings changes what the matching summary getter returns.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.converters.RuleImportSummaryEntryConverter;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.neo4j.ogm.annotation.typeconversion.Convert;

/**
 * Represents a custom rule file import JobHistory entity.  Includes stats from the rule import process.
 *
 */
public class JobHistoryCustomRulesFileImport extends JobHistoryEntity
{
    /**
     * Summary views are marked transient and converted by RuleImportSummaryEntryConverter; the
     * same pattern repeats for the other five outcome fields below.
     */
    @Convert(RuleImportSummaryEntryConverter.class)
    @Transient
    private RuleImportSummaryEntry added;
    @JsonIgnore
    private Set<String> addedRules = new HashSet<>();

    @Convert(RuleImportSummaryEntryConverter.class)
    @Transient
    private RuleImportSummaryEntry updated;
    @JsonIgnore
    private Set<String> updatedRules = new HashSet<>();

    @Convert(RuleImportSummaryEntryConverter.class)
    @Transient
    private RuleImportSummaryEntry deleted;
    @JsonIgnore
    private Set<String> deletedRules = new HashSet<>();

    @Convert(RuleImportSummaryEntryConverter.class)
    @Transient
    private RuleImportSummaryEntry skipped;
    @JsonIgnore
    private Set<String> skippedRules = new HashSet<>();

    @Convert(RuleImportSummaryEntryConverter.class)
    @Transient
    private RuleImportSummaryEntry associated;
    @JsonIgnore
    private Set<String> associatedRules = new HashSet<>();

    @Convert(RuleImportSummaryEntryConverter.class)
    @Transient
    private RuleImportSummaryEntry unassociated;
    @JsonIgnore
    private Set<String> unassociatedRules = new HashSet<>();

    /**
     * Builds a new entry on each call from the current addedRules, so the count is the set's size
     * at that moment. The entry holds the same set object rather than a copy.
     */
    public RuleImportSummaryEntry getAdded() {
        return new RuleImportSummaryEntry(getAddedRules());
    }

    public void setAdded(RuleImportSummaryEntry added) {
        this.added = added;
    }

    public Set<String> getAddedRules() {
        return addedRules;
    }

    public void setAddedRules(Set<String> addedRules) {
        this.addedRules = addedRules;
    }

    public RuleImportSummaryEntry getUpdated() {
        return new RuleImportSummaryEntry(getUpdatedRules());
    }

    public void setUpdated(RuleImportSummaryEntry updated) {
        this.updated = updated;
    }

    public Set<String> getUpdatedRules() {
        return updatedRules;
    }

    public void setUpdatedRules(Set<String> updatedRules) {
        this.updatedRules = updatedRules;
    }

    public RuleImportSummaryEntry getDeleted() {
        return new RuleImportSummaryEntry(getDeletedRules());
    }

    public void setDeleted(RuleImportSummaryEntry deleted) {
        this.deleted = deleted;
    }

    public Set<String> getDeletedRules() {
        return deletedRules;
    }

    public void setDeletedRules(Set<String> deletedRules) {
        this.deletedRules = deletedRules;
    }

    public RuleImportSummaryEntry getSkipped() {
        return new RuleImportSummaryEntry(getSkippedRules());
    }

    public void setSkipped(RuleImportSummaryEntry skipped) {
        this.skipped = skipped;
    }

    public Set<String> getSkippedRules() {
        return skippedRules;
    }

    public void setSkippedRules(Set<String> skippedRules) {
        this.skippedRules = skippedRules;
    }

    public RuleImportSummaryEntry getAssociated() {
        return new RuleImportSummaryEntry(getAssociatedRules());
    }

    public void setAssociated(RuleImportSummaryEntry associated) {
        this.associated = associated;
    }

    public Set<String> getAssociatedRules() {
        return associatedRules;
    }

    public void setAssociatedRules(Set<String> associatedRules) {
        this.associatedRules = associatedRules;
    }

    public RuleImportSummaryEntry getUnassociated() {
        return new RuleImportSummaryEntry(getUnassociatedRules());
    }

    public void setUnassociated(RuleImportSummaryEntry unassociated) {
        this.unassociated = unassociated;
    }

    public Set<String> getUnassociatedRules() {
        return unassociatedRules;
    }

    public void setUnassociatedRules(Set<String> unassociatedRules) {
        this.unassociatedRules = unassociatedRules;
    }

    /**
     * Serializable summary of one outcome category: the rule set plus its count, tagged with a
     * fixed type string.
     */
    public static class RuleImportSummaryEntry implements Serializable {
        private final String type = "customrulesfileimportsummaryentry";
        /**
         * Set once from rules.size() in the constructor and not recomputed when the shared set
         * later changes, so it can fall behind the set; setCount overwrites it directly.
         */
        private int count;
        private Set<String> rules;

        public RuleImportSummaryEntry() { count = 0; }
        /**
         * With a null set, count stays at 0 and rules stays null; a set holding three rules gives
         * count 3.
         */
        public RuleImportSummaryEntry(@NotNull Set<String> rules) {
            this.rules = rules;
            if (rules != null) {
                this.count = rules.size();
            }
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public Set<String> getRules() {
            return rules;
        }

        public void setRules(Set<String> rules) {
            this.rules = rules;
        }

        public String getType() {
            return type;
        }
    }
}
