/*
 * Jackson-bound date and time settings: an admin state, a description and a list of
 * CommNtpProvider entries.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CommDateTime extends SSPEntity {

    private String adminState;

    /**
     * Starts empty rather than null, so callers can iterate or add providers without a null check
     * unless the setter is given null.
     */
    private List<CommNtpProvider> commNtpProvider = new ArrayList<>();

    private String descr;

        public String getAdminState() {
            return adminState;
        }

        public void setAdminState(String adminState) {
            this.adminState = adminState;
        }

        public List<CommNtpProvider> getCommNtpProvider() { return commNtpProvider; }
        public void setCommNtpProvider(List<CommNtpProvider> commNtpProvider) { this.commNtpProvider = commNtpProvider; }

        public String getDescr() { return descr; }

        public void setDescr(String desc) { this.descr = desc; }
}
