package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.models.ConfigIssueMessage;

import java.util.List;

/**
 * Implemented by classes which implements a config analyzer. The getMessages method will return a
 * list of messages found by the analyzer
 */
public interface ConfigAnalyzer {

  /**
   * May return null or an empty list when nothing is found; the factory handles both.
   */
  public List<ConfigIssueMessage> getMessages();

}
