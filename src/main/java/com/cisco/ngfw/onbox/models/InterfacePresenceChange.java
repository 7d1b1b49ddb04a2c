/*
 * Groups interfaces into three lists, removed, new and returned, which callers fill and then read
 * as one result; its API viewer annotation uses the SHORT format type.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;

import java.util.ArrayList;
import java.util.List;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.SHORT)
public class InterfacePresenceChange extends OperationalEntity {

    /**
     * All three lists start empty, so the getters return non-null until a setter passes null;
     * setters keep the given list itself and getters return the live list, so edits on either side
     * show up here.
     */
    private List<InterfaceBase> removedInterfaces = new ArrayList<>();
    private List<InterfaceBase> newInterfaces = new ArrayList<>();
    private List<InterfaceBase> returnedInterfaces = new ArrayList<>();

    /**
     * @return the removedInterfaces
     */
    public List<InterfaceBase> getRemovedInterfaces() {
        return removedInterfaces;
    }

    /**
     * @param removedInterfaces the removedInterfaces to set
     */
    public void setRemovedInterfaces(List<InterfaceBase> removedInterfaces) {
        this.removedInterfaces = removedInterfaces;
    }

    /**
     * @return the newInterfaces
     */
    public List<InterfaceBase> getNewInterfaces() {
        return newInterfaces;
    }

    /**
     * @param newInterfaces the newInterfaces to set
     */
    public void setNewInterfaces(List<InterfaceBase> newInterfaces) {
        this.newInterfaces = newInterfaces;
    }

    /**
     * @return the returnedInterfaces
     */
    public List<InterfaceBase> getReturnedInterfaces() {
        return returnedInterfaces;
    }

    /**
     * @param returnedInterfaces the returnedInterfaces to set
     */
    public void setReturnedInterfaces(List<InterfaceBase> returnedInterfaces) {
        this.returnedInterfaces = returnedInterfaces;
    }
}
