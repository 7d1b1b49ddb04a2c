package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.dbeventhandlers.NetworkObjectDbEventHandler;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is base class of smart cli validators. It implements the action specific methods - validateCreate,
 * validateUpdate, validateDelete and validateDependentChange. It leaves rest of the act to the sub class
 */
public abstract class SmartCLIEntityValidator<T extends SmartCLIEntity> extends ConfigEntityValidator<T>
        implements TraceableValidator {
    /**
     * Logger for this base class; it is also used for the debug trace written on dependent
     * changes.
     */
    private static Logger logger = Logger.getLogger(SmartCLIEntityValidator.class);
    /**
     * Only create and edit actions run the shared duplicate-name check; delete and import skip it.
     */
    private static Set<ActionType> commonActions = new HashSet<>(
            Arrays.asList(ActionType.CREATE, ActionType.CREATE_CONTAINED, ActionType.EDIT, ActionType.EDIT_CONTAINED));

    protected CommonRules commonRules;
    private BlacklistedCliValidator blacklistedCliValidator;

    @Autowired
    public void setCommonRules(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    @Autowired
    public void setBlacklistedCliValidator(BlacklistedCliValidator validator) {
        this.blacklistedCliValidator = validator;
    }

    /**
     * validate creation or update or deletion or import of SmartCLI entity.
     * Runs the common rules for create/edit and then delegates to the action specific method.
     *
     * @param actionType
     * @param entity
     * @param context
     * @return list of MessageData
     */
    protected List<MessageData> validate(ActionType actionType, T entity, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        Tracer<T> entityTracer = Tracer.of(entity, context, this);
        // These parameters are set on the shared context on every call, before any rule runs, so
        // each rule sees the same settings whatever the previous validation left in place.
        context.getParam().setIgnoreDelete(false);
        context.getParam().putCustomParam("ShowDHCPIP", Boolean.TRUE);
        boolean enableCommonValidations = commonActions.contains(actionType);
        if (enableCommonValidations) {
            // Fetch class type to be used with duplicate name validation
            Class<?> type;
            // Walks up to the class whose direct parent is SmartCLIEntity, so subclasses of one
            // concrete type are checked for duplicate names as that one type. If SmartCLIEntity is
            // never reached, the loop ends with type null.
            for (type = entity.getClass(); null != type && type.getSuperclass() != SmartCLIEntity.class;
                 type = type.getSuperclass()) {
            }

            // The entity's own uuid is passed so that its stored copy does not count as a
            // duplicate of itself during an edit.
            List<MessageData> commonViolations =
                    commonRules.checkForDuplicateName(type, entity.getName(), entity.getUuid(), context);
            for (MessageData violation : optional(commonViolations)) {
                // Violations are re-added so that each one is located at the entity's name field
                // through the tracer.
                addViolation(violations, violation.getMessageTemplate(), entityTracer.get(SmartCLIEntity::getName),
                        violation.getExpressionVariables());
            }
        }

        // Stays empty for any action not handled by the switch below, so unhandled actions add
        // nothing.
        List<MessageData> actionViolations = Collections.emptyList();
        switch (actionType) {
        case CREATE:
        case CREATE_CONTAINED:
            // OSPF and OSPF interface settings are excluded from the blacklisted CLI check; every
            // other entity is checked on create only.
            if (!OSPF.class.isInstance(entity) && !OSPFInterfaceSettings.class.isInstance(entity)) {
                violations.addAll(blacklistedCliValidator.validateBlackListedCli(entity, context));
            }
            actionViolations = validateCreate(actionType, entityTracer, context);
            break;

        case EDIT:
        case EDIT_CONTAINED:
            actionViolations = validateUpdate(actionType, entityTracer, context);
            break;

        case DEL:
        case DEL_CONTAINED:
            actionViolations = validateDelete(actionType, entityTracer, context);
            break;

        case IMPORT:
            actionViolations = validateImport(actionType, entityTracer, context);
            break;
        default:
        }

        // Subclasses may return null, and null is treated as having no violations.
        violations.addAll(Optional.ofNullable(actionViolations).orElse(Collections.emptyList()));
        return violations;
    }

    /**
     * These four overrides route the ConfigEntityValidator entry points through validate, so the
     * common rules always run before the subclass hooks.
     */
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

    @Override
    protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // If either side is null there is nothing to check, so an empty list is returned.
        if (null == entity || null == target) {
            return violations;
        }

        try {
            // An unnamed addressable interface is accepted only if some EtherChannel depends on
            // it. In that case the method returns at once and skips the remaining steps and the
            // subclass hook.
            if (target instanceof AddressableNetworkInterface && StringUtils.isBlank(target.getName())) {
                /*
                 * An unnamed interface is accepted only when it belongs to an EtherChannel;
                 * otherwise the interface name is required.
                 */
                Collection<EtherChannelInterface> allEtherChannels = context.getAllDependentObjectsOfType(
                        EtherChannelInterface.class, Collections.singletonList(target.getNodeId()),
                        context.getParam());
                if (CollectionUtils.isNotEmpty(allEtherChannels)) {
                    return Collections.emptyList();
                }
                violations.add(new MessageData("VAL.invalidSmartCliInterfaceNameRequired",
                        new String[]{entity.getName(), entity.getClass().getSimpleName()}));
            }

            // An unmasked secret password is encrypted here and decrypted again in the finally
            // block, so the subclass sees the encrypted form and the caller gets the original
            // value back.
            if (target instanceof Secret && !((Secret) target).getPassword().isMasked()) {
                Secret secret = (Secret) target;
                secret.getPassword().setEncryptedString(EncryptionUtil.encrypt(
                        secret.getPassword().getEncryptedString()));
            }

            if (target instanceof NetworkObject) {
                // Runs the network object's pre-write handling on the target before validation, so
                // that rules see it in the form it would be stored in.
                NetworkObjectDbEventHandler networkObjectDbEventHandler = new NetworkObjectDbEventHandler();
                networkObjectDbEventHandler.beforeDbWriteEvent((NetworkObject) target, null, null);
            }

            logger.debug(String.format(
                    "An attempt was made to change the referenced secret with uuid(%s) of the instance %s (uuid: %s)",
                    target.getUuid(), entity.getName(), entity.getUuid()));

            violations.addAll(Optional.ofNullable(validateDependentChange(Tracer.of(entity, context, this),
                    target, relName, traversalDepth, context)).orElse(Collections.emptyList()));
        } finally {
            // Reverses the encryption above even if validation throws. The masked check is
            // repeated, so only a password that was encrypted above is decrypted.
            if (target instanceof Secret && !((Secret) target).getPassword().isMasked()) {
                Secret secret = (Secret) target;
                secret.getPassword().setEncryptedString(
                        EncryptionUtil.decrypt(secret.getPassword().getEncryptedString()));
            }
        }
        return violations;
    }

    /**
     * This method will be overriden by the subclasses to perform action specific validations.
     * It should not perform common rules like duplicate check etc.
     * @param action
     * @param entityTracer
     * @param context
     * @return
     */
    protected abstract List<MessageData> validateCreate(ActionType action, Tracer<T> entityTracer,
                                                        ValidationContext context);

    /**
     * This method will be overriden by the subclasses to perform action specific validations.
     * It should not perform common rules like duplicate check etc.
     * @param action
     * @param entityTracer
     * @param context
     * @return
     */
    protected abstract List<MessageData> validateUpdate(ActionType action, Tracer<T> entityTracer,
                                                        ValidationContext context);

    /**
     * This method will be overriden by the subclasses to perform action specific validations.
     * It should not perform common rules like duplicate check etc.
     * @param action
     * @param entityTracer
     * @param context
     * @return
     */
    protected abstract List<MessageData> validateDelete(ActionType action, Tracer<T> entityTracer,
            ValidationContext context);

    /**
     * This method will be overriden by the subclasses to perform action specific validations.
     * It should not perform common rules like duplicate check etc.
     * @param entityTracer
     * @param target
     * @param relName
     * @param traversalDepth
     * @param context
     * @return
     */
    protected abstract List<MessageData> validateDependentChange(Tracer<T> entityTracer, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context);

    /**
     * This method will be overriden by the subclasses to perform action specific validations
     * It should not perform common rules like duplicate check etc.
     * @param action
     * @param entityTracer
     * @param context
     * @return
     */
    protected List<MessageData> validateImport(ActionType action, Tracer<T> entityTracer, ValidationContext context) {
        // By default import adds no action-specific violations.
        return Collections.emptyList();
    }
}
