package com.cisco.ngfw.onbox.external.sse.configuration;

import com.cisco.ngfw.onbox.external.sse.SseConfigurationException;

/**
 * Edits and reads the connector toml file that holds the Defense Orchestrator, cloud events,
 * certificate and data directory settings.
 */
public interface ConnectorTomlEditor {

  /**
   * Update Cdo Property
   *
   * @param enable boolean
   * @throws SseConfigurationException
   */
  void updateCdoPropertyTo(boolean enable) throws SseConfigurationException;

  /**
   * Update Cloud Events Property
   *
   * @param enable boolean
   * @throws SseConfigurationException
   */
  void updateCloudEventsPropertyTo(boolean enable) throws SseConfigurationException;

  /**
   * Get certs path
   *
   * @return {@link String} certs path
   */
  String getCertsPath();

  /**
   * Get data dir
   *
   * @return {@link String} data dir path
   */
  String getDataDirectory();
}
