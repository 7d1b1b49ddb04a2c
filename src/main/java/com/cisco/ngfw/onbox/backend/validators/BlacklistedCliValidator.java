/*
 * Checks for a blacklisted flex config CLI by hooking into the DHCP relay service validator. The
 * constructor registers validateBlackListedCli with that validator for EDIT actions. The check
 * looks at the first flex config policy in the context and adds a VAL.blacklistedFlexConfigPolicy
 * violation when any of that policy's objects is marked blacklisted.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BlacklistedCliValidator implements TraceableValidator {
    private DHCPRelayServiceValidator relayServiceValidator;

    @Autowired
    public BlacklistedCliValidator(DHCPRelayServiceValidator validator) {
        relayServiceValidator = validator;
        // Registration happens inside the constructor, so building this bean is what installs the
        // check on the relay validator.
        relayServiceValidator.eagerRegister(ActionType.EDIT, this::validateBlackListedCli);
    }

    /**
     * When there is a black listed CLI present in the current flex config policy entity,
     * adds the violation VAL.blacklistedFlexConfigPolicy.
     *
     * Registered on the DHCP relay service validator for EDIT actions.
     */
    public List<MessageData> validateBlackListedCli(ConfigEntity entity, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // Only the first policy returned is examined, and an empty collection yields no violation.
        // The entity argument is not used.
        optional(context.getAll(FlexConfigPolicy.class, context.getParam()))
                .stream()
                .findFirst()
                .filter(fcp -> fcp.getFlexConfigObjects().stream().anyMatch(FlexConfigObject::getIsBlacklisted))
                .ifPresent(fcp -> {
                    // The message has no arguments, and at most one is added however many objects
                    // are blacklisted.
                    violations.add(new MessageData("VAL.blacklistedFlexConfigPolicy", new String[] {}));
                });

        return violations;
    }
}
