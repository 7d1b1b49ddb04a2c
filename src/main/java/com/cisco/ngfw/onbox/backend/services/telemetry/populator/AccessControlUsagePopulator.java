/*
 * Builds the access-control section of the telemetry record: populateObject appends, under one
 * key, a map of counts about deployed access rules and the realms, users and user groups they
 * reference. The counts come from ConfigurationEntityRepository, TelemetryUtil and
 * IdentityTelemetryUtil, queried in a fixed order, and the LinkedHashMap keeps the keys in
 * insertion order.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.telemetry.CypherClause;
import com.cisco.ngfw.onbox.backend.services.telemetry.IdentityTelemetryUtil;
import com.cisco.ngfw.onbox.backend.services.telemetry.TelemetryUtil;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.TrafficGroupEntry;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Telemetry Populator for Access Control
 */
@Component
public class AccessControlUsagePopulator implements TelemetryPopulator{

    private static Logger logger = LoggerFactory.getLogger(AccessControlUsagePopulator.class);

    private static final String ACCESS_CONTROL_SECTION_TITLE = "accessControlStats";
    private static final String ACCESS_CONTROL_RULES = "numberOfAcRules";
    private static final String ACCESS_CONTROL_RULES_REFERENCING_REALM = "rulesWithRealmReference";
    private static final String ACCESS_CONTROL_RULES_REFERENCING_USER = "rulesWithUserReference";
    private static final String ACCESS_CONTROL_RULES_REFERENCING_GROUP = "rulesWithUserGroupReference";
    private static final String ACCESS_CONTROL_UNIQUE_REALMS = "numberOfUniqueRealmsReferenced";
    private static final String ACCESS_CONTROL_UNIQUE_USERS = "numberOfUniqueUsersReferenced";
    private static final String ACCESS_CONTROL_UNIQUE_USER_GROUPS = "numberOfUniqueUserGroupsReferenced";
    private static final String ACCESS_CONTROL_UNIQUE_USER_GROUPS_STATS = "userOrGroupsReferencedStats";

    /**
     * Repository options for the rule count: internal request source, non-draft data and zero
     * reference levels.
     */
    protected RepositoryParam repositoryParam = new RepositoryParam()
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
            .asDraft(false).userName("").numRefLevels(0);

    @Autowired
    private IdentityTelemetryUtil identityTelemetryUtil;

    @Autowired
    private TelemetryUtil telemetryUtil;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public void populateObject(SseMessage.Builder messageBuilder) {
        // Runs all queries synchronously each time a record is built; an exception from the
        // user-statistics query is not caught here and propagates out to executePopulators.
        messageBuilder.append(ACCESS_CONTROL_SECTION_TITLE, buildAccessControlUsage());
    }

    private Map<String, Object> buildAccessControlUsage() {
        Map<String, Object> accessControl = new LinkedHashMap<>();
        // Every count defaults to 0, so a failure inside the try leaves the later figures at 0
        // while those already fetched keep their values.
        Long numberOfAcRules = Long.valueOf(0);
        Long accessRulesWithRealmReference = Long.valueOf(0);
        Long accessRulesWithUserReference = Long.valueOf(0);
        Long accessRulesWithUserGroupReference = Long.valueOf(0);
        Long numberOfUniqueRealmsReferenced = Long.valueOf(0);
        Long numberOfUniqueUsersReferenced = Long.valueOf(0);
        Long numberOfUniqueUserGroupsReferenced = Long.valueOf(0);
        try {
            // Number of access rules in DEPLOYED state, read through the repository rather than a
            // Cypher query.
            numberOfAcRules = configurationEntityRepository.getCountByState(
                    AccessRule.class, ObjectState.DEPLOYED, repositoryParam);
            logger.debug(numberOfAcRules + " AccessControl Rules");

            // Uses CypherClause.DESTINATION, counting over every deployed-rule-to-realm path; the
            // unique-realm figure below runs the same match with CypherClause.DISTINCT_DEST.
            accessRulesWithRealmReference = telemetryUtil.getDeployedUsageByType(AccessRule.class,
                    ActiveDirectoryRealm.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);

            logger.debug(accessRulesWithRealmReference + " realm rules");

            accessRulesWithUserReference = telemetryUtil.getDeployedUsageByType(AccessRule.class,
                    TrafficUserEntry.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);
            logger.debug(accessRulesWithUserReference + " user rules");

            accessRulesWithUserGroupReference = telemetryUtil.getDeployedUsageByType(AccessRule.class,
                    TrafficGroupEntry.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);
            logger.debug(accessRulesWithUserGroupReference + " user group rules");

            numberOfUniqueRealmsReferenced = telemetryUtil.getDeployedUsageByType(AccessRule.class,
                    ActiveDirectoryRealm.class, ObjectState.DEPLOYED, CypherClause.DISTINCT_DEST);
            logger.debug(numberOfUniqueRealmsReferenced + " unique realms referenced in access control rules");

            // Users and groups are counted by distinct name rather than by node, so separate
            // entries with the same name count once.
            numberOfUniqueUsersReferenced = telemetryUtil.getUniqueCountByDestinationProperty(AccessRule.class,
                    TrafficUserEntry.class, ObjectState.DEPLOYED, "name");
            logger.debug(numberOfUniqueUsersReferenced + " unique users referenced in access control rules");

            numberOfUniqueUserGroupsReferenced = telemetryUtil.getUniqueCountByDestinationProperty(AccessRule.class,
                    TrafficGroupEntry.class, ObjectState.DEPLOYED, "name");
            logger.debug(numberOfUniqueUserGroupsReferenced + " unique user groups referenced in access control rules");
        } catch (Exception e) {
            logger.error("Error Building Access Control Usage Data");
            e.printStackTrace();
        }

        // All seven count keys are written regardless of query failures.
        accessControl.put(ACCESS_CONTROL_RULES, numberOfAcRules);
        accessControl.put(ACCESS_CONTROL_RULES_REFERENCING_REALM, accessRulesWithRealmReference);
        accessControl.put(ACCESS_CONTROL_RULES_REFERENCING_USER, accessRulesWithUserReference);
        accessControl.put(ACCESS_CONTROL_RULES_REFERENCING_GROUP, accessRulesWithUserGroupReference);
        accessControl.put(ACCESS_CONTROL_UNIQUE_REALMS, numberOfUniqueRealmsReferenced);
        accessControl.put(ACCESS_CONTROL_UNIQUE_USERS, numberOfUniqueUsersReferenced);
        accessControl.put(ACCESS_CONTROL_UNIQUE_USER_GROUPS, numberOfUniqueUserGroupsReferenced);
        // Computed outside the try block, so its failure aborts the whole section; the value is a
        // map with avg, max and min of USERS references per deployed, non-deleted access rule.
        accessControl.put(ACCESS_CONTROL_UNIQUE_USER_GROUPS_STATS,
                identityTelemetryUtil.buildMaxMinAvg(AccessRule.class, ObjectState.DEPLOYED));
        return accessControl;
    }
}
