/*
 * Checks a flex-config policy before it is created or updated and returns the problems found as
 * message keys. On both create and update, validateConstraints requires that the block list is not
 * null, that every block in it has been persisted, and that no blacklisted block sits beside a
 * configured SmartCLI feature other than OSPF settings. On create, checkSingleton then adds a
 * violation if any policy already exists, so at most one policy can be stored. Both checks read
 * entities through the injected repository.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for {@link FlexConfigPolicy}
 * <p>
 *     This validator ensures that blacklisted flex-config objects are not
 *     attached to a flex-config policy while a potentially conflicting
 *     SmartCLI feature is configured, and that only one policy exists
 * </p>
 */
@Component
public class FlexConfigPolicyValidator extends ConfigEntityValidator<FlexConfigPolicy> {

    /**
     * Local copy of {@link ConfigurationEntityRepository} Dependency
     */
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Spring supplies the repository through this constructor; the class keeps no other state, so
     * the same validator instance can serve every call.
     */
    @Autowired
    public FlexConfigPolicyValidator(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /** Logger for the {@link FlexConfigPolicyValidator} class */
    private static final Logger LOGGER = Logger.getLogger(FlexConfigPolicyValidator.class);

    /**
     * Validate that the policy's flex-config blocks are present and persisted,
     * and that no blacklisted flex-config block is added to the policy while
     * a conflicting SmartCLI feature is configured.
     *
     * @param flexConfigPolicy  the flex-config policy to validate
     * @param context           the validation context
     *
     * @return list of constraint violations
     */
    private List<MessageData> validateConstraints(FlexConfigPolicy flexConfigPolicy, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // A null list is an error, while an empty list passes and skips the remaining checks.
        if (flexConfigPolicy.getFlexConfigObjects() == null) {
            LOGGER.error("Flex Config blocks can be empty but not null");
            constraintViolations.add(new MessageData("VAL.invalidFlexCliNoBlocks", new String[]{}));
        } else {
            // Each null entry, and each entry without a UUID (not yet persisted), adds its own
            // violation; a null entry is reported under the literal name "null".
            flexConfigPolicy.getFlexConfigObjects().stream()
                    .filter(fcb -> fcb == null || fcb.getUuid() == null)
                    .forEach(fcb -> {
                        LOGGER.error("Expected a persisted FlexConfigObject instance");
                        constraintViolations.add(new MessageData(
                                "VAL.invalidFlexCliBlockNotFound", new String[] {fcb == null ? "null" : fcb.getName()}));
                    });

            // Reads every SmartCLI entity visible under the caller's repository parameters, to see
            // whether any feature that could clash is configured.
            EntityList<SmartCLIEntity> entityList = configurationEntityRepository.getAll(SmartCLIEntity.class,
                    context.getParam());

            // Both conditions must hold. For example, a device whose only SmartCLI entity is OSPF
            // can take a blacklisted block, but one extra SmartCLI entity of another type causes a
            // rejection. A null entity list counts as empty.
            if (Optional.ofNullable(entityList.getEntities()).orElse(Collections.emptyList()).stream()
                    .anyMatch(e -> !OSPF.class.isInstance(e) && !OSPFInterfaceSettings.class.isInstance(e)) &&
                    flexConfigPolicy.getFlexConfigObjects().stream().anyMatch(fcb -> fcb != null && fcb.getIsBlacklisted())) {
                LOGGER.error("Attempt made to add a blacklisted Flexconfig object to the policy after configuring " +
                        "a potential conflicting feature in SmartCli");
                constraintViolations.add(new MessageData("VAL.conflictingFlexConfigPolicy", new String[]{}));
            }
        }
        return constraintViolations;
    }

    /**
     * Adds its violation to the caller's list instead of returning a new one. It looks up existing
     * policies for the same user with zero reference levels, because only the count matters here.
     */
    private void checkSingleton(ValidationContext context, List<MessageData> constraintViolations){
        RepositoryParam repositoryParam = new RepositoryParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(0);

        Collection<FlexConfigPolicy> containerList = configurationEntityRepository
                .getAll(FlexConfigPolicy.class, repositoryParam).getEntities();

        // Runs before the new policy is stored, so finding even one existing policy means this
        // create would make a second one.
        if (containerList.size() > 0) {
            MessageData messageData = new MessageData(
                    "VAL.invalidAction", new String[] {ActionType.CREATE.toString()});
            LOGGER.error("Attempting to create another flex config group");
            constraintViolations.add(messageData);
        }
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, FlexConfigPolicy entity, ValidationContext context) {
        // The constraint list is built first, and the singleton result is appended to it, so one
        // response carries both kinds of error.
        List<MessageData> constraintViolations = validateConstraints(entity, context);
        checkSingleton(context, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, FlexConfigPolicy entity, ValidationContext context) {
        // The singleton check is skipped here because the policy being updated already exists and
        // would always be counted.
        return validateConstraints(entity, context);
    }

    @Override
    protected List<MessageData> validateDependentChange(FlexConfigPolicy entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        // Returns null instead of a list, so changes to related entities add no checks for this
        // policy.
        return null;
    }
}
