/*
 * Holds a list of InterfaceBase objects on top of Entity; unlike the other models it carries no
 * Jackson annotation, so unknown properties follow the mapper's own settings.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.util.List;

public class OnboxInterfaceWrapper extends Entity {

    private List<InterfaceBase> interfaceBaseList;

    public List<InterfaceBase> getInterfaceBaseList() {
        return interfaceBaseList;
    }

    public void setInterfaceBaseList(List<InterfaceBase> interfaceBaseList) {
        this.interfaceBaseList = interfaceBaseList;
    }

}
