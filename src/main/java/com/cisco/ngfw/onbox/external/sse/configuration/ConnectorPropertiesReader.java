/*
 * Loads the connector's registration refresh interval, connector domain, SUDI registration domain
 * and port from a properties file whose path comes from Spring configuration. After injection, the
 * PostConstruct hook reads the file once. The getters then serve the stored values. If the file
 * cannot be opened or read, all four values fall back to the injected default domains and the
 * built-in interval and port.
 */
package com.cisco.ngfw.onbox.external.sse.configuration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads connector settings from a properties file into static fields, so every instance shares the
 * values loaded by whichever instance read them first.
 */
@Component
public class ConnectorPropertiesReader {
  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
  private static final String KEY_CONNECTOR_FQDN = "connector_fqdn";
  private static final String KEY_CONNECTOR_PORT = "connector_port";
  private static final String KEY_REGISTRATION_INTVL = "registration_interval";
  /**
   * Used only when reading the file fails with an IOException, never for a key that is merely
   * absent.
   */
  private static final int DEFAULT_INTERVAL_REGISTRATION_REFRESH = 180;
  private static final String DEFAULT_CONNECTOR_PORT = "8989";

  private static final String KEY_SUDI_REGISTRATION_FQDN = "sudi_registration_fqdn";

  private static Integer intervalRegistrationRefresh;
  private static String domain;
  private static String connectorPort;
  private static String sudiRegistrationDomain;

  @Value("${connector.properties.filepath}")
  private String connectorPropertiesFilePath;

  @Value("${cloudRegions.defaultRegion.domain}")
  private String defaultDomain;

  @Value("${cloudRegions.defaultSudiRegistration.domain}")
  private String defaultSudiRegistrationDomain;

  @PostConstruct
  private void initializeFields() {
    // Skips the file read when another instance has already filled the interval and domain.
    if (isPropertiesNeedToBeInitialized()) {
      readFieldValuesFromFile();
    }
  }

  public int getIntervalRegistrationRefresh() {
    // Unboxes the static Integer, so this throws NullPointerException if no read has filled it
    // yet.
    return intervalRegistrationRefresh;
  }

  public String getDomain() {
    return domain;
  }

  public String getSudiRegistrationDomain() {
    return sudiRegistrationDomain;
  }

  public String getConnectorPort() {
    // Port is checked on its own because the startup check only looks at interval and domain.
    if (null == connectorPort) {
      // A re-read overwrites all four shared values, not just the port.
      readFieldValuesFromFile();
    }
    return connectorPort;
  }

  private boolean isPropertiesNeedToBeInitialized() {
    return Objects.isNull(intervalRegistrationRefresh) || Objects.isNull(domain);
  }

  private void readFieldValuesFromFile() {
    // Opening the file is inside the try, so a missing file lands in the catch and yields the
    // defaults.
    try (BufferedReader reader = new BufferedReader(getFileReader(connectorPropertiesFilePath))) {
      LOGGER.info("Reading the connector properties file.");

      Properties prop = new Properties();
      prop.load(reader);

      // A missing or non-numeric interval throws NumberFormatException, which is not caught here
      // and escapes startup.
      intervalRegistrationRefresh = Integer.parseInt(prop.getProperty(KEY_REGISTRATION_INTVL));
      // Properties.getProperty returns null for an absent key, so missing keys leave these fields
      // null. An absent port key therefore makes getConnectorPort re-read the file on every call.
      domain = prop.getProperty(KEY_CONNECTOR_FQDN);
      sudiRegistrationDomain = prop.getProperty(KEY_SUDI_REGISTRATION_FQDN);
      connectorPort = prop.getProperty(KEY_CONNECTOR_PORT);
    } catch (IOException ioEx) {
      LOGGER.error("Exception occurred when trying to read the connector properties file. "
          + "Setting the default values.");
      domain = defaultDomain;
      sudiRegistrationDomain = defaultSudiRegistrationDomain;
      intervalRegistrationRefresh = DEFAULT_INTERVAL_REGISTRATION_REFRESH;
      connectorPort = DEFAULT_CONNECTOR_PORT;
    }
  }

  /**
   * Decodes the file as UTF-8. It is package-visible, so a subclass in this package can supply a
   * different reader.
   */
  Reader getFileReader(String pathToFile) throws IOException {
    return new InputStreamReader(new FileInputStream(pathToFile), StandardCharsets.UTF_8);
  }
}
