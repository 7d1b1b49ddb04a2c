/*
 * Gathers counts about deployed SSL rules and how they reference identity objects (Active
 * Directory realms, traffic user entries and traffic group entries), and adds them to a telemetry
 * message as one section. populateObject hands the work to buildSSLRuleUsage. That method gets the
 * rule count from ConfigurationEntityRepository and the reference counts from TelemetryUtil. All
 * of these queries share one try block, so a failure stops the remaining queries and leaves their
 * counts at zero. The section map is still built and appended in that case. The max/min/avg
 * figures come from IdentityTelemetryUtil outside that block, so an exception there reaches the
 * caller of populateObject.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.telemetry.CypherClause;
import com.cisco.ngfw.onbox.backend.services.telemetry.IdentityTelemetryUtil;
import com.cisco.ngfw.onbox.backend.services.telemetry.TelemetryUtil;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.TrafficGroupEntry;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SslUsagePopulator implements TelemetryPopulator {

    private static Logger logger = LoggerFactory.getLogger(SslUsagePopulator.class);
    /**
     * Key under which the whole SSL map is appended to the message.
     */
    private static final String SSL_RULES_SECTION_TITLE = "sslRulesStats";
    /**
     * Output keys of the section map; because it is a LinkedHashMap, they appear in the order they
     * are put below.
     */
    private static final String SSL_POLICY_RULES = "numberOfSSLRules";
    private static final String SSL_POLICY_RULES_REFERENCING_REALM = "rulesWithRealmReference";
    private static final String SSL_POLICY_RULES_REFERENCING_USER = "rulesWithUserReference";
    private static final String SSL_POLICY_RULES_REFERENCING_GROUP = "rulesWithUserGroupReference";
    private static final String SSL_POLICY_UNIQUE_REALMS = "numberOfUniqueRealmsReferenced";
    private static final String SSL_POLICY_UNIQUE_USERS = "numberOfUniqueUsersReferenced";
    private static final String SSL_POLICY_UNIQUE_GROUPS = "numberOfUniqueGroupsReferenced";
    private static final String SSL_POLICY_UNIQUE_USER_GROUPS = "numberOfUniqueUserGroupsReferenced";
    private static final String SSL_POLICY_MAXIMUM_REFERENCED_STATS = "userOrGroupsReferencedStats";

    /**
     * Query settings for the rule count only: an internal, non-draft request with an empty user
     * name and zero reference levels.
     */
    protected RepositoryParam repositoryParam = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL)
            .asDraft(false).userName("").numRefLevels(0);

    @Autowired
    private TelemetryUtil telemetryUtil;

    @Autowired
    private IdentityTelemetryUtil identityTelemetryUtil;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public void populateObject(SseMessage.Builder messageBuilder) {
        // Builds the map on every call, so each message reflects the deployed configuration at
        // that moment.
        messageBuilder.append(SSL_RULES_SECTION_TITLE, buildSSLRuleUsage());
    }

    /**
     * Returns an insertion-ordered map of seven counts plus the max/min/avg stats object.
     */
    private Map<String, Object> buildSSLRuleUsage() {
        Map<String, Object> sslPolicy = new LinkedHashMap<>();

        List<Map<String, Object>> results = null;
        // Each count starts at zero, so any count whose query is never reached is reported as 0
        // rather than left out.
        Long numberOfSSLRules = 0L;
        Long rulesWithRealmReference = 0L;
        Long rulesWithUserReference = 0L;
        Long rulesWithUserGroupReference = 0L;
        Long numberOfUniqueRealmsReferenced = 0L;
        Long numberOfUniqueUsersReferenced = 0L;
        Long numberOfUniqueUserGroupsReferenced = 0L;

        try {
            numberOfSSLRules = this.configurationEntityRepository.getCountByState(SSLRule.class, ObjectState.DEPLOYED, repositoryParam);
            logger.debug(numberOfSSLRules + " SSL Rules");

            // DESTINATION is the clause used for the per-rule counts; the later realm query uses
            // DISTINCT_DEST instead, and its result is stored as the unique-realm count.
            rulesWithRealmReference = telemetryUtil.getDeployedUsageByType(SSLRule.class, ActiveDirectoryRealm.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);
            logger.debug(rulesWithRealmReference + " realm rules in SSL");

            rulesWithUserReference = telemetryUtil.getDeployedUsageByType(SSLRule.class, TrafficUserEntry.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);
            logger.debug(rulesWithUserReference + " user rules in SSL");

            rulesWithUserGroupReference = telemetryUtil.getDeployedUsageByType(SSLRule.class, TrafficGroupEntry.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);
            logger.debug(rulesWithUserGroupReference + " user group rules in SSL");

            numberOfUniqueRealmsReferenced = telemetryUtil.getDeployedUsageByType(SSLRule.class, ActiveDirectoryRealm.class, ObjectState.DEPLOYED, CypherClause.DISTINCT_DEST);
            logger.debug(numberOfUniqueRealmsReferenced + " unique realms referenced in SSL rules");

            // Users and groups are counted by distinct values of their "name" property rather than
            // through a CypherClause, so two entries with the same name count once.
            numberOfUniqueUsersReferenced = telemetryUtil.getUniqueCountByDestinationProperty(SSLRule.class, TrafficUserEntry.class, ObjectState.DEPLOYED, "name");
            logger.debug(numberOfUniqueUsersReferenced + " unique users referenced in SSL rules");

            numberOfUniqueUserGroupsReferenced = telemetryUtil.getUniqueCountByDestinationProperty(SSLRule.class, TrafficGroupEntry.class, ObjectState.DEPLOYED, "name");
            logger.debug(numberOfUniqueUserGroupsReferenced + " unique user groups referenced in SSL rules");


        } catch (Exception e) {
            // Counts fetched before the exception are kept. For example, if the user-entry query
            // throws, the rule and realm figures are reported, while both unique user and unique
            // group counts stay 0.
            logger.error("Error Building " + "SSL Policy Usage Data");
            e.printStackTrace();
        }

        sslPolicy.put(SSL_POLICY_RULES, numberOfSSLRules);
        sslPolicy.put(SSL_POLICY_RULES_REFERENCING_REALM, rulesWithRealmReference);
        sslPolicy.put(SSL_POLICY_RULES_REFERENCING_USER, rulesWithUserReference);
        sslPolicy.put(SSL_POLICY_RULES_REFERENCING_GROUP, rulesWithUserGroupReference);
        sslPolicy.put(SSL_POLICY_UNIQUE_REALMS, numberOfUniqueRealmsReferenced);
        sslPolicy.put(SSL_POLICY_UNIQUE_USERS, numberOfUniqueUsersReferenced);
        sslPolicy.put(SSL_POLICY_UNIQUE_USER_GROUPS, numberOfUniqueUserGroupsReferenced);
        // Computed after the try block with its own call, so a failure here is not caught locally.
        sslPolicy.put(SSL_POLICY_MAXIMUM_REFERENCED_STATS, identityTelemetryUtil.buildMaxMinAvg(SSLRule.class, ObjectState.DEPLOYED));

        return sslPolicy;
    }
}
