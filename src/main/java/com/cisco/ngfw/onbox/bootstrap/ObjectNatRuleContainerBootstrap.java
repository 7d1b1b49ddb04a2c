/*
 * Ensures that an object NAT rule container named NGFW-Auto-NAT-Policy exists under a fixed UUID,
 * and creates it only when a lookup by that UUID finds nothing. The check is by UUID, not by name,
 * so a renamed container still counts as present and is left as it is.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ObjectNatRuleContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Responsible for creating Default Object NatRuleContainers NGFW-Auto-NAT-Policy <br>
 */
@BootstrapComponent(name = "ObjectNatRuleContainerBootstrap", description = "Installing default Object NAT Rule Container")
public class ObjectNatRuleContainerBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectNatRuleContainerBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // initializing service params
        final ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // The same internal service parameters, with an empty user name and the INTERNAL request
        // source, are used for both the lookup and the create.
        ObjectNatRuleContainer objectNatRuleContainer = configurationEntityService.getObjectByUuid(ObjectNatRuleContainer.class, "a47ce008-fe55-11e4-8e99-4dd96c3782ed",
                        serviceParam);

        // The early return keeps repeated bootstraps, delta runs included, from creating a
        // duplicate; deltaBootstrap has no effect on this path.
        if (null != objectNatRuleContainer) {
            LOGGER.info("There is already a NGFW-Auto-NAT-Policy");
            return;
        }

        objectNatRuleContainer = new ObjectNatRuleContainer();
        objectNatRuleContainer.setName("NGFW-Auto-NAT-Policy");
        // This UUID must match the one looked up above, or the next bootstrap would miss this
        // container and try to create it again.
        objectNatRuleContainer.setUuid("a47ce008-fe55-11e4-8e99-4dd96c3782ed");
        configurationEntityService.create(ObjectNatRuleContainer.class, objectNatRuleContainer, serviceParam);
    }
}
