/*
 * A community list entry that names its community values directly and carries three boolean flags,
 * each starting as false. Validation needs at least one community string and non-null flags.
 */
package com.cisco.ngfw.onbox.models.communitylist;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The type Standard community entry.
 *
 */
public class StandardCommunityEntry extends CommunityEntryBase {

    /**
     * This check has no custom message, so a null list reports the validator's default not-null
     * text, unlike the flags below. An empty list fails with VAL.atLeastOneEntryRequired. The
     * strings themselves are not validated here.
     */
    @NotNull
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    private List<String> communities = new ArrayList<>();

    @NotNull(message = "VAL.nullValue")
    private Boolean internet = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean noAdvertise = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean noExport = Boolean.FALSE;

    public List<String> getCommunities() {
        return communities;
    }

    public void setCommunities(List<String> communities) {
        this.communities = communities;
    }

    /**
     * Returns the boxed value as stored. After setInternet(null) it returns null, so a caller that
     * unboxes it must check for null first; the same holds for the other two flags.
     */
    public Boolean isInternet() {
        return internet;
    }

    public void setInternet(Boolean internet) {
        this.internet = internet;
    }

    public Boolean isNoAdvertise() {
        return noAdvertise;
    }

    public void setNoAdvertise(Boolean noAdvertise) {
        this.noAdvertise = noAdvertise;
    }

    public Boolean isNoExport() {
        return noExport;
    }

    public void setNoExport(Boolean noExport) {
        this.noExport = noExport;
    }

}
