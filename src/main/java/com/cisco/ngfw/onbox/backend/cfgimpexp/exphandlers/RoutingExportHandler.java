package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *   All routing config will be exported under respective VRF/Global object (Parent Entity)
 *   Parent Name and ID will be included in the parameter map for each object
 */
public abstract class RoutingExportHandler<T extends ConfigEntity> extends ConfigExportHandlerBase<T> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public Map<String, String> updateParamMapForExport(T idEntity, Map<String,String> initialParamMap, CfgExportContext exportContext) {
        // Parent VRF id the subclass reports for this entity; may be null.
        String vrfId = this.getParentVRFId(idEntity);
        // A null VRF id means the object belongs to the Global router, so the fixed Global id is
        // used as the parent.
        vrfId = vrfId == null? "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6" : vrfId;

        RepositoryParam repositoryParam = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Looked up with an internal request source, so the read is not treated as a user request.
        VirtualRouter vrfObj = configurationEntityRepository.getObjectByUuid(VirtualRouter.class, vrfId, repositoryParam);
        // If no VirtualRouter exists for the id, the name "Global" is written; import maps that
        // name back to the fixed Global id.
        String vrfName = vrfObj != null? vrfObj.getName() : "Global";

        // Need to include parent (VRF/Global) name and id
        initialParamMap.put("parentId", vrfId);
        initialParamMap.put("parentName", vrfName);
        // Every routing object is recorded at index "0" under its parent.
        initialParamMap.put("index", "0");
        return initialParamMap;
    }

    /**
     * Returns the entity's VRF id, or null when it sits under Global.
     */
    protected abstract String getParentVRFId(T idEntity);
}
