/*
 * Jackson wrapper that holds the CommDns entries of a response; the list is null until it is set
 * or bound from JSON.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DNSSvc extends SSPEntity {

   private List<CommDns> commDns;

    public List<CommDns> getCommDns() {
        return commDns;
    }

    public void setCommDns(List<CommDns> commDns) {
        this.commDns = commDns;
    }

}
