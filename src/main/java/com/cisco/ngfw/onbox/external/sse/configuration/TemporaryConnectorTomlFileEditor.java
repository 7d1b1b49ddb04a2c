package com.cisco.ngfw.onbox.external.sse.configuration;

import com.cisco.ngfw.onbox.external.sse.SseConfigurationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * A {@link DefaultConnectorTomlEditor} which stores toml configuration into the temporary file.
 * <br>
 *
 * Usage: Simply inject {@link ConnectorTomlEditor} into your integration test.
 * System will generate temporary toml file in the system tmp directory, named
 * "{System.nanoTime()}-{random}connector.toml".
 * Toml content is copied from the classpath resource at the configured connector toml path.
 * <br>
 * <br>
 * <b>File is deleted on exit</b>
 * <br>
 * <br>
 * Example:
 * <pre>
 *     {@code
 * {@literal @}Autowired
 * private TemporaryConnectorTomlFileEditor temporaryConnectorTomlFileEditor
 *
 * // Check if configuration was updated in a temporal toml file
 * assertThat("Expect that cdo is enabled ",
 *          temporaryConnectorTomlFileEditor.isCdoEnabled(), is(true));
 * assertThat("Expect that cloud events are disabled",
 *          temporaryConnectorTomlFileEditor.isCloudEventsEnabled(), is(false));
 *
 * // Reset to the initial content. Revert updates made during test
 * temporaryConnectorTomlFileEditor.reset();
 *     }
 * </pre>
 */
@Component
@Profile("dev")
@VisibleForTesting
public class TemporaryConnectorTomlFileEditor extends DefaultConnectorTomlEditor {

  /**
   * Dev-profile editor that works on a private temporary copy of the sample toml and tracks the
   * last values written.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
  private static final String CONNECTOR_TOML_FILE_NAME = "connector.toml";
  private boolean isCdoEnabled = false;
  private boolean isCloudEventsEnabled = false;
  private String tempFilePath;
  private List<String> initialContent;

  @Override
  public String getConnectorTomlFilePath() {
    // Creates the temporary copy lazily on first use; every later read or write goes to that same
    // copy.
    if (StringUtils.isEmpty(tempFilePath)) {
      tempFilePath = generateTempFile();
    }
    return tempFilePath;
  }

  @Override
  public void updateCdoPropertyTo(boolean enableCdo) throws SseConfigurationException {
    super.updateCdoPropertyTo(enableCdo);
    // Recorded only after the write succeeds, so a failed update leaves the flag unchanged.
    isCdoEnabled = enableCdo;
  }

  @Override
  public synchronized void updateCloudEventsPropertyTo(boolean enableCloudEvents) throws SseConfigurationException {
    super.updateCloudEventsPropertyTo(enableCloudEvents);
    isCloudEventsEnabled = enableCloudEvents;
  }

  public boolean isCdoEnabled() {
    return isCdoEnabled;
  }

  public boolean isCloudEventsEnabled() {
    return isCloudEventsEnabled;
  }

  /**
   * Flags go back to false whatever the sample file contains, so they describe the values written
   * rather than the file.
   */
  public void reset() throws IOException {
    revertToInitialContent();
    isCdoEnabled = false;
    isCloudEventsEnabled = false;
  }

  private void revertToInitialContent() throws IOException {
    File tempFile = new File(getConnectorTomlFilePath());
    // If reset runs before any file access, getConnectorTomlFilePath creates the copy first, so
    // initialContent is set before it is used.
    FileUtils.writeLines(tempFile, initialContent);
  }

  private synchronized String generateTempFile() {
    try {
      File tmpTomlFile = createTmpTomlFile();
      // Captures the initial content straight after copying so reset can restore the sample
      // exactly.
      Path tmpTomlPath = tmpTomlFile.toPath().normalize();
      initialContent = FileUtils.readLines(tmpTomlFile);
      LOGGER.info("Temporary toml file has been created, path: {}", tmpTomlPath);

      return tmpTomlPath.toString();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private File createTmpTomlFile() throws IOException {
    // The nano-time prefix, along with the random part added by createTempFile, keeps names apart
    // when several copies are made.
    String fileNamePrefix = String.valueOf(System.nanoTime()) + "-" ;
    File tmpFile = File.createTempFile(fileNamePrefix, CONNECTOR_TOML_FILE_NAME) ;
    tmpFile.deleteOnExit();
    copySampleTomlFileTo(tmpFile);

    return tmpFile;
  }

  private void copySampleTomlFileTo(File targetFile) throws IOException {
    // Uses the configured path as a classpath resource name, not as a file system path.
    String path = super.getConnectorTomlFilePath();
    InputStream sampleToml = getClass().getClassLoader().getResourceAsStream(path);
    // Fails fast with a clear message when the resource is absent, instead of a
    // NullPointerException inside Files.copy.
    Preconditions.checkNotNull(sampleToml, "The sample `%s` file was not found.", CONNECTOR_TOML_FILE_NAME);

    // REPLACE_EXISTING is needed because createTempFile has already created the empty target.
    Files.copy(sampleToml, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
