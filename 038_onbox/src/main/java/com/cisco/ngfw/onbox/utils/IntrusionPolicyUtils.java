/*
 * Intrusion-policy helpers of two kinds: static ones that build and split gid:sid rule names and
 * reshape filter criteria, and instance ones that use the injected Snort repository and
 * configuration entity service. The Snort methods read the version and package for one Snort type
 * and store them as the current version. The package lookups read the SRUVersion record fetched by
 * a fixed UUID and return a file path only if that file exists under the deploy packages
 * directory. No state is shared between calls beyond the injected collaborators and the configured
 * directory.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SRUVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyUtils.class);

  public static final String TALOS_PREFIX = " - Cisco Talos";

  /**
   * Directory for deployable packages, injected from configuration; both package lookups pass it
   * through Utils.relocateFile before appending a file name.
   */
  @Value("${deploy.packages.location}")
  String deployPackagesDirectory;

  private SnortRepository snortRepository;
  private ConfigurationEntityService configurationEntityService;

  @Autowired
  public IntrusionPolicyUtils(SnortRepository snortRepository, ConfigurationEntityService configurationEntityService) {
    this.snortRepository = snortRepository;
    this.configurationEntityService = configurationEntityService;
  }

  public void updateSnortVersion(boolean isSnort3Enabled, boolean isHAEnabled) {
    // Clears the repository's cached Snort 3 flag before the version lookups below, so they do not
    // work from the cached value.
    snortRepository.clearIsSnort3EnabledBoolean();
    // The flag selects the type to read: true yields SNORT2 and false yields SNORT3.
    SnortRepository.SnortType snortType = isSnort3Enabled ? SnortRepository.SnortType.SNORT2 : SnortRepository.SnortType.SNORT3;
    String snortVersion = snortRepository.getInstalledSnortVersion(snortType);
    String snortPackage = snortRepository.getSnortPackage(snortType);
    LOGGER.info("update snort version to " + snortVersion);
    LOGGER.info("update snort package to " + snortPackage);
    // Version and package are stored together from the same type, along with the HA flag, so the
    // stored pair always matches.
    snortRepository.setCurrentSnortVersion(snortVersion, snortPackage, RepositoryParam.internal(), isHAEnabled);
  }

  /**
   * Returns null for null input rather than throwing.
   */
  public static String[] parseRuleName(final String ruleName) {
    if (ruleName == null) return null;
    String[] arr = ruleName.split(":");
    // String.split drops trailing empty parts, so "1:" gives one part and fails, ":5" fails on the
    // empty gid, and "1:2000:3" fails on length; only "1:2000" becomes ["1", "2000"].
    if (arr.length != 2 || StringUtils.isEmpty(arr[0]) || StringUtils.isEmpty(arr[1])) {
      throw new IllegalArgumentException(String.format("Invalid rule name: %s", ruleName));
    }
    return arr;
  }

  /**
   * Joins gid and sid as "gid:sid", for example "1" and "2000" give "1:2000"; logs and returns
   * null if either is null.
   */
  public static String getRuleNameFromGidSid(String gid, String sid) {
    if (gid == null || sid == null) {
      LOGGER.error(String.format("gid or sid is null, gid: %s sid: %s", gid, sid));
      return null;
    }
    final StringBuilder sb = new StringBuilder();
    sb.append(gid).append(':').append(sid);
    return sb.toString();
  }

  /**
   * Same as the gid:sid builder with the revision added, for example "1:2000:3"; parseRuleName
   * rejects this three-part form.
   */
  public static String getRuleNamePlusRevFromGidSidRev(String gid, String sid, String rev) {
    if (gid == null || sid == null || rev == null) {
      LOGGER.error(String.format("gid, sid, or rev is null, gid: %s sid: %s rev: %s", gid, sid, rev));
      return null;
    }
    final StringBuilder sb = new StringBuilder();
    sb.append(gid).append(':').append(sid).append(':').append(rev);
    return sb.toString();
  }

  /**
   * No separator is added, so the message should end with its own spacing; with toggle3to2 true it
   * gets the SNORT3 type, " to ", then the SNORT2 type, and the reverse otherwise.
   */
  public String getDeploySnortMessage(String message, boolean toggle3to2) {
    final StringBuilder stringBuilder = new StringBuilder(message);
    if (toggle3to2) {
      stringBuilder.append(SnortRepository.SnortType.SNORT3.getType()).append(" to ").append(SnortRepository.SnortType.SNORT2.getType());
    } else {
      stringBuilder.append(SnortRepository.SnortType.SNORT2.getType()).append(" to ").append(SnortRepository.SnortType.SNORT3.getType());
    }
    return stringBuilder.toString();
  }

  /**
   * Expands each criterion whose value holds a comma-separated list into one criterion per item
   * with the same key and operator; null input gives an empty list.
   */
  public static List<FilterCriteria> transformCommaSepFilterCriteria(final List<FilterCriteria> commaSepFilterCriteria) {
    List<FilterCriteria> transformedCriterias = new ArrayList<>();
    if (null == commaSepFilterCriteria) {
      return transformedCriterias;
    }

    commaSepFilterCriteria.forEach(filterCriteria -> {
        // StringTokenizer skips empty tokens, so "a,,b" yields two criteria, and an empty value
        // yields none, dropping that criterion.
        StringTokenizer group = new StringTokenizer(filterCriteria.getValue(), ",");
        while (group.hasMoreTokens()) {
          // The operator is passed back as its string form so the new criterion is built the same
          // way as one parsed from a request.
          transformedCriterias.add(new FilterCriteria(filterCriteria.getKey(), group.nextToken(), filterCriteria.getOperator().getOperator()));
        }
    });

    return transformedCriterias;
  }

  public static RepositoryParam<?> getIsSystemDefinedFalseRepoParam() {
    final RepositoryParam<?> param = RepositoryParam.internal();
    // Wrapped in an ArrayList because singletonList is immutable, which lets callers add more
    // criteria to this parameter.
    final List<FilterCriteria> fcList = new ArrayList<>(Collections.singletonList(new FilterCriteria("isSystemDefined", "false", ":")));
    param.setFilterCriterias(fcList);
    return param;
  }

  public String getLspPackageBySruVersion() throws NGFWApplicationException {
    SRUVersion sruVersionObject = (SRUVersion) configurationEntityService.getObjectByUuid(SRUVersion.class,
            "00000003-0000-0000-0000-000000000001", new ServiceParam());
    // The file name stored on the record is appended directly to the relocated directory.
    String lspPackageName = Utils.relocateFile(deployPackagesDirectory) + sruVersionObject.getLspPackageName();
    File lspPackage = new File(lspPackageName);
    // Returns null rather than throwing when the file is absent, so callers must check for null.
    if (lspPackage.exists()) {
      return lspPackage.getAbsolutePath();
    } else {
      LOGGER.error("Unable to locate module file: " + lspPackageName);
      return null;
    }
  }

  public String getPackageByModuleVersion() throws NGFWApplicationException {
    SRUVersion sruVersionObject = (SRUVersion) configurationEntityService.getObjectByUuid(SRUVersion.class,
            "00000003-0000-0000-0000-000000000001", new ServiceParam());
    // Builds a name of the form "modules-<modulesVersion>-x86_64.tgz"; for example a modules
    // version of "5" gives "modules-5-x86_64.tgz".
    String moduleFileName = Utils.relocateFile(deployPackagesDirectory) +
            "modules-" + sruVersionObject.getModulesVersion() +
            "-x86_64.tgz";
    LOGGER.info("locating module file: " + moduleFileName);
    File moduleFile = new File(moduleFileName);
    if (moduleFile.exists()) {
      return moduleFile.getAbsolutePath();
    } else {
      LOGGER.error("Unable to locate module file: " + moduleFileName);
      return null;
    }
  }
}
