/*
 * Validates identity rules on create, update and dependent changes. validateRule is the shared
 * core: it sets realm requirements by auth action, forbids realm sequences for active rules, then
 * delegates the port, zone and network checks to ValidationUtils. Create and update add a
 * duplicate-name check, a check that the identity policy has an active-auth certificate when the
 * rule is ACTIVE, and, for REST or config-import requests, a check that the access policy has an
 * SSL policy. For certain upgrade imports, update returns an empty list without running any of
 * these checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.RealmSequence;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdentityRuleValidator extends ConfigEntityValidator<IdentityRule> {

    private CommonRules commonRules;
    private SnortRepository snortRepository;

    /**
     * Both collaborators are supplied through the constructor rather than by field injection.
     */
    @Autowired
    public IdentityRuleValidator(CommonRules commonRules,
                                 SnortRepository snortRepository)
    {
        this.commonRules = commonRules;
        this.snortRepository = snortRepository;
    }

    private static Logger logger = LoggerFactory.getLogger(IdentityRuleValidator.class);

    @Override
    public List<MessageData> validateDependentChange(IdentityRule entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {

        // A null target means there is no dependent to check. Otherwise only validateRule runs,
        // without the name, certificate or SSL checks.
        if(target == null){
            return Collections.emptyList();
        }

        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        validateRule(entity,context,constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, IdentityRule entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // Create passes an empty uuid where update passes the rule's own uuid. The returned list
        // is appended to afterwards, so it must be mutable.
        constraintViolations = commonRules.checkForDuplicateName(IdentityRule.class, entity.getName(), "", context);
        validateRule(entity,context,constraintViolations);
        isServerCertificatePresent(entity, constraintViolations, context);
        checkSSLPolicyForActiveAuthAction(entity, constraintViolations, context);
        return constraintViolations;
    }

    private void isServerCertificatePresent(IdentityRule entity, List<MessageData> constraintViolations, ValidationContext context)
    {
        // A null collection is treated as empty, and only the first identity policy is considered.
        Optional<IdentityPolicy> policy = Optional.ofNullable(context.getAll(IdentityPolicy.class, new ContextParam().userName("").numRefLevels(1))).orElse(Collections.emptyList()).stream().findFirst();
        // A violation is raised only for an ACTIVE rule when a policy exists but has no
        // certificate. With no policy, nothing is reported.
        policy.filter(p -> entity.getAction() == AuthAction.ACTIVE && p.getActiveAuthCertificate() == null)
                .ifPresent(p -> constraintViolations.add(new MessageData("VAL.cannotCreateIdRuleWithoutCert", new String[]{})));
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IdentityRule entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        constraintViolations = commonRules.checkForDuplicateName(IdentityRule.class, entity.getName(), entity.getUuid(), context);
        // In the upgrade-import case this returns a fresh empty list, discarding any
        // duplicate-name violations found just above.
        if(validateImportFromFrangelico(entity, context))
            return new ArrayList<>();
        validateRule(entity,context,constraintViolations);
        isServerCertificatePresent(entity, constraintViolations, context);
        checkSSLPolicyForActiveAuthAction(entity, constraintViolations, context);
        return constraintViolations;
    }

    private void checkSSLPolicyForActiveAuthAction(IdentityRule entity, List<MessageData> constraintViolations, ValidationContext context)
    {
        // The SSL requirement applies only to REST-client and config import/export requests.
        // Requests from other sources skip it.
        if(context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT))
        {
            if(entity.getAction() == AuthAction.ACTIVE)
            {
                Collection<AccessPolicy> policies = context.getAll(AccessPolicy.class, new ContextParam());
                 // Only the first access policy is checked. Its missing SSL policy produces one
                 // violation attached to the rule.
                 Optional.ofNullable(policies).orElse(Collections.emptyList()).stream().findFirst().filter(a -> a.getSslPolicy() == null).ifPresent(a -> constraintViolations.add(new MessageData("VAL.acPolicyInvalidIdentityWIthNoSSL", entity, new String[]{})));
            }
        }
    }

    private void validateRule(IdentityRule rule, ValidationContext context, List<MessageData> constraintViolations)
    {
        // NO_AUTH rules may omit the realm. An ACTIVE rule without a realm gets the active
        // message, and any other action gets the passive message.
        if ((rule.getRealm() == null) && (AuthAction.NO_AUTH != rule.getAction())) {
            constraintViolations.add(new MessageData((AuthAction.ACTIVE == rule.getAction()) ? "VAL.missingRealmInActiveAuthIdentityRule" : "VAL.missingRealmInPassiveAuthIdentityRule", rule, new String[]{}));
        }

        // Realm sequences are accepted only for non-ACTIVE rules.
        if(null != rule.getRealm() && (Object) rule.getRealm() instanceof RealmSequence && (AuthAction.ACTIVE == rule.getAction())){
            constraintViolations.add(new MessageData("VAL.realmSequenceNotAllowedForActiveAuthIdentityRule", new String[]{}));
        }

        // These helpers receive this validator and the context. Their violations go into the same
        // list.
        ValidationUtils.validateSourceAndDestinationPorts(rule, rule.getSourcePorts(), rule.getDestinationPorts(), this, context, constraintViolations);
        ValidationUtils.validateSourceAndDestinationZones(rule, rule.getSourceZones(), rule.getDestinationZones(), this, context, constraintViolations);
        // The network lists are streamed directly, so both must be non-null.
        ValidationUtils.validateSourceAndDestinationNetworks(rule, rule.getSourceNetworks().stream(), rule.getDestinationNetworks().stream(), this, context, constraintViolations);
    }

    private boolean validateImportFromFrangelico(IdentityRule entity, ValidationContext context)
    {
        // Returns true only for an UPGRADE_IMPORT_EXPORT request with an ACTIVE rule whose first
        // identity policy is null or lacks a certificate. An empty policy collection gives false.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT) && entity.getAction() == AuthAction.ACTIVE && context.getAll(IdentityPolicy.class, new ContextParam().userName("").numRefLevels(1)).stream().findFirst().filter(p -> p == null || p.getActiveAuthCertificate() == null).isPresent())
        {
            logger.info("Upgrade is from Frangelico. Skipping IdentityRule Validation.");
            return true;
        }
        else
            return false;
    }
}
