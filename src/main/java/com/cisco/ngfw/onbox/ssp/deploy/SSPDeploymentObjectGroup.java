/*
 * Holds an ordered list of entities of one concrete class; the list itself is returned, so callers
 * change the same storage the iterator walks.
 */
package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.models.Entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SSPDeploymentObjectGroup<T extends Entity> {
    private List<T> objList = new ArrayList<>();

    public void addObject(T obj) {
        objList.add(obj);
    }

    public List<T> getObjList() {
        return objList;
    }

    public Iterator<T> getObjIterator() {
        return objList.iterator();
    }

}
