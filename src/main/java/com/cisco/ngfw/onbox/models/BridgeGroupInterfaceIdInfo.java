/*
 * Returns two lists in one response: bridge group ids as integers and recycled ids as strings.
 * Both start empty, so the getters return a list rather than null unless a setter was given null.
 * Nothing links the two lists or checks for duplicates.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;

@Deprecated
/**
 * Model for returning unique and recycled IDs in a set in a single response.
 */
public class BridgeGroupInterfaceIdInfo extends ManagementEntity {

    private List<Integer> bridgeGroupIds = new ArrayList<Integer>();
    private List<String> recycledBridgeGroupIds = new ArrayList<String>();

    public List<Integer> getBridgeGroupIds() {
        return bridgeGroupIds;
    }

    public void setBridgeGroupIds(List<Integer> bridgeGroupIds) {
        this.bridgeGroupIds = bridgeGroupIds;
    }

    public List<String> getRecycledBridgeGroupIds() {
        return recycledBridgeGroupIds;
    }

    public void setRecycledBridgeGroupIds(List<String> recycledBridgeGroupIds) {
        this.recycledBridgeGroupIds = recycledBridgeGroupIds;
    }

}
