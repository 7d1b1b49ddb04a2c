package com.cisco.ngfw.onbox.backend.factory;

import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.neo4j.util.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.ResourceUtils;

/**
 * Selects the software ID tag depending on device hardware model and communication mode.
 */
public class LicenseSoftwareIds {
  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

  private final OperationalEntityRepository<PerformanceTier> operationalEntityRepository;
  protected final Map<String, String> tags = new HashMap<>();

  @Autowired
  public LicenseSoftwareIds(
      @Value("${softwareIdTagMap.location}") String softwareIdTagMapFile,
      OperationalEntityRepository<PerformanceTier> operationalEntityRepository) {
    // The tag map is loaded once at construction; a missing or incomplete file fails bean creation
    // rather than a later lookup.
    this.operationalEntityRepository = operationalEntityRepository;
    initTags(softwareIdTagMapFile);
  }

  /**
   * Retrieves the software ID tag of the device. Tag might depend on the device platform as well
   * as on the communication mode the device is running in.
   */
  String selectId(String platform, @Nullable SmartAgentConnection smartAgentConnection) {
    String key;

    // connection present and running in PLR mode
    if (smartAgentConnection != null
        && smartAgentConnection.getConnectionType() == ConnectionType.UNIVERSAL_PLR) {
      String performanceTier = smartAgentConnection.getPerformanceTier();
      LOGGER.info("Selecting software ID for a device running in PLR mode, "
          + "platform {} and performance tier {}", platform, performanceTier);
      // get the license id corresponding to the platform
      LicenseId licenseId = LicenseId.forPlatform(platform);
      // virtual key translates to virtual-<tier name> key
      key = licenseId == LicenseId.PLR_VIRTUAL ? getVirtualKey(performanceTier) : licenseId.key();
    } else { // no connection or not in PLR mode
      LOGGER.info("Selecting software ID for a device running in registered mode.");
      key = LicenseId.NON_PLR.key();
    }

    // Returns null if the file has no line for the key, which validateTags only rules out for enum
    // keys and tiers known at startup.
    String resultId = tags.get(key);
    LOGGER.info("Selected software ID: {}", resultId);
    return resultId;
  }

  private String getVirtualKey(String performanceTier) {
    return performanceTier == null
        ? LicenseId.PLR_VIRTUAL.key()
        : LicenseId.PLR_VIRTUAL.key() + '-' + performanceTier;
  }

  /**
   * Reads the key to software ID tag mapping from file and validates it.
   *
   * @param softwareIdTagMapFile file with mappings
   */
  @VisibleForTesting
  protected void initTags(String softwareIdTagMapFile) {
    try {
      readTagsFromFile(softwareIdTagMapFile);
      // Validation runs after reading so every expected key is checked against the full map.
      validateTags();
    } catch (IOException e) {
      LOGGER.error("Failed to initialize software ID tags map. ", e);
      throw new ApplicationException("Failed to initialize software ID tags map");
    }
  }

  private void readTagsFromFile(String softwareIdTagMapFile) throws IOException {
    String softwareIdTagMapFileRelocated = Utils.relocateFile(softwareIdTagMapFile);

    File file = ResourceUtils.getFile(softwareIdTagMapFileRelocated);
    List<String> lines = Files.readLines(file, Charsets.UTF_8);

    // Each line must be "key tag" split on single spaces; a line without a space throws
    // ArrayIndexOutOfBounds, and a repeated key throws IllegalStateException from toMap.
    tags.putAll(
        lines
            .stream()
            .map(line -> line.split(" "))
            .collect(Collectors.toMap(kv -> kv[0], kv -> kv[1])));
  }

  /**
   * Checks that a tag was read for every expected key.
   */
  private void validateTags() {
    // generate "expected" keys
    Set<String> allKeys = Arrays.stream(LicenseId.values()).map(LicenseId::key)
        .collect(Collectors.toSet());

    // expand virtual platform specific keys
    operationalEntityRepository.getAll(PerformanceTier.class, RepositoryParam.internal())
        .getEntities()
            .forEach(tier -> allKeys.add(getVirtualKey(tier.getUuid())));

    // check if the keys read from file match "expected keys"
    Set<String> missingKeys = Sets.difference(allKeys, tags.keySet());
    // Keys in the file beyond the expected set are allowed; only missing ones fail.
    if (!missingKeys.isEmpty()) {
      throw new ApplicationException("Software id tags are missing for keys " + missingKeys);
    }
  }

  /**
   * Defines platform family specific keys for tags. Platforms are matched as regular
   * expressions.
   */
  private enum LicenseId {

    /**
     * NON_PLR comes first but its pattern "ALL" only matches the literal platform string "ALL".
     */
    NON_PLR("FPR-TD", "ALL"),
    PLR_ONE_THOUSAND("PLR-FPR-LOW", Sets.newHashSet("FPR-1(.*)", "FPR1(.*)")),
    PLR_TWO_THOUSAND("PLR-FPR-MID", Sets.newHashSet("FPR-2(.*)", "FPR2(.*)")),
    PLR_FOUR_THOUSAND("PLR-FPR-HIGH", "41(.*)"),
    PLR_NINE_THOUSAND("PLR-FPR-UHI", "C93(.*)"),
    PLR_ASA("PLR-ASA-LOW", "ASA5(.*)"),
    PLR_VIRTUAL("PLR-VIRTUAL", "NGFWv");

    private final Set<String> platforms;
    private final String key;

    LicenseId(String key, String platform) {
      this(key, Collections.singleton(platform));
    }

    LicenseId(String key, Set<String> platforms) {
      this.key = key;
      this.platforms = platforms;
    }

    public String key() {
      return key;
    }

    /**
     * Enum order decides the match when patterns overlap; the first matching entry wins.
     */
    public static LicenseId forPlatform(String platform) {
      for (LicenseId licenseId : LicenseId.values()) {
        if (matchesPlatform(licenseId, platform)) {
          return licenseId;
        }
      }

      LOGGER.warn("Could not find the matching tag, returning the default tag");
      // Unknown platforms fall back to the virtual key, so they are then looked up by performance
      // tier.
      return PLR_VIRTUAL;
    }

    private static boolean matchesPlatform(LicenseId licenseId, String platform) {
      for (String platformPattern : licenseId.platforms) {
        // String.matches requires the whole platform string to match, so "FPR-1(.*)" needs the
        // "FPR-1" prefix.
        if (platform.matches(platformPattern)) {
          return true;
        }
      }
      return false;
    }
  }
}
