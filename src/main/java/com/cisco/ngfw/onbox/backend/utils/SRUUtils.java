/*
 * Provides helpers for intrusion rule update packages and for Snort 2/3 policy lookups, as a
 * Spring component. Package version strings are parsed from file names by one regex. Two checks
 * compare a version with the newest package the unpacker finds, and both treat the absence of any
 * package as up to date. Policy lookups go to the Snort 3 or the Snort 2 repository depending on
 * whether Snort 3 is enabled. Two converters translate per-rule override states between the
 * engines through gid/sid mapping tables, keeping the greatest state when several source rules
 * land on one target rule.
 */
package com.cisco.ngfw.onbox.backend.utils;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.sru.service.SRUUnpacker;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SRUUtils {

    private static Logger logger = LoggerFactory.getLogger(SRUUtils.class);

    /**
     * The whole name must match: a prefix, a version of three dash-separated digit runs, then a
     * build of digits, a dash and more text before ".sh". For "pkg-1-2-3-45-x.sh.tar", group 1 is
     * "1-2-3" and group 2 is "45-x", because the build must start with digits followed by a dash.
     */
    private static final Pattern SRU_VERSION_INFO =
            Pattern.compile("\\S*-(\\d*-\\d*-\\d*)-(\\d*-\\S*)\\.sh.*"); 

    /**
     * Accepts only regular files whose names start with SRU_PREFIX and end with SRU_SUFFIX, so a
     * directory with a matching name is rejected.
     */
    public static final FileFilter SRU_FILE_FILTER = SRUUtils::isFileValidSRUPackage;
    public static final String  SRU_PREFIX = "Cisco_Firepower_SRU";
    public static final String  SRU_SUFFIX = "tar";

    @Value("${sruImporter.policyPathFirst.location}")
        public String policyPathFirst;

    @Value("${sruImporter.policyPathSecond.location}")
        public String policyPathSecond;

    @Autowired
    private SRUUnpacker sruUnpacker;

    @Autowired
    SnortRepository snortRepository;

    @Autowired
    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;

    @Autowired
    private IntrusionPolicyRepository intrusionPolicyRepository;

    @Autowired
    private IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;

    /**
     * Returns true when the unpacker finds no package. Otherwise it returns true only when the
     * candidate's version compares strictly greater than the newest package's. A file name the
     * regex rejects makes populateSRUVersionInfo throw.
     */
    public boolean isSRUpackageLatestInSruDirectory(@NotNull File candidateFile) {
        File newestPack = sruUnpacker.findNewestSRUPackage(null,
                                                            new SRUUnpackerData(),
                                                            SRUUpdateType.FORCED_UPGRADE);
        if (newestPack == null) {
            return true;
        }

        Map<String, String>sruConf = new HashMap<>();
        String oldSRUVersion = populateSRUVersionInfo(newestPack.getName(), sruConf);
        // Both parses write into the same map, so the candidate's values overwrite the newest
        // package's values.
        String newSRUVersion = populateSRUVersionInfo(candidateFile.getName(), sruConf);
        return Utils.versionCompare(newSRUVersion, oldSRUVersion) > 0;
    }

    /**
     * Unlike the package check, an equal version counts as up to date here, because the comparison
     * accepts a result of zero.
     */
    public boolean isSRUVersionUpToDate(@NotNull String sruVersion) {
        File newestPack = sruUnpacker.findNewestSRUPackage(null,
                                                            new SRUUnpackerData(),
                                                            SRUUpdateType.FORCED_UPGRADE);
        if (newestPack == null) {
            return true;
        }
        Map<String, String> sruConf = new HashMap<>();
        String packSruVersion = populateSRUVersionInfo(newestPack.getName(), sruConf);
            return Utils.versionCompare(sruVersion, packSruVersion) >= 0;
    }

    /**
     * Puts CURRENT_VERSION and CURRENT_BUILD into the caller's map and returns the two joined by a
     * dash. A non-matching name is logged and raises ApplicationException with VAL.sruImportError,
     * leaving the map unchanged.
     */
    public static String populateSRUVersionInfo(String packageName, Map<String, String>sruConf) {
        Matcher sruVersionMatcher = SRU_VERSION_INFO.matcher(packageName);
        if (sruVersionMatcher.matches()) {
            sruConf.put("CURRENT_VERSION", sruVersionMatcher.group(1));
            sruConf.put("CURRENT_BUILD", sruVersionMatcher.group(2));
            return sruVersionMatcher.group(1) + "-" + sruVersionMatcher.group(2);
        }
        logger.error("Unable to extract version information from Rule Update package: " + packageName);
        throw new ApplicationException("VAL.sruImportError" );
    }

    public static boolean isFileValidSRUPackage(@NotNull File candidateFile) {
        // TODO: Get the suffix in the caller and pass that to simplify the code.
        String filename = candidateFile.getName();
        return (candidateFile.isFile()
                && filename.startsWith(SRU_PREFIX)
                && filename.endsWith(SRU_SUFFIX));
    }

    /**
     * Both lookups choose the repository at call time, so the same UUID or name resolves against
     * whichever engine's data is active.
     */
    public IntrusionPolicy getIntrusionPolicySnort2v3ByUuid(String uuid, RepositoryParam<?> param) {
        IntrusionPolicy updatedPolicy;
        if (snortRepository.isSnort3Enabled()) {
            updatedPolicy = intrusionPolicyRepositorySnort3.getObjectByUuid(uuid, param);
        } else {
            updatedPolicy = intrusionPolicyRepository.getObjectByUuid(uuid, param);
        }
        return updatedPolicy;
    }

    public IntrusionPolicy getIntrusionPolicySnort2v3ByName(String name, RepositoryParam<?> param) {
        IntrusionPolicy updatedPolicy;
        if (snortRepository.isSnort3Enabled()) {
            updatedPolicy = intrusionPolicyRepositorySnort3.getObjectByName(name, param);
        } else {
            updatedPolicy = intrusionPolicyRepository.getObjectByName(name, param);
        }
        return updatedPolicy;
    }

    /**
     * Strictly returns the Snort 3 equivalent signatures
     * 
     * @param snort2OverrideMap Snort 2 signature override map
     * @return Map of Snort 3 UUID and it's override value
     */
    public Map<String, IntrusionRuleState> getSnort3OverridesFromSnort2Overrides(Map<String, IntrusionRuleState> snort2OverrideMap) {
        // The mapping is keyed by Snort 2 gid/sid strings, and each key is paired with every Snort
        // 3 gid/sid it maps to. All of those targets are resolved to UUIDs in one batch call.
        Map<String, Set<String>> snort2To3GidSidLookup = intrusionRuleRepositorySnort3.getSnort2ToSnort3RuleMapping(snort2OverrideMap.keySet());
        Set<String> snort3GidSids = new HashSet<>();
        snort2To3GidSidLookup.values().forEach(snort3GidSids::addAll);
        Map<String, String> snort3GidSidToUuidMap = intrusionRuleRepositorySnort3.getGidSidToUuidMappingFromGidSid(snort3GidSids);
        Map<String, IntrusionRuleState> addedSigs = new HashMap<>();
        snort2To3GidSidLookup.forEach((snort2GidSid, snort3GidSidSet) -> {
            IntrusionRuleState snort2State = snort2OverrideMap.get(snort2GidSid);
            if (snort2State != null) {
                snort3GidSidSet.forEach((snort3gidSid) -> {
                    String rule3uuid = snort3GidSidToUuidMap.get(snort3gidSid);
                    if (rule3uuid != null) {
                        // When several Snort 2 rules map to one Snort 3 rule, the state that
                        // compares greatest wins. With states A then B, where B.compareTo(A) > 0,
                        // B replaces A, while a later equal or lesser state is ignored. Targets
                        // that have no UUID are dropped.
                        if (addedSigs.get(rule3uuid) == null || snort2State.compareTo(addedSigs.get(rule3uuid)) > 0)
                            addedSigs.put(rule3uuid, snort2State);
                    }
                });
            }
        });
        return addedSigs;
    }

    /**
     * Strictly returns the Snort 2 equivalent signatures
     * 
     * @param snort3OverrideMap  Snort 3 signature override map
     * @return Map of Snort 2 UUID and it's override value
     */
    public Map<String, IntrusionRuleState> getSnort2OverridesFromSnort3Overrides(Map<String, IntrusionRuleState> snort3OverrideMap, Map<String, String> snort2UuidLookup) {
        // The override UUIDs are first turned into Snort 3 gid/sid keys, which are then mapped to
        // sets of Snort 2 gid/sids. Snort 2 UUIDs come from the caller's lookup rather than the
        // repository, so gid/sids missing from that lookup are skipped.
        Map<String, String> mapOfGidSidToRuleUuidSnort3 = intrusionRuleRepositorySnort3.getGidSidToUuidMappingFromUuid(snort3OverrideMap.keySet());
        Map<String, Set<String>> snort3To2GidSidLookup = intrusionRuleRepositorySnort3.getSnort3ToSnort2RuleMapping(mapOfGidSidToRuleUuidSnort3.keySet());
        Map<String, IntrusionRuleState> addedSigs = new HashMap<>();
        snort3To2GidSidLookup.forEach((snort3GidSid, snort2GidSidSet) -> {
            String snort3Uuid = mapOfGidSidToRuleUuidSnort3.get(snort3GidSid);
            if (snort3Uuid != null) {
                IntrusionRuleState snort3State = snort3OverrideMap.get(snort3Uuid);
                if (snort3State != null) {
                    snort2GidSidSet.forEach((snort2gidSid) -> {
                        String rule2uuid = snort2UuidLookup.get(snort2gidSid);
                        if (rule2uuid != null) {
                            // This uses the same merge rule as the reverse conversion: for each
                            // Snort 2 UUID, the greatest state by compareTo is kept.
                            if (addedSigs.get(rule2uuid) == null || snort3State.compareTo(addedSigs.get(rule2uuid)) > 0)
                                addedSigs.put(rule2uuid, snort3State);
                        }
                    });
                }
            }
        });
        return addedSigs;
    }
}
