/*
 * Buckets entities by their exact runtime class and creates a group the first time a class is
 * seen; the SSP generator then turns each bucket into one config entry.
 */
package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.models.Entity;

import java.util.HashMap;
import java.util.Map;

class SSPDeploymentObjectGroupContainer {

    private Map<Class<?>, SSPDeploymentObjectGroup<?>> objGrpMap = new HashMap<>();

    @SuppressWarnings("unchecked")
    public void addObject(Entity obj) {
        // Keyed on getClass(), so subclasses land in separate groups.
        SSPDeploymentObjectGroup objGrp = objGrpMap.get(obj.getClass());
        if (null == objGrp) {
            objGrp = new SSPDeploymentObjectGroup<>();
            objGrpMap.put(obj.getClass(), objGrp);
        }
        objGrp.addObject(obj);
    }

    public Map<Class<?>, SSPDeploymentObjectGroup<?>> getObjGrpMap() {
        return objGrpMap;
    }

}
