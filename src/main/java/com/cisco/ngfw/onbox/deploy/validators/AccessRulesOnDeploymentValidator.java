/*
 * Checks, before a deployment, whether any access rules reference deprecated applications, and
 * reports each such rule as a validation message. validate asks the repository for a map from
 * access rule to the names of the deprecated applications it uses. The static helper then turns
 * every map entry into exactly one message. An empty map yields an empty list.
 */
package com.cisco.ngfw.onbox.deploy.validators;

import com.cisco.ngfw.onbox.backend.repositories.neo4j.queries.Neo4jAccessRuleRepository;
import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for checking <code>AccessRule</code>s for deprecated applications.
 */
@Component
public class AccessRulesOnDeploymentValidator implements OnDeploymentValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessRulesOnDeploymentValidator.class);

    private static final String VALIDATION_MESSAGE_ITEMS_SEPARATOR = ", ";

    protected final Neo4jAccessRuleRepository neo4jAccessRuleRepository;

    @Autowired
    public AccessRulesOnDeploymentValidator(Neo4jAccessRuleRepository neo4jAccessRuleRepository) {
        this.neo4jAccessRuleRepository = neo4jAccessRuleRepository;
    }

    /**
     * Builds one message per map entry. For a rule "R1" with apps {"A", "B"}, the two parameters
     * are "R1" and "A, B", with the apps joined in the set's iteration order, and they fill the
     * message key's expression variables.
     */
    private static List<MessageData> generateViolationMessages(Map<String, Set<String>> deprecatedApps) {

        return deprecatedApps.entrySet().stream().map(accessRuleAndApps -> {
            var appsParam = String.join(VALIDATION_MESSAGE_ITEMS_SEPARATOR, accessRuleAndApps.getValue());
            var params = new String[]{accessRuleAndApps.getKey(), appsParam};
            return MessageData.forKeyWithExpressionVariables(
                    "VAL.deprecatedApplicationIsUsedInAccessRule",
                    params
            );
        }).collect(Collectors.toList());
    }

    @Override
    public List<MessageData> validate(DeploymentContext deploymentContext) {

        LOGGER.debug("Checking access rules for deprecated applications");

        var deprecatedApps = neo4jAccessRuleRepository.getDeprecatedApplications();

        var messageData = new ArrayList<MessageData>();

        // Messages and the error log appear only when at least one rule was found, and the logged
        // count is the number of rules, not apps. The returned list is always a new mutable list,
        // never null.
        if (!deprecatedApps.isEmpty()) {
            messageData.addAll(generateViolationMessages(deprecatedApps));
            LOGGER.error("Found {} access rules that contain deprecated apps", deprecatedApps.size());
        }

        return messageData;
    }

}
