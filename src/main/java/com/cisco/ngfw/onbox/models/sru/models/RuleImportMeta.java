/*
 * Carries one imported rule's revision, gid, sid, action and ruleID, together with the group ids
 * it belonged to before and after the import. getAllGroupIDs combines both group sets into every
 * group involved, old or new.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.Pattern;

public class RuleImportMeta {

    private Integer ruleRev;
    private Integer gid;
    private Integer sid;
    private Integer ruleAction;

    /**
     * Rejects any ruleID that contains a semicolon anywhere, and the safe-HTML check with an empty
     * whitelist rejects HTML markup.
     */
    @Pattern(regexp="^((?!;).)*$", message="VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType=NgfwSafeHtml.WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String ruleID;

    /**
     * Both group sets start empty, so getAllGroupIDs works even when neither setter has been
     * called.
     */
    private Set<String> oldGroupIds = new HashSet<>();

    private Set<String> newGroupIds = new HashSet<>();

    public Integer getRuleRev() {
        return ruleRev;
    }

    public void setRuleRev(Integer ruleRev) {
        this.ruleRev = ruleRev;
    }

    public Integer getGid() {
        return gid;
    }

    public void setGid(Integer gid) {
        this.gid = gid;
    }

    public Integer getSid() {
        return sid;
    }

    public void setSid(Integer sid) {
        this.sid = sid;
    }

    public Integer getRuleAction() {
        return ruleAction;
    }

    public void setRuleAction(Integer ruleAction) {
        this.ruleAction = ruleAction;
    }

    public String getRuleID() {
        return ruleID;
    }

    public void setRuleID(String ruleID) {
        this.ruleID = ruleID;
    }

    public Set<String> getOldGroupIds() {
        return oldGroupIds;
    }

    public void setOldGroupIds(Set<String> oldGroupIds) {
        this.oldGroupIds = oldGroupIds;
    }

    public Set<String> getNewGroupIds() {
        return newGroupIds;
    }

    public void setNewGroupIds(Set<String> newGroupIds) {
        this.newGroupIds = newGroupIds;
    }

    /**
     * Returns Guava's live, read-only union view of the two current set objects. Later changes to
     * those sets show through, and a group in both sets appears once. Sets installed afterwards by
     * the setters are not seen by a view taken earlier.
     */
    public Sets.SetView<String> getAllGroupIDs() {
        return Sets.union(this.oldGroupIds, this.newGroupIds);
    }
}
