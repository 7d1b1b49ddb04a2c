/*
 * Builds configuration-issue messages about access rules whose URL filters use URL categories in a
 * deprecated or deleted state. getMessages takes an entity list of access rules and counts the
 * rules that match each state. Each nonzero count becomes one message: a warning for deprecated
 * categories and an error for deleted ones. Both messages point the user to access-rule
 * resolution.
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

/**
 * This class will analyze and get all access rule that contains the deprecated
 * and deleted URL categories and returns the appropriate warning or error
 * messages. It identifies the deprecated URL categories with URLCategoryState
 */

@Component
public class AccessRuleConfigAnalyzer implements ConfigAnalyzer {
    private static Logger logger = LoggerFactory.getLogger(AccessRuleConfigAnalyzer.class);
    protected static final String FTS = "fts";
    protected static final String STATE = "url_category_de*";
    protected static final String OPERATOR = "~";

    /**
     * Set once by Spring constructor injection and not reassigned afterwards.
     */
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public AccessRuleConfigAnalyzer(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * This will fetch the necessary error and warning messages for the
     * configuration of access rules with deleted and deprecated URL categories
     */
    @Override
    public List<ConfigIssueMessage> getMessages() {
        //ToDO: this access rule list is empty
        List<ConfigIssueMessage> configIssueMessagesList = new ArrayList<>();
        EntityList<AccessRule> deprecatedDeletedRules = new EntityList<>();

        // Counts rules, not categories: anyMatch stops at the first deprecated entry, so a rule
        // whose filter holds three deprecated categories adds only 1. A null entity list is
        // treated as empty and gives 0. Each rule's URL filter, its category list and each entry's
        // category and state are dereferenced without null checks, so every rule reaching this
        // stream needs all of them present.
        long deprecatedURLCatAccessRuleCount = Optional.ofNullable(deprecatedDeletedRules.getEntities())
                .orElse(Collections.emptyList()).stream().map(AccessRule::getUrlFilter)
                .filter(u -> u.getUrlCategories().stream()
                        .anyMatch(m -> m.getUrlCategory().getState().equals(URLCategoryState.URL_CATEGORY_DEPRECATED)))
                .count();

        // The same pass for the deleted state, run as a separate stream, so the totals overlap.
        // With rules A (deprecated only), B (deleted only) and C (both), the deprecated count is 2
        // and the deleted count is 2.
        long deletedURLCatAccessRuleCount = Optional.ofNullable(deprecatedDeletedRules.getEntities())
                .orElse(Collections.emptyList()).stream().map(AccessRule::getUrlFilter)
                .filter(u -> u.getUrlCategories().stream()
                        .anyMatch(m -> m.getUrlCategory().getState().equals(URLCategoryState.URL_CATEGORY_DELETED)))
                .count();

        // Deprecated categories produce a WARNING, whereas the deleted branch below produces an
        // ERROR; when the count is zero, no message is added.
        if (deprecatedURLCatAccessRuleCount > 0) {
            logger.info("Number of access rules which has deprecated categories are " + deprecatedURLCatAccessRuleCount);
            ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
            configIssueMessage.setErrorType(ConfigIssueMessageType.WARNING);
            // The count is passed as the single argument of the message key, so a count of 2 fills
            // the placeholder with "2". The resolved text, not the key, is stored as the
            // description.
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

        // Holds zero, one or two messages, with the warning first when both apply; the list is
        // never null.
        return configIssueMessagesList;
    }

    /**
     * This will get all access rules that contains a deprecated or deleted URL category
     */
    protected EntityList<AccessRule> getAllAccessRules() {
        List<FilterCriteria> filterCriteriaList = new ArrayList<>();
        FilterCriteria deprecatedFilterCriteria = new FilterCriteria(FTS, STATE, OPERATOR);
        filterCriteriaList.add(deprecatedFilterCriteria);
        RepositoryParam<AccessRule> param = new RepositoryParam<>();
        param.setFilterCriterias(filterCriteriaList);
        return configurationEntityRepository.getAll(AccessRule.class, param);
    }

}
