/*
 * Counts SSL rules whose URL categories are in the deprecated or the deleted state, and reports
 * each nonzero count as one config issue message pointing at SSL rule resolution. getMessages
 * first checks through isSSLPolicyEnabled that a particular access policy has an SSL policy. Only
 * then does it fetch rules through getAllSSLRules and walk the fetched list twice. Unlike the
 * access rule analyzer, it reads categories straight from each SSL rule rather than through a URL
 * filter.
 */
package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.enums.URLCategoryState;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSLRuleConfigAnalyzer implements ConfigAnalyzer {

  private static Logger logger = LoggerFactory.getLogger(SSLRuleConfigAnalyzer.class);
  /**
   * These three constants make up the single filter criterion in getAllSSLRules, and STATE is the
   * same pattern the access rule analyzer uses. getMessages still compares each category's exact
   * state.
   */
  private static final String FTS = "fts";
  protected static final String STATE = "url_category_de*";
  private static final String OPERATOR = "~";

  private ConfigurationEntityRepository configurationEntityRepository;

  @Autowired
  public SSLRuleConfigAnalyzer(ConfigurationEntityRepository configurationEntityRepository) {
    this.configurationEntityRepository = configurationEntityRepository;
  }

  /**
   * @return List of issues for SSL rules having deprecated or deleted Url Categories
   */
  @Override
  public List<ConfigIssueMessage> getMessages() {
    List<ConfigIssueMessage> configIssueMessagesList = new ArrayList<>();
    // With no SSL policy on the access policy, nothing is fetched and an empty list is returned,
    // so SSL rules are not reported at all in that case.
    if (!isSSLPolicyEnabled()) {
      return configIssueMessagesList;
    }
    EntityList<SSLRule> deprecatedDeletedRules = getAllSSLRules();
    // Each rule is counted once per state if any of its categories is in that state, so a rule
    // with both a deprecated and a deleted category appears in both counts. A null entity list
    // counts as empty.
    long deprecetedURLCatSSLRuleCount = Optional.ofNullable(deprecatedDeletedRules.getEntities())
            .orElse(Collections.emptyList()).stream()
            .filter(u -> u.getUrlCategories().stream().anyMatch(m ->
                    m.getUrlCategory().getState().equals(URLCategoryState.URL_CATEGORY_DEPRECATED))
            ).count();
    long deletedURLCatSSLRuleCount = Optional.ofNullable(deprecatedDeletedRules.getEntities())
            .orElse(Collections.emptyList()).stream()
            .filter(u -> u.getUrlCategories().stream().anyMatch(m ->
                    m.getUrlCategory().getState().equals(URLCategoryState.URL_CATEGORY_DELETED))
            ).count();
    // Deprecated gives a WARNING and deleted an ERROR, each carrying its count as the only message
    // argument. For instance, one deprecated and zero deleted rules yield a single WARNING with
    // "1".
    if (deprecetedURLCatSSLRuleCount > 0) {
      logger.info("Number of ssl rules with deprecated URL categories are " + deprecetedURLCatSSLRuleCount);
      ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
      configIssueMessage.setErrorType(ConfigIssueMessageType.WARNING);
      configIssueMessage.setDescription(new MessageData("VAL.SslRulesWithDeprecatedCategories",
              new String[]{String.valueOf(deprecetedURLCatSSLRuleCount)}).getMessage());
      configIssueMessage.setConfigResolution(ConfigResolution.SSL_RULE);
      configIssueMessagesList.add(configIssueMessage);
    }
    if (deletedURLCatSSLRuleCount > 0) {
      logger.info("Number of ssl rules with deleted URL categories are " + deletedURLCatSSLRuleCount);
      ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
      configIssueMessage.setErrorType(ConfigIssueMessageType.ERROR);
      configIssueMessage.setDescription(new MessageData("VAL.SslRulesWithDeletedCategories",
              new String[]{String.valueOf(deletedURLCatSSLRuleCount)}).getMessage());
      configIssueMessage.setConfigResolution(ConfigResolution.SSL_RULE);
      configIssueMessagesList.add(configIssueMessage);
    }
    return configIssueMessagesList;
  }

  private boolean isSSLPolicyEnabled() {
    // The policy is looked up by a fixed UUID as the system-user. A missing policy and a policy
    // whose SSL policy reference is null both count as disabled.
    AccessPolicy accessPolicy =
            configurationEntityRepository.getObjectByUuid(AccessPolicy.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3",
                    new RepositoryParam().userName("system-user"));
    if (accessPolicy != null) {
      return java.util.Optional.ofNullable(accessPolicy.getSslPolicy()).isPresent();
    }
    return false;
  }

  private EntityList<SSLRule> getAllSSLRules() {
    List<FilterCriteria> filterCriteriaList = new ArrayList<>();
    FilterCriteria deprecatedFilterCriteria = new FilterCriteria(FTS, STATE, OPERATOR);
    filterCriteriaList.add(deprecatedFilterCriteria);
    RepositoryParam param = new RepositoryParam();
    param.setFilterCriterias(filterCriteriaList);
    return configurationEntityRepository.getAll(SSLRule.class, param);
  }
}
