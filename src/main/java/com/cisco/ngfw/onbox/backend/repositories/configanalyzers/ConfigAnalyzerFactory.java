/*
 * Gathers the issue messages of every ConfigAnalyzer bean that Spring injects into a single
 * ConfigIssue. runAnalyzer calls each analyzer's getMessages in list order and appends the
 * results.
 */
package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.models.ConfigIssue;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigAnalyzerFactory {

  private static Logger logger = LoggerFactory.getLogger(ConfigAnalyzerFactory.class);

  @Autowired
  List<ConfigAnalyzer> configAnalyzers = new ArrayList<>();

  /**
   * Runs every spring bean implementing the ConfigAnalyzer interface and collects their messages.
   *
   * @return ConfigIssue holding the collected messages, if any
   */
  public ConfigIssue runAnalyzer() {
    ConfigIssue configIssue = new ConfigIssue();
    List<ConfigIssueMessage> configIssueMessages = new ArrayList<>();
    for (ConfigAnalyzer cfa : configAnalyzers) {
      // Analyzers may return null instead of an empty list, and such results are skipped rather
      // than added.
      Optional.ofNullable(cfa.getMessages()).ifPresent(configIssueMessages::addAll);
    }
    // Messages are set only when at least one was found, so with no issues the ConfigIssue keeps
    // its default message list.
    if (CollectionUtils.isNotEmpty(configIssueMessages)) {
      configIssue.setConfigIssueMessages(configIssueMessages);
      logger.info("There are some config errors.");
    }
    return configIssue;
  }
}
