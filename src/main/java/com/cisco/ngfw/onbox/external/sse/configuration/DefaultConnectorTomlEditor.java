/*
 * Reads and rewrites a TOML-style configuration file, found at an injected path, as plain text
 * lines rather than parsed TOML. Each operation loads every line from disk fresh. Path lookups
 * return the quoted value on the first line that starts with a given prefix. Toggles replace the
 * line after each matched section header with an enabled or disabled line, then write the whole
 * list back. togglePropertiesValue holds the instance lock across its read, edit and write.
 */
package com.cisco.ngfw.onbox.external.sse.configuration;

import static com.cisco.ngfw.onbox.external.sse.SseConfigurationException.withMessage;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.external.sse.SseConfigurationException;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * This class provides functionality for updating cloud events property and cdo property in the sse
 * connector toml file. The cdo property is the "enabled" line following the
 * [Globals.Contexts.Administration] and [Globals.Contexts.Messaging] sections, the cloud events
 * property is the "enabled" line following the [Globals.Contexts.Events] section.
 * It also reads the certificate store and data directory paths from that file.
 */
@Component
@Profile("production")
class DefaultConnectorTomlEditor implements ConnectorTomlEditor {

  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
  private static final String DATA_DIRECTORY_PROPERTY = "data_dir = \"";
  private static final String CERTIFICATE_STORE_PROPERTY = "cert_store = \"";
  private static final String ADMINISTRATION_SECTION_NAME = "[Globals.Contexts.Administration]";
  private static final String MESSAGING_SECTION_NAME = "[Globals.Contexts.Messaging]";
  private static final String CLOUD_EVENTS_SECTION_NAME = "[Globals.Contexts.Events]";
  private static final String ENABLE_PROPERTY = "enabled = true";
  private static final String DISABLE_PROPERTY = "enabled = false";

  /**
   * The value comes from the Spring property, but file access goes through
   * getConnectorTomlFilePath, which a subclass can override to point elsewhere.
   */
  @Value("${connector.toml.filepath}")
  private String connectorTomlFilePath;

  @Override
  public synchronized String getCertsPath() {
    return extractPropertyValue(CERTIFICATE_STORE_PROPERTY, "GENERAL.cloudRegionCertificatePathNotFound");
  }

  @Override
  public synchronized String getDataDirectory() {
    return extractPropertyValue(DATA_DIRECTORY_PROPERTY, "GENERAL.connectorDataDirectoryNotFound");
  }

  @Override
  public void updateCdoPropertyTo(boolean enableCdo) throws SseConfigurationException {
    togglePropertiesValue(
        enableCdo,
        ADMINISTRATION_SECTION_NAME,
        MESSAGING_SECTION_NAME);
    LOGGER.info("Defense Orchestrator property in connector.toml file was successfully updated to: {}",
        enableCdo
    );
  }

  @Override
  public synchronized void updateCloudEventsPropertyTo(boolean enableCloudEvents) throws SseConfigurationException {
    togglePropertiesValue(
        enableCloudEvents,
        CLOUD_EVENTS_SECTION_NAME
    );
    LOGGER.info("Cloud Events property in connector.toml file was successfully updated to: {}",
        enableCloudEvents
    );
  }

  @VisibleForTesting
  synchronized void writePropertiesToTomlFile(List<String> fileContentLines) throws SseConfigurationException {
    try {
      // The false flag makes this overwrite the file rather than append, so the list passed in
      // must be the complete file content.
      FileUtils.writeLines(getConnectorTomlFile(), fileContentLines, false);
      LOGGER.info("The properties file was updated successfully.");
    } catch (IOException e) {
      LOGGER.error("writePropertiesToTomlFile threw the exception:\n" + e.getMessage());
      throw withMessage("Failed to write properties to the toml file.");
    }
  }

  /**
   * A method rather than direct field use, so that every read and write follows an overriding
   * subclass's path.
   */
  String getConnectorTomlFilePath() {
    return connectorTomlFilePath;
  }

  private String extractPropertyValue(String propertySearch, String errorMessageIfNotFound) {
    List<String> tomlFileContentLines;
    try {
      tomlFileContentLines = getFileContentLines();
    } catch (SseConfigurationException e) {
      // Any read failure becomes an unchecked ApplicationException with a generic message key, and
      // the original exception message is not carried along.
      throw new ApplicationException(new MessageData("GENERAL.sseConfigurationNotFound"));
    }

    // Matching uses startsWith, so a line with leading spaces, or with different spacing around
    // the equals sign, is not found.
    Optional<String> propertyValue =
        tomlFileContentLines.stream().filter(line -> line.startsWith(propertySearch)).findAny();

    if (!propertyValue.isPresent()) {
      throw new ApplicationException(new MessageData(errorMessageIfNotFound));
    }

    // Splitting on quotes takes the text between the first two quotes; for example, cert_store =
    // "/etc/certs" splits into three pieces, and index 1 is /etc/certs.
    return propertyValue.get().split("\"")[1];
  }

  private synchronized void togglePropertiesValue(boolean enable, String firstProperty, String... properties)
      throws SseConfigurationException {
    // Header names go into a set, so passing the same header twice needs only one match.
    final var propertiesToToggle = new HashSet<String>(Arrays.asList(properties));
    propertiesToToggle.add(firstProperty);
    final var propertiesFileContentLines = getFileContentLines();

    for (int i = 0; i < propertiesFileContentLines.size(); i++) {
      final var line = propertiesFileContentLines.get(i);
      // Uses contains, so a header line with trailing text or a comment still matches.
      final var matchedProperty = propertiesToToggle.parallelStream().filter(line::contains).findAny();
      if (matchedProperty.isPresent()) {
        // the "enabled" line directly follows the section header
        propertiesFileContentLines.set(++i, enable ? ENABLE_PROPERTY : DISABLE_PROPERTY);
        // Removing the matched header means only its first occurrence in the file is toggled.
        propertiesToToggle.remove(matchedProperty.get());
      }
    }
    // If any header was not found, nothing is written and the exception lists the missing headers.
    if (CollectionUtils.isNotEmpty(propertiesToToggle)) {
      throw withMessage("Properties have not been updated: " + propertiesToToggle.toString());
    }
    writePropertiesToTomlFile(propertiesFileContentLines);
  }

  private synchronized List<String> getFileContentLines() throws SseConfigurationException {
    final var file = getConnectorTomlFile();
    try {
      return FileUtils.readLines(file);
    } catch (IOException e) {
      LOGGER.error("Unable to open the " + file.getName() + " file to read the current properties.");
      throw withMessage("Unable to find configuration file: " + e.getMessage());
    }
  }

  /**
   * Built fresh on each call, so the current result of getConnectorTomlFilePath is always used.
   */
  private File getConnectorTomlFile() {
    return new File(getConnectorTomlFilePath());
  }
}
