/*
 * Blocks Snort 3 from being used together with any virtual router other than the one named Global,
 * and checks this from both directions. When an inspection-engine toggle is validated while Snort
 * 3 is off, it counts the stored virtual routers through the configuration repository. When a
 * virtual router is validated while Snort 3 is on, it rejects any router not named Global. Both
 * methods read the current engine state from the Snort repository and return a new list, which is
 * empty when there is no conflict.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static com.cisco.ngfw.onbox.exceptions.messages.VirtualRouterSnort3MessageTemplateNames.VAL_TOGGLE_SNORT3_WITH_VRF_NOT_ALLOWED;
import static com.cisco.ngfw.onbox.exceptions.messages.VirtualRouterSnort3MessageTemplateNames.VAL_VRF_NOT_SUPPORTEDWITH_SNORT3;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.sru.models.ToggleInspectionEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualRouterWithSnort3Validator implements SnortToggleDependentValidator,VirtualRouterDependentValidator{

    private SnortRepository snortRepository;
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public VirtualRouterWithSnort3Validator(SnortRepository snortRepository,ConfigurationEntityRepository configurationEntityRepository) {
        this.snortRepository = snortRepository;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public List<MessageData> validateVRFWithSnort3(ToggleInspectionEngine entity, BaseValidationContext validationContext) {
        List<MessageData> violations = new ArrayList<>();
        // Snort3 turn ON validation
        if (!snortRepository.isSnort3Enabled()) {
            // The context's parameter is passed straight to the repository to scope which stored
            // virtual routers are fetched.
            EntityList<VirtualRouter> vrfObjectsInDB = configurationEntityRepository.getAll(VirtualRouter.class, validationContext.getParam());
            // A null result counts as zero routers, so it never triggers the violation. A count of
            // 1 (only the global router) passes, and a count of 2 fails.
            long numberOfVRFObjects = Objects.nonNull(vrfObjectsInDB) ? vrfObjectsInDB.getCount() : 0;
            // more than one virtual router means user-defined ones exist besides the global one
            if (numberOfVRFObjects > 1) {
                violations.add(new MessageData(VAL_TOGGLE_SNORT3_WITH_VRF_NOT_ALLOWED));
            }
        }
        return violations;
    }

    @Override
    public List<MessageData> validateVRFWithSnort3(VirtualRouter entity, BaseValidationContext validationContext) {
        List<MessageData> violations = new ArrayList<>();
        // The name match is exact and case-sensitive. A router with a null name counts as not
        // Global and is rejected while Snort 3 is on.
        if(snortRepository.isSnort3Enabled() && !"Global".equals(entity.getName())){
            violations.add(new MessageData(VAL_VRF_NOT_SUPPORTEDWITH_SNORT3));
        }
        return violations;
    }
}
