/*
 * Counts stored access rules whose URL filter references URL categories in the deprecated or the
 * deleted state, and turns each nonzero count into one config issue message. getMessages fetches
 * the rules once through getAllAccessRules and walks that same entity list twice, once per state.
 * It builds at most two messages, and both point the user at access rule resolution. It is one of
 * the ConfigAnalyzer beans that ConfigAnalyzerFactory gathers.
 */
package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.enums.URLCategoryState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessRuleConfigAnalyzer implements ConfigAnalyzer {

  private static Logger logger = LoggerFactory.getLogger(AccessRuleConfigAnalyzer.class);


  /**
   * FTS, STATE and OPERATOR together make up the single filter criterion sent to the repository;
   * getMessages still compares each category's exact enum state, so the counts include only those
   * two states.
   */
  protected static final String FTS = "fts";
  protected static final String STATE = "url_category_de*";
  protected static final String OPERATOR = "~";

  private ConfigurationEntityRepository configurationEntityRepository;

  @Autowired
  public AccessRuleConfigAnalyzer(ConfigurationEntityRepository configurationEntityRepository) {
    this.configurationEntityRepository = configurationEntityRepository;
  }

  /**
   * @return List of errors in existing access rule
   */
  @Override
  public List<ConfigIssueMessage> getMessages() {
    List<ConfigIssueMessage> configIssueMessagesList = new ArrayList<>();
    EntityList<AccessRule> deprecatedDeletedRules = getAllAccessRules();
    // A rule counts once if any of its categories is deprecated, however many there are. A rule
    // holding both a deprecated and a deleted category is counted here and again in the deleted
    // count. A null entity list gives zero for both counts.
    long deprecatedURLCatAccessRuleCount = Optional.ofNullable(deprecatedDeletedRules.getEntities())
            .orElse(Collections.emptyList()).stream()
            .map(AccessRule::getUrlFilter)
            .filter(u -> u.getUrlCategories().stream().anyMatch(m ->
                    m.getUrlCategory().getState().equals(URLCategoryState.URL_CATEGORY_DEPRECATED))
            ).count();

    long deletedURLCatAccessRuleCount = Optional.ofNullable(deprecatedDeletedRules.getEntities())
            .orElse(Collections.emptyList()).stream()
            .map(AccessRule::getUrlFilter)
            .filter(u -> u.getUrlCategories().stream().anyMatch(m ->
                    m.getUrlCategory().getState().equals(URLCategoryState.URL_CATEGORY_DELETED))
            ).count();

    // Deprecated categories give a WARNING and deleted ones an ERROR, each with its count as the
    // only message argument. For example, two rules with a deprecated category and one with a
    // deleted one yield a WARNING carrying "2" followed by an ERROR carrying "1". With no matches
    // the list comes back empty, never null.
    if (deprecatedURLCatAccessRuleCount > 0) {
      logger.info("Number of access rules which has deprecated categories are " + deprecatedURLCatAccessRuleCount);
      ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
      configIssueMessage.setErrorType(ConfigIssueMessageType.WARNING);
      configIssueMessage.setDescription(new MessageData("VAL.AccessRulesWithDeprecatedCategories",
              new String[]{String.valueOf(deprecatedURLCatAccessRuleCount)}).getMessage());
      configIssueMessage.setConfigResolution(ConfigResolution.ACCESS_RULE);
      configIssueMessagesList.add(configIssueMessage);
    }
    if (deletedURLCatAccessRuleCount > 0) {
      logger.info("Number of access rules which has deleted categories are " + deletedURLCatAccessRuleCount);
      ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
      configIssueMessage.setErrorType(ConfigIssueMessageType.ERROR);
      configIssueMessage.setDescription(new MessageData("VAL.AccessRulesWithDeletedCategories",
              new String[]{String.valueOf(deletedURLCatAccessRuleCount)}).getMessage());
      configIssueMessage.setConfigResolution(ConfigResolution.ACCESS_RULE);
      configIssueMessagesList.add(configIssueMessage);
    }
    return configIssueMessagesList;
  }

  /**
   * Builds a repository query holding just the one filter criterion, leaves the other
   * RepositoryParam settings at their defaults, and returns whatever entity list the repository
   * gives for AccessRule.
   */
  protected EntityList<AccessRule> getAllAccessRules() {
    List<FilterCriteria> filterCriteriaList = new ArrayList<>();
    FilterCriteria deprecatedFilterCriteria = new FilterCriteria(FTS, STATE, OPERATOR);
    filterCriteriaList.add(deprecatedFilterCriteria);
    RepositoryParam param = new RepositoryParam();
    param.setFilterCriterias(filterCriteriaList);
    return configurationEntityRepository.getAll(AccessRule.class, param);
  }
}
