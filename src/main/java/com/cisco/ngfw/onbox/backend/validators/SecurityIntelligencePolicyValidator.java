/*
 * Validates the one Security Intelligence policy. Create asks the repository whether a policy of
 * this type already exists and then checks the log settings; update checks only the log settings;
 * delete is always rejected. Each path collects MessageData violations in a list that it returns
 * to the caller.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligencePolicyValidator extends ConfigEntityValidator<SecurityIntelligencePolicy> {

    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligencePolicyValidator.class);

    /**
     * Filled by Spring through field injection. Create is the only method here that reads it.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, SecurityIntelligencePolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData;
        // Queries on behalf of the requesting user with zero reference levels. Only the size of
        // the result is read below.
        RepositoryParam repositoryParam = new RepositoryParam().userName(context.getParam().getUserName()).numRefLevels(0);
        Collection<SecurityIntelligencePolicy> containerList = configurationEntityRepository.
                getAll(SecurityIntelligencePolicy.class, repositoryParam).getEntities();

        // Any existing policy, that is a size of one or more, adds one violation. Create still
        // goes on to check the log settings, so both problems can be reported together.
        if (containerList.size() > 0) {
            messageData = new MessageData("VAL.SecurityIntelligencePolicyMoreThanOne", entity, new String[]{ActionType.CREATE.toString() });
            logger.error("There's already one Security Intelligence Policy. Cannot have more than one Security Intelligence Policy.");
            constraintViolations.add(messageData);
        }

        // Shared with update, so create and update apply the same log rule.
        validateLogSettings(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SecurityIntelligencePolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        validateLogSettings(entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Fails whatever the entity holds: one VAL.invalidAction message with the DEL action as its
     * argument.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, SecurityIntelligencePolicy entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction", entity, new String[] { ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        logger.error("Cannot delete default Security Intelligence Policy.");
        return constraintViolations;
    }

    private void validateLogSettings(SecurityIntelligencePolicy securityIntelligencePolicy, List<MessageData> constraintViolations, ValidationContext context) {

        // Only a syslog server set while event logging is off is rejected. Logging on, with or
        // without a syslog server, passes, and so does logging off with no server.
        if (!securityIntelligencePolicy.isLogEnabled()
                && (securityIntelligencePolicy.getSyslogServer() != null)) {
            MessageData messageData = new MessageData("VAL.SecurityIntelligencePolicyEventLogOffWithSyslogOn", new String[0]);
            logger.error("You cannot enable syslog with event log disabled for Security Intelligence Policy.");
            constraintViolations.add(messageData);
        }

    }

    @Override
    protected List<MessageData> validateDependentChange(SecurityIntelligencePolicy entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        // Returns null rather than a list; a change to a related entity adds no checks for this
        // policy.
        return null;
    }
}
