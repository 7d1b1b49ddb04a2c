/*
 * Collects counts of deployed identity rules, realms and realm sequences and appends them as an
 * insertion-ordered map under "identityUsageStats". The repository gives the rule, realm and
 * sequence counts. TelemetryUtil gives the number of rules tied to realm sequences, and
 * IdentityTelemetryUtil gives rule counts keyed by AuthAction, which are split into active,
 * passive and no-auth entries. Every query runs before the first put, so if a query throws, the
 * exception is logged and an empty map is appended.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.telemetry.CypherClause;
import com.cisco.ngfw.onbox.backend.services.telemetry.IdentityTelemetryUtil;
import com.cisco.ngfw.onbox.backend.services.telemetry.TelemetryUtil;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.RealmSequence;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdentityUsagePopulator implements TelemetryPopulator {

  private static final String IDENTITY_USAGE_STATS = "identityUsageStats";
  private static final String NUM_OF_IDENTITY_RULES = "numberOfIdentityRules";
  private static final String ACTIVE_RULES = "activeRules";
  private static final String PASSIVE_RULES = "passiveRules";
  private static final String NO_AUTH_RULES = "noAuthRules";
  private static final String REALM_PASSIVE_RULES = "passiveRulesWithRealmSequence";
  private static final String NO_OF_REALMS = "numberOfRealms";
  private static final String NO_OF_REALM_SEQUENCE = "numberOfRealmSequence";

  private static Logger logger = LoggerFactory.getLogger(IdentityUsagePopulator.class);

  /**
   * One parameter object is built per instance and reused for all three repository count queries:
   * an internal request source, asDraft set to false, an empty user name and zero reference
   * levels.
   */
  protected RepositoryParam repositoryParam =
      new RepositoryParam()
          .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
          .asDraft(false)
          .userName("")
          .numRefLevels(0);

  @Autowired
  private TelemetryUtil telemetryUtil;

  @Autowired
  private IdentityTelemetryUtil identityTelemetryUtil;

  @Autowired
  ConfigurationEntityRepository configurationEntityRepository;

  @Override
  public void populateObject(SseMessage.Builder messageBuilder) {
    messageBuilder.append(IDENTITY_USAGE_STATS, buildIdentityUsage());
  }

  private Map<String, Object> buildIdentityUsage() {
    Map<String, Object> identity = new LinkedHashMap<>();
    // LinkedHashMap keeps insertion order, so the emitted keys follow the order of the puts below.
    Map<AuthAction, Long> rulesCountByAction = new LinkedHashMap<>();
    Long numberOfIdentityRules = 0L;
    Long activeDirectoryRealms = 0L;
    Long realmSequenceSize = 0L;
    Long passiveRulesWithRealmSequence = 0L;

    try {
      numberOfIdentityRules = this.configurationEntityRepository.getCountByState(
          IdentityRule.class, ObjectState.DEPLOYED, repositoryParam);
      activeDirectoryRealms = this.configurationEntityRepository.getCountByState(
          ActiveDirectoryRealm.class, ObjectState.DEPLOYED, repositoryParam);
      realmSequenceSize = this.configurationEntityRepository.getCountByState(
          RealmSequence.class, ObjectState.DEPLOYED, repositoryParam);
      passiveRulesWithRealmSequence = telemetryUtil.getDeployedUsageByType(
          IdentityRule.class, RealmSequence.class, ObjectState.DEPLOYED, CypherClause.DISTINCT_DEST);
      rulesCountByAction = identityTelemetryUtil.getIdentityRuleMap(
          IdentityRule.class, ObjectState.DEPLOYED, CypherClause.SOURCE);
  
      identity.put(NUM_OF_IDENTITY_RULES, numberOfIdentityRules);
      // get returns null for any AuthAction missing from the map, and that key is then emitted
      // with a null value rather than 0.
      identity.put(ACTIVE_RULES, rulesCountByAction.get(AuthAction.ACTIVE));
      identity.put(PASSIVE_RULES, rulesCountByAction.get(AuthAction.PASSIVE));
      identity.put(NO_AUTH_RULES, rulesCountByAction.get(AuthAction.NO_AUTH));
      identity.put(REALM_PASSIVE_RULES, passiveRulesWithRealmSequence);
      identity.put(NO_OF_REALMS, activeDirectoryRealms);
      identity.put(NO_OF_REALM_SEQUENCE, realmSequenceSize);
    } catch (Exception e) {
      logger.error("Error Building Identity Usage Data:", e);
    }
    return identity;
  }
}
