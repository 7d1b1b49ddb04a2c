package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.dbeventhandlers.NetworkObjectDbEventHandler;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public  abstract class  SmartCLIEntityValidator<T extends SmartCLIEntity> extends ConfigEntityValidator<T> implements TraceableValidator {
    private static Logger logger = Logger.getLogger(SmartCLIEntityValidator.class);
    /**
     * Only create and edit actions get the duplicate-name check; delete and import skip it.
     */
    private static Set<ActionType> commonActions = new HashSet<>(Arrays.asList(new ActionType[]{ActionType.CREATE, ActionType.CREATE_CONTAINED, ActionType.EDIT, ActionType.EDIT_CONTAINED}));

    protected CommonRules commonRules;

    @Autowired
    public void setCommonRules(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    protected List<MessageData> validate(ActionType actionType, T entity, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        Tracer<T> entityTracer = Tracer.of(entity, context, this);

        // Start with common validation for name. Hence it can be overridden in
        // sub-classes with any custom actions
        if (commonActions.contains(actionType)) {
            Class<?> type = entity.getClass();
            // Walks up to the direct subclass of SmartCLIEntity so names are checked for
            // uniqueness across that whole family; if the entity is SmartCLIEntity itself, type
            // becomes null.
            while (type != null && (type.getSuperclass() != SmartCLIEntity.class)) {
                type = type.getSuperclass();
            }
            List<MessageData> commonViolations = commonRules.checkForDuplicateName((Class<? extends IdEntity>) type, entity.getName(), entity.getUuid(), context);
            for (MessageData violation : optional(commonViolations)) {
                // Common violations are re-added against the name field so the message points at
                // the entity's name, keeping their template and variables.
                addViolation(violations, violation.getMessageTemplate(), entityTracer.get(SmartCLIEntity::getName), violation.getExpressionVariables());
            }
        }

        List<MessageData> actionViolations = Collections.emptyList();
        switch (actionType) {
            case CREATE_CONTAINED:
            case CREATE:
                // OSPF and OSPF interface settings are exempt from the blocked FlexConfig check;
                // only the first FlexConfig policy returned is inspected.
                if (!OSPF.class.isInstance(entity) && !OSPFInterfaceSettings.class.isInstance(entity)) {
                    optional(context.getAll(FlexConfigPolicy.class, getContextParam())).stream().findFirst()
                            .filter(fcp -> fcp.getFlexConfigObjects().stream().anyMatch(FlexConfigObject::getIsBlacklisted))
                            .ifPresent(fcp -> violations.add(new MessageData("VAL.blacklistedFlexConfigPolicy")));
                }
                actionViolations = validateCreate(actionType, entityTracer, context);
                break;
            case EDIT:
            case EDIT_CONTAINED:
                actionViolations = validateUpdate(actionType, entityTracer, context);
                break;
            case DEL_CONTAINED:
            case DEL:
                actionViolations = validateDelete(actionType, entityTracer, context);
                break;
            case IMPORT:
                actionViolations = validateImport(actionType, entityTracer, context);
                break;
            default:
        }

        // A subclass returning null is treated as no violations.
        violations.addAll(Optional.ofNullable(actionViolations).orElse(Collections.emptyList()));

        return violations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {
        return validate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {
        return validate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, T entity, ValidationContext context) {
        return validate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateImport(ActionType action, T entity, ValidationContext context) {
        return validate(action, entity, context);
    }

    /**
     * Entry level validation on smartcli entity extended classes that
     * can be used reference an interface. Below are the things validated right now
     * 1. Interface name present
     * 2. Delegate to the derived class validateDependentChange
     *
     * @param entity         the SmartCLI entity being validated
     * @param target         the changed entity referenced by the SmartCLI entity
     * @param relName        the name of the relationship
     * @param traversalDepth depth of the traversal from the entity on which change has occurred
     * @param context        entity repository accessor
     * @return               the violations found, empty if none
     */
    @Override
    protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        if (null != entity && null != target) {
            try {
                if (target instanceof AddressableNetworkInterface && StringUtils.isBlank(target.getName())) {
                    violations.add(new MessageData("VAL.invalidSmartCliInterfaceNameRequired", entity.getName(), entity.getClass().getSimpleName()));
                }

                if (target instanceof Secret) {
                    // Unmasked passwords are encrypted before dependent validation and decrypted
                    // in the finally block, so the target leaves in the form it arrived in even if
                    // validation throws.
                    if (!((Secret) target).getPassword().isMasked()) {
                        Secret secret = (Secret) target;
                        secret.getPassword().setEncryptedString(EncryptionUtil.encrypt(secret.getPassword().getEncryptedString()));
                    }
                }

                if (target instanceof NetworkObject) {
                    // Runs the network object's pre-write handling on the target so dependent
                    // checks see it as it would be saved; this changes the target in place.
                    NetworkObjectDbEventHandler networkObjectDbEventHandler = new NetworkObjectDbEventHandler();
                    networkObjectDbEventHandler.beforeDbWriteEvent((NetworkObject) target, null, null);
                }

                logger.debug(String.format("An attempt was made to change the referenced secret with uuid(%s) of the instance %s (uuid: %s)",
                        target.getUuid(), entity.getName(), entity.getUuid()));

                // Delegates to the subclass overload taking a tracer; it runs only when both
                // entity and target are non-null.
                violations.addAll(Optional.ofNullable(validateDependentChange(Tracer.of(entity, context, this), target, relName, traversalDepth, context)).orElse(Collections.emptyList()));
            } finally {
                if (target instanceof Secret) {
                    if (!((Secret) target).getPassword().isMasked()) {
                        Secret secret = (Secret) target;
                        secret.getPassword().setEncryptedString(EncryptionUtil.decrypt(secret.getPassword().getEncryptedString()));
                    }
                }
            }
        }
        return violations;
    }

    /**
     * Implemented by subclasses to handle creation
     * @param action      the action (create)
     * @param entityTracer    the new entity being created
     * @param context     entity repository accessor
     * @return            the message data if any
     */
    protected abstract List<MessageData> validateCreate(ActionType action, Tracer<T> entityTracer, ValidationContext context);

    /**
     * Implemented by subclasses to handle editing
     * @param action      the action (edit)
     * @param entityTracer    the edited entity data
     * @param context     entity repository accessor
     * @return            the message data if any
     */
    protected abstract List<MessageData> validateUpdate(ActionType action, Tracer<T> entityTracer, ValidationContext context);

    /**
     * Implemented by subclasses to handle delete
     * @param action      the action (delete)
     * @param entityTracer    the entity to be deleted
     * @param context     entity repository accessor
     * @return            the message data if any
     */
    protected abstract List<MessageData> validateDelete(ActionType action, Tracer<T> entityTracer, ValidationContext context);

    /**
     * Implemented by subclasses to handle any dependant changes to entity
     * @param entityTracer   the entity being validated
     * @param target         the entity being traversed from
     * @param relName        the relationship name
     * @param traversalDepth depth of traversal
     * @param context   entity repository accessor
     * @return               the message data if any
     */
    protected abstract List<MessageData> validateDependentChange(Tracer<T> entityTracer, ConfigEntity target, String relName, int traversalDepth, ValidationContext context);

    /**
     * Import adds no checks unless a subclass overrides this.
     */
    protected List<MessageData> validateImport(ActionType action, Tracer<T> tTracer, ValidationContext context) {
        return Collections.emptyList();
    }
}
