/*
 * Runs the same provisioning sequence as its parent, but with two steps swapped out. The password
 * step only records a ChangePasswordStatus, and the evaluation mode step does nothing. EULA
 * acceptance, setup completion and all read and unsupported operations are inherited unchanged.
 * The bean has prototype scope, so each lookup gets a new instance.
 */
package com.cisco.ngfw.onbox.backend.handlers;

import com.cisco.ngfw.onbox.backend.repositories.EULARepository;
import com.cisco.ngfw.onbox.backend.repositories.EasySetupStatusRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.EZSetupService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.easysetup.ChangePasswordStatus;
import com.cisco.ngfw.onbox.models.easysetup.InitialProvision;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;

/**
 * Mock Initial provision handler for testing. It does:</br>
 * <ol>
 * <li>the same operations as {@link InitialProvisionHandler}</li>
 * <li>doesn't change the password, only records a password change status</li>
 * <li>doesn't enable evaluation mode on Smart Licensing agent.</li>
 * </ol>
 */
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class InitialProvisionMockHandler extends InitialProvisionHandler {

    public InitialProvisionMockHandler(ConfigurationEntityService configurationEntityService,
                                       ManagementEntityService managementEntityService,
                                       EasySetupStatusRepository easySetupStatusRepository,
                                       EULARepository eulaRepository,
                                       EZSetupService ezSetupService) {

        super(configurationEntityService, managementEntityService, easySetupStatusRepository, eulaRepository, ezSetupService);
    }

    @Override
    protected void changePassword(InitialProvision entity, ServiceParam serviceParam)
        throws NGFWApplicationException {
        // Replaces the user update with a status record created with a null body, so no password
        // is checked or set. Because the parent's catch block is bypassed, no rollback or location
        // prefixing happens on failure.
        managementEntityService.create(ChangePasswordStatus.class, null, serviceParam);
    }

    @Override
    protected void enableEvaluationMode(ServiceParam serviceParam) {
    }
}
