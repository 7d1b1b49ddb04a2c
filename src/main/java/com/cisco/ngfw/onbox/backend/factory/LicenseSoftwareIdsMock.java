/*
 * Fills the inherited tag map from a classpath resource instead of a file on disk, and skips the
 * check that every expected key is present. initTags is called from the superclass constructor, so
 * this override runs during construction.
 */
package com.cisco.ngfw.onbox.backend.factory;

import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads the key to software ID tag mapping from a classpath resource, without validation.
 */
public class LicenseSoftwareIdsMock extends LicenseSoftwareIds {
  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

  @Autowired
  public LicenseSoftwareIdsMock(String softwareIdTagMapFile,
      OperationalEntityRepository<PerformanceTier> operationalEntityRepository) {

    super(softwareIdTagMapFile, operationalEntityRepository);
  }

  @Override
  protected void initTags(String softwareIdTagMapFile) {
    try {
      List<String> lines = IOUtils.readLines(
          this.getClass().getResourceAsStream(softwareIdTagMapFile), StandardCharsets.UTF_8);

      // Each line is split on a single space into key and tag. A duplicate key makes toMap throw,
      // and so does a line with no space, which leaves no second token. Either failure is logged
      // and rethrown wrapped in a RuntimeException.
      tags.putAll(
          lines
              .stream()
              .map(line -> line.split(" "))
              .collect(Collectors.toMap(kv -> kv[0], kv -> kv[1])));
    } catch (Throwable e) {
      LOGGER.error("Failed to initialize software ID tags map. ", e);
      throw new RuntimeException(e);
    }
  }
}
