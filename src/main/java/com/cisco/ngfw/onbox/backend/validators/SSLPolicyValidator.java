/*
 * Validates an SSL policy that is kept as a single instance. Every delete is rejected, a create is
 * rejected when any SSLPolicy already exists, and both create and update check the default action.
 * When a related entity changes, validateDependentChange picks checks by relationship name: the
 * decryption CA certificate, the rule actions against internal certificates, or both when no name
 * is given. Each helper appends to a shared violation list, and the two injected repositories
 * supply the existing policies and the rules held by a policy.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicyDefaultAction;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class for validating the request to modify SSLPolicy configuration
 */
@Component
public class SSLPolicyValidator extends ConfigEntityValidator<SSLPolicy> {

    /**
     * Used only by checkSingleton, to count the SSLPolicy entities that already exist.
     */
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Used only by validateSSLRules, to load the rules contained in a policy.
     */
    private ContainerEntityRepository containerEntityRepository;

    /**
     * DEFAULT_ACTION_LOCATION is attached to violations from several checks, including the CA
     * certificate and known-key checks, not only the default-action check.
     */
    private static final String DEFAULT_ACTION_LOCATION = "DEFAULT_ACTION";
    private static final String DECRYPTION_CA_CERT_LOCATION = "DECRYPTION_CA_CERTIFICATE";
    private static final String SSL_RULES_LOCATION = "SSL_RULES";
    private static final String INTERNAL_CERTIFICATES_LOCATION = "INTERNAL_CERTIFICATES";

    /**
     * Constructor
     * @param configurationEntityRepository Reference to ConfigurationEntityRepository, used to look up
     * existing SSLPolicy entities.
     * @param containerEntityRepository Reference to ContainerEntityRepository
     */
    @Autowired
    public SSLPolicyValidator(ConfigurationEntityRepository configurationEntityRepository,
            ContainerEntityRepository containerEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.containerEntityRepository = containerEntityRepository;
    }

    /**
     * Returns exactly one violation naming DEL for any entity and context, and never calls the
     * parent's delete validation.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, SSLPolicy entity, ValidationContext context) {
        // This is a singleton, so no removing it
        List<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    /**
     * Both checks run and add to the same list, so a create can report the singleton and
     * default-action violations together.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SSLPolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkSingleton(context, constraintViolations);
        checkDefaultAction(entity, context, constraintViolations);
        return constraintViolations;
    }

    private void checkSingleton(ValidationContext context, List<MessageData> constraintViolations) {
        // Only the size of the result is used, so the lookup carries just the caller's user name
        // and a reference depth of 0.
        RepositoryParam repositoryParam = new RepositoryParam().userName(context.getParam().getUserName()).numRefLevels(0);
        Collection<SSLPolicy> containerList = configurationEntityRepository.getAll(SSLPolicy.class,
                repositoryParam).getEntities();

        // Even one stored policy blocks a create; one existing policy gives size 1 and one CREATE
        // violation.
        if (containerList.size() > 0) {
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);
        }
    }

    /**
     * checkSingleton is not run here, so an update is checked only on its default action.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, SSLPolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkDefaultAction(entity, context, constraintViolations);
        return constraintViolations;
    }

    private void checkDefaultAction(SSLPolicy entity,
                                    ValidationContext context,
                                    List<MessageData> constraintViolations) {
        // The default action is dereferenced with no null check, so the entity must carry one.
        SSLPolicyDefaultAction defaultAction = entity.getDefaultAction();
        // The constants call equals, so a null policy action fails both tests and adds the
        // violation; any action other than BLOCK or DO_NOT_DECRYPT does the same.
        if (!SSLRule.SSLRuleAction.BLOCK.equals(defaultAction.getPolicyAction()) &&
                !SSLRule.SSLRuleAction.DO_NOT_DECRYPT.equals(defaultAction.getPolicyAction())) {
            MessageData messageData = new MessageData("VAL.SSLPolicyDefaultActionBlockorDND", DEFAULT_ACTION_LOCATION, entity);
            constraintViolations.add(messageData);
        }
        // A syslog server set while event logging is LOG_NONE is contradictory and is reported at
        // eventLogAction.
        if (defaultAction.getEventLogAction() == SSLRule.EventLogActionSSL.LOG_NONE && defaultAction.getSyslogServer() != null) {
            MessageData messageData = new MessageData("VAL.acPolicySyslogOnWithEventLogOff", "eventLogAction", entity);
            constraintViolations.add(messageData);
        }
    }

    @Override
    protected List<MessageData> validateDependentChange(SSLPolicy entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Names are compared ignoring case; a non-empty name matching neither constant runs no
        // check and yields an empty list.
        if (DECRYPTION_CA_CERT_LOCATION.equalsIgnoreCase(relName)) {
            validateInternalCACert(entity, context, constraintViolations);
        } else if (INTERNAL_CERTIFICATES_LOCATION.equalsIgnoreCase(relName)) {
            validateSSLRules(entity, context, constraintViolations);
        } else if (relName == null || relName.isEmpty()) {
            // Without a relationship name, check both the SSL rules and the decryption CA certificate.
            validateSSLRules(entity, context, constraintViolations);
            validateInternalCACert(entity, context, constraintViolations);
        }
        return constraintViolations;
    }

    private void validateInternalCACert(SSLPolicy entity,
                                        ValidationContext context,
                                        List<MessageData> constraintViolations) {
        // Only the presence of a certificate is checked, and the violation is reported at the
        // default action location.
        if (entity.getDecryptionCACertificate() == null) {
            MessageData messageData = new MessageData("VAL.SSLPolicyNoDecryptCAForResign", DEFAULT_ACTION_LOCATION, entity);
            constraintViolations.add(messageData);
        }
    }

    private void validateSSLRules(SSLPolicy entity,
                                  ValidationContext context,
                                  List<MessageData> constraintViolations) {
        // Rules are fetched with the request's own repository parameters; a null or empty result
        // skips the loop and adds nothing.
        List<SSLRule> sslRules = containerEntityRepository.getContainedObjects(entity, null, null, context.getParam());
        boolean noKnownKeyViolation = false;
        if (sslRules != null && !sslRules.isEmpty()) {
            for (SSLRule sslRule: sslRules) {
                // Each rule is resolved through resolveReferencedEntity before its action is read.
                sslRule = resolveReferencedEntity(SSLRule.class, sslRule, context);
                // The returned flag is fed into the next call, so with no internal certificates
                // and three DECRYPT_KNOWN_KEY rules only one violation is added.
                noKnownKeyViolation = validateSSLRuleAction(entity, sslRule, constraintViolations, noKnownKeyViolation);
            }
        }
    }

    private boolean validateSSLRuleAction(SSLPolicy entity,
                                          SSLRule sslRule,
                                          List<MessageData> constraintViolations,
                                          boolean noKnownKeyViolation) {
        // A null and an empty internal certificate collection are treated the same here.
        if (SSLRule.SSLRuleAction.DECRYPT_KNOWN_KEY.equals(sslRule.getRuleAction()) &&
                (null == entity.getInternalCertificates() || entity.getInternalCertificates().isEmpty()) &&
                !noKnownKeyViolation) {
            // If the SSLPolicy contains at least one SSLRule with action == DECRYPT_KNOWN_KEY and we don't have any
            // internal certs, then we report this violation. But once it has been reported, we need make sure that we
            // don't report it repeatedly with every additional DECRYPT_KNOWN_KEY rule. We keep track of whether we have
            // reported it in this session with noKnownKeyViolation.
            MessageData messageData = new MessageData("VAL.SSLPolicyNoKeysForKnownKey", DEFAULT_ACTION_LOCATION, entity);
            constraintViolations.add(messageData);
            noKnownKeyViolation = true;
        }
        return noKnownKeyViolation;
    }

    /**
     * Starts the flag at false, so each call can add the known-key violation for its single rule
     * without regard to other rules.
     */
    protected void validateSSLRuleAction(SSLPolicy entity,
                                         SSLRule sslRule,
                                         List<MessageData> constraintViolations) {
        validateSSLRuleAction(entity, sslRule, constraintViolations, false);
    }

}
