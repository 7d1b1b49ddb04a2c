/*
 * Validates the single identity policy entity. On create, any identity policy already in the
 * context causes an immediate rejection. Otherwise create and update run the port, certificate and
 * default-rule checks, each appending to one shared violation list. Update also counts stored
 * identity rules whose action is ACTIVE and requires a certificate when there are any. Delete
 * always returns one invalid-action violation, so the policy cannot be removed through this
 * validator.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.util.DataInterfaceHttpsPortUtil;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean validating IdentityPolicy. The validate methods return a list of MessageData, and an
 * empty list means the request passed.
 */
@Component
public class IdentityPolicyValidator extends ConfigEntityValidator<IdentityPolicy>
{

    private static final int UPPER_ACTIVE_AUTH_PORT_LIMIT = 65535;
    /**
     * The allowed active-auth port range is 1025 to 65535 inclusive. The one exception below the
     * range is IdentityPolicy.DEFAULT_ACTIVE_AUTH_PORT.
     */
    private static final int LOWER_ACTIVE_AUTH_PORT_LIMIT = 1025;
    /**
     * Field name passed as the message argument when the active-auth certificate is invalid.
     */
    private static final String ACTIVE_AUTH_CERTIFICATE = "activeAuthCertificate";

    private static Logger logger = LoggerFactory.getLogger(IdentityPolicyValidator.class);

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Autowired
    DataInterfaceHttpsPortUtil dataInterfaceHttpsPortUtil;

    /**
     * Instance-level parameter that checkCertNotNullIfActiveRuleExists reuses. Its filter criteria
     * are overwritten on every call rather than built fresh.
     */
    RepositoryParam repositoryParam = new RepositoryParam();

    @Override
    public List<MessageData>  validateDependentChange(IdentityPolicy entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context)
    {
        return null;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, IdentityPolicy entity, ValidationContext context)
    {
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);;
        // includeCurrent(false) leaves the policy being created out of the result. A non-empty
        // collection therefore means another policy already exists.
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(1).includeCurrent(false);
        Collection<IdentityPolicy> containerList = context.getAll(IdentityPolicy.class, contextParam);

        // Any existing policy ends the create with one invalid-CREATE message, and the field
        // checks below are skipped.
        if (containerList.size() > 0)
        {
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);
            return constraintViolations;
        }

        // The three checks below run independently and all append to the same list, so one create
        // can report several violations.
        validateActiveAuthPort(entity, constraintViolations,context);
        validateActiveAuthCert(entity, constraintViolations);
        validateDefaultIdentityRule(entity, constraintViolations);


        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IdentityPolicy entity, ValidationContext context)
    {
                List<MessageData> constraintViolations = new ArrayList<>(1);
        validateActiveAuthPort(entity, constraintViolations,context);
        validateActiveAuthCert(entity, constraintViolations);
        validateDefaultIdentityRule(entity, constraintViolations);
        // Only update cross-checks the certificate against stored ACTIVE identity rules.
        checkCertNotNullIfActiveRuleExists(entity,constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, IdentityPolicy entity, ValidationContext context)
    {
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        // Delete is unconditionally rejected with an invalid-DEL message.
        MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    private void validateActiveAuthPort(IdentityPolicy identityPolicy, List<MessageData> constraintViolations, ValidationContext context)
    {
        int activeAuthPort = identityPolicy.getActiveAuthPort();
        // Port 443 fails because it is below 1025 and not the default. Port 70000 fails because it
        // is above 65535. Ports 1025 and 65535 both pass.
        if ((activeAuthPort < LOWER_ACTIVE_AUTH_PORT_LIMIT && activeAuthPort != IdentityPolicy.DEFAULT_ACTIVE_AUTH_PORT) || activeAuthPort > UPPER_ACTIVE_AUTH_PORT_LIMIT)
        {
            MessageData messageData = new MessageData("VAL.invalidActiveAuthPort", "activeAuthPort", identityPolicy);
            constraintViolations.add(messageData);
        }

        // the active auth port must not clash with the data interface HTTPS port
        if (activeAuthPort == dataInterfaceHttpsPortUtil.getFinalDataIntfHTTPSPort()) {

            // This clash check is separate from the range check, so one port value can produce
            // both messages. The conflicting port is passed as the message argument.
            constraintViolations.add(new MessageData("VAL.conflictingActiveAuthPort", "activeAuthPort", activeAuthPort, new String[]{String.valueOf(activeAuthPort)}));
        }

    }

    private void validateActiveAuthCert(IdentityPolicy identityPolicy, List<MessageData> constraintViolations)
    {
        // With no certificate object there is nothing to check, so an absent certificate passes
        // here.
        if (identityPolicy.getActiveAuthCertificate() != null) {
            // A certificate object whose inner cert is null, or whose encrypted string is empty,
            // is reported as invalid.
            if (identityPolicy.getActiveAuthCertificate().getCert() == null || identityPolicy.getActiveAuthCertificate().getCert().getEncryptedString().isEmpty()) {
                logger.error("Certificate field is null or empty");
                constraintViolations.add(new MessageData("VAL.invalidCertificate", new String[]{ACTIVE_AUTH_CERTIFICATE}));
            }
            logger.trace("No ActiveAuthCertProvided");
        }
    }

    private void validateDefaultIdentityRule(IdentityPolicy identityPolicy, List<MessageData> constraintViolations) {
        // Requires a non-null default rule. The default rule's action may be passive or no-auth,
        // but never ACTIVE.
        if (identityPolicy.getDefaultIdentityRule().getAuthAction().equals(AuthAction.ACTIVE)) {
            constraintViolations.add(new MessageData("VAL.defaultActionNotPassiveOrNoAuth", new String[]{"defaultIdentityRule"}));
        }
    }
    private void checkCertNotNullIfActiveRuleExists(IdentityPolicy entity, List<MessageData> constraintViolations)
    {
        String filterKey = "action";
        String filterValue = "ACTIVE";
        // Filters stored identity rules on action EQUALS "ACTIVE". The count comes from the
        // repository, so only persisted rules are considered.
        repositoryParam.setFilterCriterias(Arrays.asList(new FilterCriteria(filterKey,filterValue, FilterCriteria.Operator.EQUALS.getOperator())));
        // A violation is raised only when at least one active rule exists and the policy has no
        // certificate at all.
        if (entityRepository.getCount(IdentityRule.class, repositoryParam) > 0 && entity.getActiveAuthCertificate() == null) {
            constraintViolations.add(new MessageData("VAL.cannotHaveNullCertForPolicyWithActiveRule", new String[]{}));
        }
    }

}
