/*
 * Guards the initial device provisioning request. Create is rejected outright once the first-boot
 * task is complete. Before that, and only while the password is reported unchanged, the request
 * must accept the EULA, carry EULA text equal to the server's stored copy, and supply both
 * passwords. In every other state, and for any update or delete, no violations are returned.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EULARepository;
import com.cisco.ngfw.onbox.backend.services.EZSetupService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.easysetup.EULA;
import com.cisco.ngfw.onbox.models.easysetup.InitialProvision;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InitialProvisionValidator extends CompositeEntityValidator<InitialProvision> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InitialProvisionValidator.class);

    private final EZSetupService ezSetupService;
    private final EULARepository eulaRepository;

    public InitialProvisionValidator(EZSetupService ezSetupService, EULARepository eulaRepository) {
        this.ezSetupService = ezSetupService;
        this.eulaRepository = eulaRepository;
    }

    @Override
    protected List<MessageData> validateCreate(
            ActionType action, InitialProvision entity, CompositeEntityValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();
        // Checked first, so a completed setup yields only the already-done violation and the
        // request contents are not examined.
        if (ezSetupService.checkFirstBoot().getTaskComplete()) {
            LOGGER.info("Initialization already done, user can manage a device.");
            constraintViolations.add(MessageData.forKey("VAL.DeviceSetupAlreadyDone"));
        } else if (ezSetupService.isPasswordNotChanged()) {
            // The three checks are independent and each adds at most one violation, so up to three
            // can be reported together.
            validateEulaAcceptance(entity, constraintViolations);
            validateEula(entity, context, constraintViolations);
            validatePasswords(entity, constraintViolations);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(
            ActionType action, InitialProvision entity, CompositeEntityValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDelete(
            ActionType action, InitialProvision entity, CompositeEntityValidationContext context) {
        return Collections.emptyList();
    }

    private static void validateEulaAcceptance(InitialProvision entity, Collection<MessageData> violations) {
        if (!entity.isAcceptEULA()) {
            LOGGER.error("User should accept EULA to manage a device.");
            violations.add(MessageData.forKey("VAL.UnlockDeviceWithoutAcceptEula"));
        }
    }

    private void validateEula(InitialProvision entity, CompositeEntityValidationContext context,
                              Collection<MessageData> violations) {
        if (!isEULACorrect(entity, context)) {
            LOGGER.error("The provided EULA does not match with EULA from the server.");
            violations.add(MessageData.forKey("VAL.UnlockDeviceProvidedEulaIsNotCorrect"));
        }
    }

    private static void validatePasswords(InitialProvision entity, Collection<MessageData> violations) {
        // Only null is rejected here; an empty or whitespace password passes this check.
        if (Objects.isNull(entity.getCurrentPassword()) || Objects.isNull(entity.getNewPassword())) {
            LOGGER.error("The provided passwords must not be blank.");
            violations.add(MessageData.forKey("VAL.passwordsMustNotBeBlank"));
        }
    }

    /**
     * Compares the request's EULA text with the server copy stored under the uuid "default", after
     * trimming both. Null on either side becomes the empty string, and surrounding whitespace is
     * ignored, so "text\n" matches "text".
     */
    private boolean isEULACorrect(InitialProvision entity, CompositeEntityValidationContext context) {
        String eulaFromServer = eulaRepository.getObjectByUuid(EULA.class, "default",
                context.getParam()).getEulaText();
        String eulaFromRequest = entity.getEulaText();

        if (eulaFromServer != null) {
            eulaFromServer = eulaFromServer.trim();
        } else {
            eulaFromServer = "";
            LOGGER.error("EULA text on the server is null.");
        }
        eulaFromRequest = eulaFromRequest != null ? eulaFromRequest.trim() : "";

        return eulaFromRequest.equals(eulaFromServer);
    }
}
