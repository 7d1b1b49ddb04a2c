/*
 * Records each imported VRF's name and id in an import-context map after the base pre-conversion
 * step, so routing objects imported later can resolve their parent VRF by name.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class VirtualRouterCfgImportHandler extends ConfigImportHandlerBase<VirtualRouter> {

    /**
     * Same string as the routing import handler's key, so both handlers read and write one shared
     * map.
     */
    public static final String VIRTUAL_ROUTER_REF_MAP_KEY = "VRFKEY";

    @Override
    protected boolean processImportedEntityBeforeConvert(Class<? extends VirtualRouter> modelClass,
                                                             JsonNode jsonNode, ImportEntityWrapper entityWrapper,
                                                             CfgImportContext importContext)
            throws ConfigImportFailedException {

        boolean processImportedEntityStatus = super.processImportedEntityBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);

        // Both fields must be present, because Jackson's get returns null for a missing field and
        // asText would then throw.
        String vrfName = jsonNode.get("name").asText();
        String vrfId = jsonNode.get("id").asText();

        // Cache the imported VRF id by name for routing objects imported later
        Object virtualRouterNameRefMapCache = importContext.getCachedData(VIRTUAL_ROUTER_REF_MAP_KEY);
        Map<String, String> virtualRouterRefCache = null;
        // The new map is stored before it is filled; because the context holds this same map
        // object, the put below needs no second store.
        if(Objects.isNull(virtualRouterNameRefMapCache)) {
            virtualRouterRefCache = new HashMap<>();
            importContext.putCachedData(VIRTUAL_ROUTER_REF_MAP_KEY, virtualRouterRefCache);
        } else {
            virtualRouterRefCache = (Map<String, String>) virtualRouterNameRefMapCache;
        }

        // A later VRF with the same name overwrites the earlier id, and the base step's status is
        // returned either way.
        virtualRouterRefCache.put(vrfName, vrfId);
        return processImportedEntityStatus;
    }
}
