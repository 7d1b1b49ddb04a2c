/*
 * Binds each imported routing object to its parent VRF before sanitizing by turning the parent
 * name in the row's parameter map into a VRF id. "Global" maps to a fixed id. Any other name is
 * looked up first in a name-to-id map cached in the import context, then in the repository, and
 * repository hits are added to that cache. Subclasses only store the resolved id on their own
 * entity type.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/** All routing config will be imported under VRF/Global object (Parent Entity)
 */
public abstract class RoutingImportHandler<T extends ConfigEntity> extends ConfigImportHandlerBase<T> {

    private static Logger logger = LoggerFactory.getLogger(RoutingImportHandler.class);
    /**
     * Same key string the virtual router import handler uses, so both read and write one
     * name-to-id map in the import context.
     */
    public static final String VIRTUAL_ROUTER_REF_MAP_KEY = "VRFKEY";

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean beforeSanitizeEntity(T entityToSanitize, CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow)
            throws ConfigImportFailedException {

        String parentVRFId = null;

        // A row with no parameter map carries no parent data at all, so the import fails here
        // rather than picking a VRF.
        Map<String,String> paramMap = entityRow.getParamMap();
        if (paramMap == null) {
            String msg = "vrfId is missing for the Entity " + entityToSanitize.getName();
            logger.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        String vrfName = paramMap.get("parentName");
        if(StringUtils.isEmpty(vrfName)) {
            String msg = "No parent vrf name exists for the routing object : " + entityToSanitize.getName();
            logger.error(msg);
            throw new ConfigImportFailedException(msg);
        }
        Map<String , String> virtualRouterCache = (Map<String , String>) importContext.getCachedData(VIRTUAL_ROUTER_REF_MAP_KEY);
        // Example: parentName "blue" with cache {"blue":"id-b"} yields id-b without a repository
        // call, while "Global" never touches the cache.
        if("Global".equals(vrfName)) {
            parentVRFId = "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6";
        } else if(!Objects.isNull(virtualRouterCache) && virtualRouterCache.containsKey(vrfName)) {
            parentVRFId = virtualRouterCache.get(vrfName);
        } else {

            VirtualRouter vrfObj = configurationEntityRepository.getObjectByName(VirtualRouter.class, vrfName, importContext.getImportParam());
            if (Objects.isNull(vrfObj)) {
                String msg = "No parent vrf name exists for the routing object : " + entityToSanitize.getName();
                logger.error(msg);
                throw new ConfigImportFailedException(msg);
            }
            parentVRFId = vrfObj.getUuid();
            // The first repository hit in a run creates the cache and stores it, so later objects
            // under the same VRF reuse the id.
            if(Objects.isNull(virtualRouterCache)) {
                virtualRouterCache = new HashMap<>();
            }
            virtualRouterCache.put(vrfName, parentVRFId);
            importContext.putCachedData(VIRTUAL_ROUTER_REF_MAP_KEY, virtualRouterCache);

        }

        // Guards against a null or empty id coming from the cache or from the stored VRF.
        if (StringUtils.isEmpty(parentVRFId)) {
            String msg = "No parent vrf name exists for the routing object : " + entityToSanitize.getName();
            logger.error(msg);
            throw new ConfigImportFailedException(msg);
        }
        setParentVRFId(entityToSanitize, parentVRFId);

        // Runs after the id is set, so the base step receives the entity already bound to its
        // parent; its result is returned unchanged.
        return super.beforeSanitizeEntity(entityToSanitize, importContext, entityRow);
    }

    public abstract void setParentVRFId(T idEntity, String vrfId);
}
