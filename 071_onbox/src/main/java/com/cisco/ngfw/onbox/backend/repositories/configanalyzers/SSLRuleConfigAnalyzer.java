/*
 * Reports SSL rules that reference URL categories in a deprecated or deleted state, but only when
 * the access policy looked up by a fixed identifier has an SSL policy attached. getMessages checks
 * that policy through the repository first and returns an empty list straight away if none is set.
 * Otherwise it counts the matching rules per state. It then adds a warning for deprecated
 * categories and an error for deleted ones, each carrying its count and pointing to SSL-rule
 * resolution.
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

/**
 * This class will analyze and get all ssl rules that contains the deprecated
 * and deleted URL categories and returns the appropriate warning or error
 * messages. It identifies the deprecated URL categories with URLCategoryState
 */

@Component
public class SSLRuleConfigAnalyzer implements ConfigAnalyzer {
    private static Logger logger = LoggerFactory.getLogger(SSLRuleConfigAnalyzer.class);
    private static final String FTS = "fts";
    protected static final String STATE = "url_category_de*";
    private static final String OPERATOR = "~";


    /**
     * Used for the access-policy lookup; set once by Spring constructor injection.
     */
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public SSLRuleConfigAnalyzer(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * This will fetch the necessary error and warning messages for the
     * configuration of SSL rules with deleted and deprecated URL categories
     */
    @Override
    public List<ConfigIssueMessage> getMessages() {
        //ToDO: this ssl rule list is empty
        List<ConfigIssueMessage> configIssueMessagesList = new ArrayList<>();

        // Runs before any counting, so when no SSL policy is attached nothing else executes and
        // the caller gets an empty, mutable list.
        if (!isSSLPolicyEnabled()) {
            return configIssueMessagesList;
        }

        EntityList<SSLRule> deprecatedDeletedRules = new EntityList<>();

        // Unlike the access-rule analyzer, categories are read directly from each SSL rule rather
        // than through a URL filter. A rule counts once however many deprecated categories it
        // holds, and a null entity list counts as 0.
        long deprecetedURLCatSSLRuleCount = Optional.ofNullable(deprecatedDeletedRules.getEntities())
                .orElse(Collections.emptyList()).stream()
                .filter(u -> u.getUrlCategories().stream()
                        .anyMatch(m -> m.getUrlCategory().getState().equals(URLCategoryState.URL_CATEGORY_DEPRECATED))).count();

        // Counted independently of the deprecated pass, so a rule holding both a deprecated and a
        // deleted category is included in both totals. For example, two such rules give totals of
        // 2 and 2, and therefore two messages.
        long deletedURLCatSSLRuleCount = Optional.ofNullable(deprecatedDeletedRules.getEntities())
                .orElse(Collections.emptyList()).stream()
                .filter(u -> u.getUrlCategories().stream()
                        .anyMatch(m -> m.getUrlCategory().getState().equals(URLCategoryState.URL_CATEGORY_DELETED))).count();

        // Deprecated maps to WARNING here and deleted maps to ERROR below. The message text is
        // resolved from the key with the count as its one argument, so 5 rules give the parameter
        // "5".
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

        // When both messages apply, the warning comes before the error.
        return configIssueMessagesList;
    }

    /**
     * Loads the access policy with a fixed identifier under the system-user name and reports
     * whether its SSL policy reference is non-null. The returned policy is dereferenced directly,
     * so the lookup must return an object.
     */
    private boolean isSSLPolicyEnabled() {
        AccessPolicy accessPolicy = configurationEntityRepository.getObjectByUuid(AccessPolicy.class,
                "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", new RepositoryParam<>().userName("system-user"));
        return Optional.ofNullable(accessPolicy.getSslPolicy()).isPresent();
    }

    /**
     * This will get all ssl rules that contains a deprecated or deleted URL category
     */
    private EntityList<SSLRule> getAllSSLRules() {
        List<FilterCriteria> filterCriteriaList = new ArrayList<>();
        FilterCriteria deprecatedFilterCriteria = new FilterCriteria(FTS, STATE, OPERATOR);
        filterCriteriaList.add(deprecatedFilterCriteria);
        RepositoryParam<SSLRule> param = new RepositoryParam<>();
        param.setFilterCriterias(filterCriteriaList);
        return configurationEntityRepository.getAll(SSLRule.class, param);
    }

}
