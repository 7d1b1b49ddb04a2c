/*
 * Maps an EntitlementInfo, a license type paired with a performance tier, to a tag read from a
 * space-separated text file named by the entitlementMap.location property. The map is built lazily
 * by the first get, getAll or hasSameTagForTiers call. The device model id from
 * FTDSystemInformation selects a base line, and each performance tier UUID from the repository
 * selects a further line keyed by the model id, a dash and the UUID. A missing or unreadable file
 * is only logged and leaves an empty but initialized map, so lookups return null until reset
 * forces a reparse.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.neo4j.util.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EntitlementTags {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final SystemInformationRepository systemInformationRepository;
    private final OperationalEntityRepository<PerformanceTier> performanceTierRepository;
    /**
     * Resolved through NGFWFileUtils.pathOfFileOrResource on every parse.
     */
    private final String entitlementMapFile;
    /**
     * Null until the first lookup parses the file, and null again after reset; entries from the
     * base line carry a null tier.
     */
    private Map<EntitlementInfo, String> entitlementMap;

    @Autowired
    public EntitlementTags(final SystemInformationRepository systemInformationRepository,
                           final OperationalEntityRepository<PerformanceTier> performanceTierRepository,
                           @Value("${entitlementMap.location}") final String entitlementMapFile) {
        this.systemInformationRepository = systemInformationRepository;
        this.performanceTierRepository = performanceTierRepository;
        this.entitlementMapFile = entitlementMapFile;
    }

    /**
     * Given an {@link EntitlementInfo} object, get the equivalent tag
     *
     * @param entitlementInfo
     * @return tag
     */
    public String get(EntitlementInfo entitlementInfo) throws NGFWApplicationException {
        // Returns null when the file gave no tag for this license and tier.
        requireInitialized();
        return entitlementMap.get(entitlementInfo);
    }

    /**
     * Get a map containing all entitlements to tags map for a given performance tier
     *
     * @param performanceTier
     * @return Map of entitlements to tags
     */
    public BiMap<EntitlementInfo, String> getAll(String performanceTier) throws NGFWApplicationException {
        // Keeps only entries whose tier equals the argument. Objects.equals is used, so a null
        // tier selects the base-line entries. ImmutableBiMap.copyOf rejects duplicate values, so
        // two licenses sharing a tag within one tier make this throw IllegalArgumentException.
        requireInitialized();
        final Map<EntitlementInfo, String> result = entitlementMap.entrySet()
                .stream()
                .filter(map -> Objects.equals(performanceTier, map.getKey().getPerformanceTier()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return ImmutableBiMap.copyOf(result);
    }

    /**
     * Is both tiers have same tags for the same license
     *
     * @param license
     * @param tier1
     * @param tier2
     * @return true if same, else false
     * @throws NGFWApplicationException
     */
    public boolean hasSameTagForTiers(final LicenseType license,
                                      final String tier1,
                                      final String tier2) throws NGFWApplicationException {
        // Expects a tag for tier1, while a missing tier2 tag simply gives false. For example, if
        // BASE reads the same field value on both tiers' lines, the result is true.
        requireInitialized();

        final String firstTag = entitlementMap.get(EntitlementInfo.get(license, tier1));
        final String secondTag = entitlementMap.get(EntitlementInfo.get(license, tier2));

        return firstTag.equals(secondTag);
    }

    @VisibleForTesting
    public void reset() {
        // The next public lookup rereads the file and both repositories.
        entitlementMap = null;
    }

    private void requireInitialized() throws NGFWApplicationException {
        if (!initialized()) {
            init();
        }
    }

    private boolean initialized() {
        return entitlementMap != null;
    }

    /**
     * parseEntitlementMapFile assigns the map before reading the file, so after a normal return
     * initialized() is true even when the file was missing and the map is empty.
     */
    private void init() throws NGFWApplicationException {
        LOGGER.info("Parsing the entitlement Map File...");
        parseEntitlementMapFile();
        if (initialized()) {
            LOGGER.info("Entitlement map initialized");
        } else {
            LOGGER.error("Entitlement map is empty.");
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError", new String[0]));
        }
    }

    /**
     * Synchronized so that parses run one at a time. The model id and tier list are fetched before
     * the map is replaced, so a missing FTDSystemInformation throws and leaves the map null for
     * the next call to retry. Base-line tags are stored first, then each tier's tags.
     */
    private synchronized void parseEntitlementMapFile() {
        final String modelId = getModelId();
        final Collection<PerformanceTier> performanceTiers =
                performanceTierRepository.getAll(PerformanceTier.class, RepositoryParam.internal()).getEntities();
        LOGGER.info("Loading data from Entitlement file.");
        entitlementMap = new HashMap<>();

        try {
            // The file is read once, and the parsed lines are shared by every tier lookup.
            final Map<String, String[]> lines = getEntitlementMapFileLines();
            entitlementMap.putAll(getTags(lines, modelId, null));
            performanceTiers.forEach(
                    performanceTier -> entitlementMap.putAll(getTags(lines, modelId, performanceTier.getUuid())));

        } catch (FileNotFoundException fileNotFound) {
            LOGGER.error("Entitlement config File not found " + fileNotFound);
        } catch (IOException ioException) {
            LOGGER.error("Entitlement config file IO error " + ioException);
        }
    }

    private Map<EntitlementInfo, String> getTags(final Map<String, String[]> lines,
                                                 final String modelId,
                                                 final String tier) {
        final Map<EntitlementInfo, String> result = new HashMap<>();
        final String key = getEntitlementKey(modelId, tier);

        if (lines.containsKey(key)) {
            // Each license tag is read from a fixed column of the line
            final String[] parts = lines.get(key);

            // Field 0 is the key itself. A matching line needs at least 13 fields, because fields
            // 1, 3, 4, 5 and 10 to 12 are read; the others are skipped.
            result.put(EntitlementInfo.get(LicenseType.BASE, tier), parts[1]);
            result.put(EntitlementInfo.get(LicenseType.THREAT, tier), parts[3]);
            result.put(EntitlementInfo.get(LicenseType.MALWARE, tier), parts[4]);
            result.put(EntitlementInfo.get(LicenseType.URLFILTERING, tier), parts[5]);

            result.put(EntitlementInfo.get(LicenseType.APEX, tier), parts[10]);
            result.put(EntitlementInfo.get(LicenseType.PLUS, tier), parts[11]);
            result.put(EntitlementInfo.get(LicenseType.VPNOnly, tier), parts[12]);
        } else {
            // A missing key adds no entries but does not fail the parse.
            LOGGER.error("Entitlement config File doesn't contain tags for key " + key);
        }

        return result;
    }

    private Map<String, String[]> getEntitlementMapFileLines() throws IOException {
        final Path path = NGFWFileUtils.pathOfFileOrResource(entitlementMapFile);
        final List<String> lines = Files.readAllLines(path);
        // Splits on single spaces, so consecutive spaces produce empty fields and shift the
        // columns. The first field of every line, blank lines included, must be distinct, or
        // Collectors.toMap throws IllegalStateException.
        return lines.stream().map(line -> line.split(" ")).collect(Collectors.toMap(line -> line[0], line -> line));
    }

    private String getEntitlementKey(final String modelId, final String performanceTier) {
        // Example: model id M and tier t give the key M-t, while a null or empty tier gives just
        // M.
        return Strings.isNullOrEmpty(performanceTier) ? modelId : modelId + "-" + performanceTier;
    }

    private String getModelId() {
        FTDSystemInformation ftdSystemInformation =
                systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                                                                 .orElseThrow(() -> {
                                                                     LOGGER.error("Error getting System information "
                                                                                     + "of type FTDSystemInformation");
                                                                     return new ApplicationException(
                                                                             "GENERAL.unknownError", new String[0]);
                                                                 });

        // The model number and model id are joined with no separator to form the key prefix.
        return ftdSystemInformation.getModelNumber() + ftdSystemInformation.getModelId();
    }
}
