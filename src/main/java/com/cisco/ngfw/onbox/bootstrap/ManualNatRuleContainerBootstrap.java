/*
 * Ensures the two default manual NAT rule containers exist: one placed before auto NAT (afterAuto
 * false) and one after it (afterAuto true). Each is looked up by its own fixed UUID and created
 * only if absent, with an internal request source. The two checks are independent, so a run where
 * only one container exists still creates the other. Nothing is updated when a container is
 * already present, and the delta flag is ignored.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name="ManualNatRuleContainerBootstrap", description="Installing default Manual NAT Rule Containers")
@SuppressWarnings("unused")
public class ManualNatRuleContainerBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManualNatRuleContainerBootstrap.class);
    
    @Autowired
    private ConfigurationEntityService configurationEntityService;
    
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // The UUID looked up here must equal the one set on the new container below, or reruns
        // would not find it and would create a duplicate.
        ManualNatRuleContainer beforeAutoNatPolicy = configurationEntityService.getObjectByUuid(ManualNatRuleContainer.class, "a47cb8f5-fe55-11e4-8e99-21ddc284130f", serviceParam);
        
        if (null != beforeAutoNatPolicy) {
            LOGGER.info("There is already a NGFW-Before-Auto-NAT-Policy");
        } else {
            beforeAutoNatPolicy = new ManualNatRuleContainer();
            beforeAutoNatPolicy.setName("NGFW-Before-Auto-NAT-Policy");
            // The two containers differ only in name, UUID and this flag: false here, true for the
            // second one.
            beforeAutoNatPolicy.setAfterAuto(false);
            beforeAutoNatPolicy.setUuid("a47cb8f5-fe55-11e4-8e99-21ddc284130f");
            configurationEntityService.create(ManualNatRuleContainer.class, beforeAutoNatPolicy, serviceParam);
        }
        
        ManualNatRuleContainer afterAutoNatPolicy = configurationEntityService.getObjectByUuid(ManualNatRuleContainer.class, "a47cb8f6-fe55-11e4-8e99-4bad715b45e7", serviceParam);
        if (null != afterAutoNatPolicy) {
            LOGGER.info("There is already a NGFW-After-Auto-NAT-Policy");
        } else {
            afterAutoNatPolicy = new ManualNatRuleContainer();
            afterAutoNatPolicy.setName("NGFW-After-Auto-NAT-Policy");
            afterAutoNatPolicy.setAfterAuto(true);
            afterAutoNatPolicy.setUuid("a47cb8f6-fe55-11e4-8e99-4bad715b45e7");
            configurationEntityService.create(ManualNatRuleContainer.class, afterAutoNatPolicy, serviceParam);
        }
    }
}
