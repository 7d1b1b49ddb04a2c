package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.OpenSSLCipherInfo;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLGroupType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLSecurityLevelType;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.javers.common.collections.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/*
* Utility class for SSLCipher handling.
* It reads and writes the sslciphermapping.properties file holding the security level and protocol
* mapping of each algorithm, and parses lina commands output to extract the appropriate clis
* output to create default SSLCipher and DataSSLCipherSetting objects.
*/
public class SSLCipherUtils {
    @Autowired
    AuditService auditService;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public ConfigDispatcherCommunicator cdc;

    @Autowired
    private SmartAgentManager smartAgentManager;

    // load the in memory cache from the properties file
    public void initialize() {
        loadSSLCipherMappingPropertiesFile();
    }

    /**
     * Captures the version after "ssl server-version", for example "tlsv1.2". The optional dot and
     * single digit allow only one digit after the dot.
     */
    private static final Pattern sslVersionPattern = Pattern
            .compile("^\\s*ssl server-version\\s?(\\w+\\.?\\d?)\\s*");
    private static final Pattern sslDefaultSecurityLevelPattern = Pattern
            .compile("^\\s?ssl cipher default\\s?(\\w+).*$");

    /**
     * Each find() returns one token. This is either an upper-case name with digits and dashes,
     * taken as an algorithm once it contains a dash, or a tls/dtls version, or a level or
     * compliance word. The anchor applies only to the first alternative.
     */
    private static final Pattern informationCliPattern = Pattern
            .compile("^\\s*([A-Z0-9\\-]+)|(tlsv[1-9][\\.]?[1-9]?)|(dtlsv[1-9][\\.]?[1-9]?)|(high|not fips|fips|low|medium|not cc)");

    private static final String PROTOCOL_VERSION_FILTER = "protocolversion";
    private static final String SECURITY_LEVEL_FILTER = "securitylevel";
    private static final String STRICT_LEVEL_FILTER = "strictlevel";

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLCipherUtils.class);

    @Value("${sslcipher.algorithms.mapping.file:/ngfw/var/cisco/ngfwWebUi/sslCiphers/sslciphermapping.properties}")
    public String sslCipherAlgorithmsMappingFile;

    protected static final String SHOW_SSL_INFORMATION = "show ssl information";
    protected static final String SHOW_RUNNING_CONFIG_ALL_SSL = "show running-config all ssl";
    protected static final String SHOW_SSL_CIPHER_LOW = "show ssl ciphers low";

    private static final Long TIME_OUT_MSECS = 10000L;

    // map to hold the properties file entries.
    // key -> protocol:securitylevel
    // value -> list of algorithms matching the protocol version and security level
    private static final Map<String, Set<String>> sslProtocolVersionsToAlgorithmsMap = new HashMap<>();

    /*
    Method will return all algorithms for a given protocol version and security level
     */
    public static Set<String> getAlgorithmsListForSSLProtocolAndSecurityLevel(SSLProtocolVersionType protocolVersion, SSLSecurityLevelType securityLevel){
        // Returns null when no algorithm was loaded for the pair, so callers must check for null.
        return sslProtocolVersionsToAlgorithmsMap.get(protocolVersion.name() + ":" + securityLevel.name());
    }

    // Constructs the custom model OpenSSLCipherInfo List, creates from in memory cache
    public List<OpenSSLCipherInfo> getAllOpenSSLCipherInfoList() {
        List<OpenSSLCipherInfo> returnList = new ArrayList<>();

        // With an empty cache, this calls lina and rewrites the mapping file, which can also
        // create or update the default SSLCipher entities.
        if(sslProtocolVersionsToAlgorithmsMap.isEmpty()){
            LOGGER.info("sslProtocolVersionsToAlgorithmsMap is empty. Will try loading the properties file sslciphermapping.properties and this cache again from show ssl information output");
            //try loading protocol map from lina
            configureDefaultDataSSLCipherSettings(smartAgentManager.isExportControlled());
        }

        if(!sslProtocolVersionsToAlgorithmsMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : sslProtocolVersionsToAlgorithmsMap.entrySet()) {
                if (entry != null) {
                    OpenSSLCipherInfo sslCipherInfo = new OpenSSLCipherInfo();
                    String key = entry.getKey();
                    if (key != null) {
                        String[] tokens = key.split(":");
                        // Only a key with exactly one colon fills the protocol, level and name.
                        // Any other key still yields an entry that carries only its cipher suites.
                        if (tokens.length == 2) {
                            sslCipherInfo.setProtocolVersion(tokens[0]);
                            sslCipherInfo.setSecurityLevel(tokens[1]);
                            sslCipherInfo.setName(String.join("-", tokens));
                        }
                    }
                    sslCipherInfo.setCipherSuites(entry.getValue());
                    returnList.add(sslCipherInfo);
                }
            }
            return returnList;
        }

        LOGGER.error("Unable to load OpenSSLCipherInfo list. sslProtocolVersionsToAlgorithmsMap map is empty");
        // Reached only when the cache is still empty after the reload attempt.
        throw new ApplicationException("VAL.OpenSSLCipherDetailsNotAvailable");
    }

    /* Return list of OpenSSLInfo List Filtered by protocl version and security level filter if present*/
    public List<OpenSSLCipherInfo> filterByOpenSSLCipherInfoList(List<FilterCriteria> filterCriteria) {

        List<OpenSSLCipherInfo> returnList = new ArrayList<>();
        List<OpenSSLCipherInfo> cipherInfoList = getAllOpenSSLCipherInfoList();

        if (filterCriteria == null || filterCriteria.isEmpty()) {
            return cipherInfoList;
        }

        Predicate<OpenSSLCipherInfo> protocolPredicate = null;
        Predicate<OpenSSLCipherInfo> secLevelPredicate = null;

        for (FilterCriteria criteria : filterCriteria) {
            // A criteria with a null key throws NullPointerException here.
            String key = criteria.getKey().toLowerCase();
            if (PROTOCOL_VERSION_FILTER.equals(key)) {
                protocolPredicate = getProtocolPredicate(protocolPredicate, criteria);
            } else if (SECURITY_LEVEL_FILTER.equals(key)) {
                secLevelPredicate = getSecurityLevelPredicate(secLevelPredicate, criteria);
            } else if (STRICT_LEVEL_FILTER.equals(key)) {
                // this filter is accepted but ignored here
            } else {
                LOGGER.error("Filter property not supported");
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }

        if ((protocolPredicate != null && secLevelPredicate != null)) {
            //if multiple filter applied, then use and operations to combine them.
            returnList.addAll(cipherInfoList.stream().filter(protocolPredicate.and(secLevelPredicate)).collect(Collectors.toList()));
        } else if (protocolPredicate != null) {
            returnList.addAll(cipherInfoList.stream().filter(protocolPredicate).collect(Collectors.toList()));
        } else if (secLevelPredicate != null) {
            returnList.addAll(cipherInfoList.stream().filter(secLevelPredicate).collect(Collectors.toList()));
        }

        // When only strictlevel criteria were given, no predicate is built and the list is empty
        // rather than unfiltered.
        return returnList;
    }

    /* create pridicate objects for security level filter*/
    private static Predicate<OpenSSLCipherInfo> getSecurityLevelPredicate(Predicate<OpenSSLCipherInfo> secLevelPredicate, FilterCriteria criteria) {
        // A comma-separated value becomes one predicate per item, for example "high,low". An
        // operator other than EQUALS, NOTEQUALS or SIMILAR adds nothing.
        String[] valueArray = criteria.getValue().toLowerCase().split(",");

        for (String value : valueArray) {
            Predicate<OpenSSLCipherInfo> tmpPredicate = null;
            if (criteria.getOperator() == FilterCriteria.Operator.EQUALS) {
                tmpPredicate = f -> f.getSecurityLevel().equalsIgnoreCase(value);
            } else if (criteria.getOperator() == FilterCriteria.Operator.NOTEQUALS) {
                tmpPredicate = f -> !f.getSecurityLevel().equalsIgnoreCase(value);
            } else if (criteria.getOperator() == FilterCriteria.Operator.SIMILAR) {
                tmpPredicate = f -> f.getSecurityLevel().toLowerCase().contains(value);
            }

            if (tmpPredicate != null) {
                secLevelPredicate = getAndOrPredicate(secLevelPredicate, criteria, tmpPredicate);
            }
        }
        return secLevelPredicate;
    }

    /* create predicate util for protocol type filter*/
    private static Predicate<OpenSSLCipherInfo> getProtocolPredicate(Predicate<OpenSSLCipherInfo> protocolPredicate, FilterCriteria criteria) {
        String[] valueArray = criteria.getValue().toLowerCase().split(",");
        for (String value : valueArray) {
            Predicate<OpenSSLCipherInfo> tmpPredicate = null;

            if (criteria.getOperator() == FilterCriteria.Operator.EQUALS) {
                tmpPredicate = f -> f.getProtocolVersion().equalsIgnoreCase(value);
            } else if (criteria.getOperator() == FilterCriteria.Operator.NOTEQUALS) {
                tmpPredicate = f -> !f.getProtocolVersion().equalsIgnoreCase(value);
            } else if (criteria.getOperator() == FilterCriteria.Operator.SIMILAR) {
                tmpPredicate = f -> f.getProtocolVersion().toLowerCase().contains(value);
            }

            if (tmpPredicate != null) {
                protocolPredicate = getAndOrPredicate(protocolPredicate, criteria, tmpPredicate);
            }
        }
        return protocolPredicate;
    }

    //Method generates predicate object and combined applied filters with and or
    private static Predicate<OpenSSLCipherInfo> getAndOrPredicate(Predicate<OpenSSLCipherInfo> predicate, FilterCriteria criteria, Predicate<OpenSSLCipherInfo> tmpPredicate) {
        if (predicate == null) {
            predicate = tmpPredicate;
        } else if (criteria.getOperator() == FilterCriteria.Operator.NOTEQUALS) {
            predicate = predicate.and(tmpPredicate);
        } else {
            predicate = predicate.or(tmpPredicate);
        }
        return predicate;
    }

    // Method configure the SSCipher and DataSSLCiperSetting instance with default values..
    public void configureDefaultDataSSLCipherSettings(boolean isExportControlEnabled) {
        RepositoryParam repositoryParam = new RepositoryParam<>().fromClientRequest(false);
        LOGGER.info("About to configure default SSL Cipher configuration for isExportControlEnabled flag value as " + isExportControlEnabled);

        // show ssl information command
        List<String> linaOutputStrings = getLinaOutput(Collections.singletonList(SHOW_SSL_INFORMATION));
        if (linaOutputStrings == null) {
            LOGGER.error("No SSL information available from LINA. Default SSL Cipher configuration not updated");
            return;
        }

        //filter the output
        List<String> defaultSettingsCliStrings = filterOutDefaultSettingClisFromSslInformationOutput(linaOutputStrings, isExportControlEnabled);

        //extract the server version string for DataSSLCipher and SSSCipher
        String sslVersionString = extractGroupFromMatchedString(sslVersionPattern, defaultSettingsCliStrings);

        // When nothing is parsed, TLSV1 becomes the minimum, so the default cipher allows every
        // version from TLSV1 upward.
        if (StringUtils.isEmpty(sslVersionString))
            sslVersionString = SSLProtocolVersionType.TLSV1.getSSlProtocolVersionName();

        // protocol version greater than the sslversion parsed
        Set<SSLProtocolVersionType> serverVersionsSet = getSSLProtocolVersionsGreaterThanOrEqualTo(sslVersionString);


        //extract security level data from the utput lines
        String securityLevelString = extractGroupFromMatchedString(sslDefaultSecurityLevelPattern, defaultSettingsCliStrings);

        if (StringUtils.isEmpty(securityLevelString)) {
            // The fallback level depends on export control: MEDIUM when it is enabled, LOW when it
            // is not.
            securityLevelString = isExportControlEnabled ? SSLSecurityLevelType.MEDIUM.getSSLSecurityLevelName() : SSLSecurityLevelType.LOW.getSSLSecurityLevelName();
        }

        SSLSecurityLevelType securityLevel = getSSLSecurityType(securityLevelString);

        //create algo to sec level and protcol version mapping and update sslciphermapping.properties file
        Map<String, List<Set<String>>> algorithmsToLevelAndProtocols = extractAlgorithmsToSecLevelAndProtocolMapping(linaOutputStrings, isExportControlEnabled);
        // The mapping file and cache are rewritten before the null check below, so they are
        // refreshed even when the default entities cannot be built.
        updateSSLCipherMappingPropertiesEntries(algorithmsToLevelAndProtocols);


        // A version or level string that matches no enum name leaves its value null. In that case
        // nothing is created or updated in the repository.
        if (serverVersionsSet == null || securityLevel == null) {
            LOGGER.error("Error in parsing SSL commands. Parsed string values: protocolVersionString:" + sslVersionString + ", securityLevelString:" + securityLevelString);
            return;
        }

        LOGGER.info("Parsed SSL commands successully: Parsed string values: protocolVersionString:" + sslVersionString + ", securityLevelString:" + securityLevelString);

        // creation of cisco default ssl cipher instance if not present in the repository
        String oldSecurityLevel = "low";
        String newSecurityLevel = securityLevel.getSSLSecurityLevelName();
        SSLCipher ciscoDefaultSSlCipher = configurationEntityRepository.getObjectByUuid(
                SSLCipher.class, "00000016-0000-0000-0000-000000000001", repositoryParam);
        if (ciscoDefaultSSlCipher == null) {
            ciscoDefaultSSlCipher = new SSLCipher();

            //update existing sslCiphr with default values
            updateDefaultSSLCipher(ciscoDefaultSSlCipher, serverVersionsSet, securityLevel);

            // create sslCipher record in repo
            ciscoDefaultSSlCipher = configurationEntityRepository.create(SSLCipher.class, ciscoDefaultSSlCipher, repositoryParam);

            //audit the default sslcipher updates
            auditLog(isExportControlEnabled);
        } else {
            //update the existing SSl Cipher instance..
            try {
                oldSecurityLevel = ciscoDefaultSSlCipher.getSecurityLevel().getSSLSecurityLevelName();
                // Security level names are compared by reference, not with equals(), so the update
                // branch runs whenever the two strings are not the same instance, even if their
                // text matches.
                if (oldSecurityLevel != newSecurityLevel) {
                    //update existing sslCiphr with default values
                    updateDefaultSSLCipher(ciscoDefaultSSlCipher, serverVersionsSet, securityLevel);

                    ciscoDefaultSSlCipher = configurationEntityRepository.update(SSLCipher.class, ciscoDefaultSSlCipher, repositoryParam);

                    //audit the default sslcipher updates
                    auditLog(isExportControlEnabled);
                }
            } catch (Exception exc) {
                LOGGER.error("Exception occured while updating SSLCipher license", exc);
            }

        }

        // creation of default data ssl cipher setting instance if not present in the repository
        DataSSLCipherSetting dataSSLCipherSetting = configurationEntityRepository.getObjectByUuid(
                DataSSLCipherSetting.class, "00000015-0000-0000-0000-000000000001", repositoryParam);
        if (dataSSLCipherSetting == null) {
            dataSSLCipherSetting = new DataSSLCipherSetting();

            //update existing DataSSL CipherSetting with default values
            updateDefaultDataSSLCipherSetting(dataSSLCipherSetting);

            // update the ssl cipher reference
            dataSSLCipherSetting.setSslCiphers(Sets.newHashSet(ciscoDefaultSSlCipher));

            configurationEntityRepository.create(DataSSLCipherSetting.class, dataSSLCipherSetting, repositoryParam);
        } else {
            try {
                // oldSecurityLevel is still the literal "low" when the default SSLCipher was just
                // created, so this reference comparison decides whether the existing
                // DataSSLCipherSetting is written back.
                if (oldSecurityLevel != newSecurityLevel) {
                    Set<SSLCipher> configuredCiphers = Sets.newHashSet(ciscoDefaultSSlCipher);
                    if (dataSSLCipherSetting.getSslCiphers() != null) {
                        configuredCiphers = dataSSLCipherSetting.getSslCiphers();
                    }
                    dataSSLCipherSetting.setSslCiphers(configuredCiphers);
                    configurationEntityRepository.update(DataSSLCipherSetting.class, dataSSLCipherSetting, repositoryParam);
                }
            } catch (Exception exc) {
                LOGGER.error("Exception occured while updating SSLCipher license", exc);
            }
        }
    }

    // computes min server version among all protocols for input sslCiphers
    public static SSLProtocolVersionType calculateMinSSLServerVersionProtocol(Set<SSLCipher> sslCiphers) {
        SSLProtocolVersionType minSSLServerVersion = null;

        if(sslCiphers!=null) {
            for (SSLCipher cipher: sslCiphers) {
                Set<SSLProtocolVersionType> protocolVersions = cipher.getProtocolVersions();
                for(SSLProtocolVersionType protocolVersion : protocolVersions) {
                    // The first version seen is taken even if it is DTLSV1. After that DTLSV1
                    // never replaces the minimum, so the result depends on set iteration order
                    // when DTLSV1 is present. A null protocol set throws here.
                    if (minSSLServerVersion == null) {
                        minSSLServerVersion = protocolVersion;
                    } else if (protocolVersion != SSLProtocolVersionType.DTLSV1) {
                        if(minSSLServerVersion.ordinal() > protocolVersion.ordinal()) {
                            minSSLServerVersion = protocolVersion;
                        }
                    }
                }
            }
        }

        return minSSLServerVersion;
    }

    /*
    the helper method for creating the DataSSLCipher
    */
    private Set<SSLProtocolVersionType> getSSLProtocolVersionsGreaterThanOrEqualTo(String sslVersionString) {
        Set<SSLProtocolVersionType> sslProtocolVersionTypeSet = null;

        if (sslVersionString != null) {
            Optional<SSLProtocolVersionType> sslVersionOptional = Arrays.stream(SSLProtocolVersionType.values())
                    .filter(sslType -> sslType.getSSlProtocolVersionName().equalsIgnoreCase(sslVersionString))
                    .findFirst();
            if (sslVersionOptional.isPresent()) {
                // Relies on SSLProtocolVersionType being declared in ascending order. All
                // constants at or after the parsed version's ordinal are included, for example
                // tlsv1.1 gives tlsv1.1 and every later constant.
                sslProtocolVersionTypeSet =
                        Arrays.stream(SSLProtocolVersionType.values()).filter(versionType ->
                                versionType.ordinal() >= sslVersionOptional.get().ordinal()).collect(Collectors.toSet());
            } else {
                LOGGER.error("Parsed Server Version: " + sslVersionString + " is not a valid SSL protocol version type.");
            }
        }
        return sslProtocolVersionTypeSet;
    }

    private SSLSecurityLevelType getSSLSecurityType(String sslSecurityTypeString) {
        SSLSecurityLevelType sslSecurityLevelType = null;
        if (sslSecurityTypeString != null) {
            Optional<SSLSecurityLevelType> sslSecurityOptional = Arrays.stream(SSLSecurityLevelType.values())
                    .filter(securityLevelType -> securityLevelType.getSSLSecurityLevelName()
                            .equalsIgnoreCase(sslSecurityTypeString))
                    .findFirst();
            if (sslSecurityOptional.isPresent()) {
                sslSecurityLevelType = sslSecurityOptional.get();
            }
        }
        return sslSecurityLevelType;
    }

    private SSLGroupType getSSLGroupType(String sslGroupString) {
        SSLGroupType sslGroupType = null;
        if (sslGroupString != null) {
            Optional<SSLGroupType> sslGroupTypeOptional = Arrays.stream(SSLGroupType.values())
                    .filter(sslGroup -> sslGroup.getSSLGroupName().equalsIgnoreCase(sslGroupString)).findFirst();
            if (sslGroupTypeOptional.isPresent()) {
                sslGroupType = sslGroupTypeOptional.get();
            }
        }
        return sslGroupType;
    }

    /*
     * Filter the output of show ssl information command. Selectively choose the clis with and
     * without corresponding item in the list.
     */
    private List<String> filterOutDefaultSettingClisFromSslInformationOutput(List<String> linaOutputStrings, boolean isExportCompliantEnabled) {
        // Both header lines must be present. Otherwise an empty list is returned and the version
        // and level fall back to the defaults in configureDefaultDataSSLCipherSettings.
        if (linaOutputStrings != null && linaOutputStrings.contains("Default setting without 3des or higher cipher support:")
                && linaOutputStrings.contains("Default setting with 3des or higher cipher support:")) {
            final int indexOfWithout3desLine = linaOutputStrings.indexOf("Default setting without 3des or higher cipher support:");
            final int indexOfWith3desLine = linaOutputStrings.indexOf("Default setting with 3des or higher cipher support:");
            // With export control, everything from the "with 3des" header to the end is used.
            // Without it, only the lines between the two headers are used. This assumes the
            // "without" header comes first, otherwise subList throws.
            return (isExportCompliantEnabled) ? linaOutputStrings.subList(indexOfWith3desLine, linaOutputStrings.size()) : linaOutputStrings.subList(indexOfWithout3desLine, indexOfWith3desLine);
        }
        return new ArrayList<>();
    }

    /*
     * Create the map of algorithm to sec level and protocol versions, used to update the
     * sslciphermapping.properties file which loads sslcipher info
    */
    private  Map<String, List<Set<String>>> extractAlgorithmsToSecLevelAndProtocolMapping(List<String> linaOutputStrings
            , boolean isExportControlEnabled){
        Map<String,  List<Set<String>> > algorithmsToLevelsAndProtocolVersionsMap = new HashMap<>();
        Set<String> standardProtocolVersions = Arrays.stream(SSLProtocolVersionType.values())
                .map(y -> y.getSSlProtocolVersionName()).collect(Collectors.toSet());
        Set<String> standardSecurityLevels = Arrays.stream(SSLSecurityLevelType.values())
                .map(y -> y.getSSLSecurityLevelName()).collect(Collectors.toSet());

        for (String cliLine : linaOutputStrings){
            Matcher match = informationCliPattern.matcher(cliLine);
            String algorithmName = null;
            Set<String> protocolVersions = new HashSet<>();
            Set<String> securityLevels = new HashSet<>();

            boolean isNotFipsSet = false;
            boolean isNotCCSet = false;

            while (match.find()) {
                String matchedString = match.group();
                // The result is discarded and has no effect.
                match.groupCount();

                // Only the first alternative can produce an upper-case token with a dash. A later
                // dashed token on the same line replaces the earlier one.
                if (matchedString.contains("-")) {
                    algorithmName = matchedString.trim();
                }
                else if (standardProtocolVersions.contains(matchedString)) {
                    protocolVersions.add(matchedString);
                }
                else if (standardSecurityLevels.contains(matchedString)) {
                    securityLevels.add(matchedString);
                }
                else if ("not cc".equalsIgnoreCase(matchedString)) {
                    isNotCCSet = true;
                }
                else if ("not fips".equalsIgnoreCase(matchedString)) {
                    isNotFipsSet = true;
                }
            }

            if (algorithmName != null) {
                // make sslcipher record only on the basis of criteria:
                // criteria 1 : without export control, only for tlsv1 algorithms which are defined non fips and non cc in the list
                // criteria 2 : with export control, create record for all algorithms.
                if (!isExportControlEnabled) {
                    // Without export control, only entries restricted to tlsv1 alone and marked
                    // both "not cc" and "not fips" are kept. Every other algorithm is dropped from
                    // the mapping file.
                    if(isNotCCSet && isNotFipsSet && protocolVersions.size() == 1 && protocolVersions.contains("tlsv1")){
                        // Index 0 holds the protocol set and index 1 holds the level set.
                        // updateSSLCipherMappingPropertiesEntries reads them in that order.
                        algorithmsToLevelsAndProtocolVersionsMap.put(algorithmName, Lists.asList(protocolVersions, securityLevels));
                    }
                }else {
                    algorithmsToLevelsAndProtocolVersionsMap.put(algorithmName, Lists.asList(protocolVersions, securityLevels));
                }
            }
        }
        return algorithmsToLevelsAndProtocolVersionsMap;
    }

    private String extractGroupFromMatchedString(Pattern pattern, List<String> linaOutputStrings) {
        return linaOutputStrings.stream()
                .map(pattern::matcher)
                .filter(Matcher::matches)
                .findFirst()
                .map(matcher -> matcher.group(1))
                .orElse(null);
    }

    /**
     * Failures never raise an exception here. A timeout returns null, and a scanner error
     * stops that response at the failing line while keeping the lines already read.
     */
    private List<String> getLinaOutput(List<String> linaCommands) {
        List<String> scannedList = new ArrayList<>();
        try {
            List<LinaCommandResponse> list = runLinaCommands(linaCommands);

            LOGGER.info("Reading Response from LINA...");
            for (LinaCommandResponse response : list) {
                try  (Scanner scanner = new Scanner(response.getResponse())) {
                    // hasNext() skips blank trailing content, so a response ending in whitespace
                    // stops early. nextLine() still returns blank lines in the middle of a
                    // response.
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        scannedList.add(line);
                        LOGGER.info(line);
                    }
                } catch (IllegalStateException ie){
                    LOGGER.error("Error in parsing SSL command" + response.getResponse() + ". Continuing");
                }

            }
        } catch (TimeoutException e) {
            LOGGER.error("Error in parsing SSL command, runLinaCommands timed out");
            return null;
        }

        return scannedList;
    }

    protected List<LinaCommandResponse> runLinaCommands(List<String> linaCommands) throws TimeoutException {
        LOGGER.info("Dispatching " + linaCommands.toString() + " command to LINA...");
        // MERGE with CONTINUE means a failing command does not abort the batch. The call times out
        // after 10 seconds.
        List<LinaCommandResponse> list = cdc.runLinaCommand(
                ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, linaCommands, TIME_OUT_MSECS);
        return list;
    }

    /**
     * Update the Name, UUID for the system default DataSSLCipherSetting object
     *
     * @param dataSSLCipherSetting
     */
    private void updateDefaultDataSSLCipherSetting(DataSSLCipherSetting dataSSLCipherSetting) {
        dataSSLCipherSetting.setName("DefaultDataSSLCipherSetting");
        dataSSLCipherSetting.setUuid("00000015-0000-0000-0000-000000000001");
    }

    /**
     * Update the Name, UUID, system defined flag, protocol version and security level for
     * the system default SSLCipher object
     *
     * @param ciscoDefaultSSlCipher
     * @param serverVersionsSet
     * @param securityLevel
     */
    private void updateDefaultSSLCipher(SSLCipher ciscoDefaultSSlCipher, Set<SSLProtocolVersionType> serverVersionsSet,
                                        SSLSecurityLevelType securityLevel) {
        // Sets parsed attribute values into a SSLCipher object
        ciscoDefaultSSlCipher.setName("DefaultSSLCipher");
        ciscoDefaultSSlCipher.setUuid("00000016-0000-0000-0000-000000000001");
        ciscoDefaultSSlCipher.setIsSystemDefined(Boolean.TRUE);
        ciscoDefaultSSlCipher.setProtocolVersions(serverVersionsSet);
        ciscoDefaultSSlCipher.setSecurityLevel(securityLevel);
    }

    /**
     * Update the line entires for each algorithms with values matching the set of protocol and security leve;
     *
     * @param algorithmsToProtocolAndLevelMapping
     */
    protected void updateSSLCipherMappingPropertiesEntries(Map<String, List<Set<String>>> algorithmsToProtocolAndLevelMapping) {
        LOGGER.info("Begin of updateSSLCipherMappingPropertiesEntries call to update file " + sslCipherAlgorithmsMappingFile);

        //try and create the file if not present
        createSSLCipherMappingPropertiesFile();

        // The FileWriter truncates the file as it opens, before load() reads it, so the loaded
        // properties are always empty. The clear() below only enforces that the file is rewritten
        // in one go from the map.
        try (Reader propertiesFileReader = new FileReader(sslCipherAlgorithmsMappingFile);
             FileWriter propertyFileWriter = new FileWriter(sslCipherAlgorithmsMappingFile)) {

            Properties sslCipherProp = new Properties();

            sslCipherProp.load(propertiesFileReader);
            sslCipherProp.clear(); //empty the data out, as we are overriding entries in one go.

            // iterate over the map;
            for (String algorithm : algorithmsToProtocolAndLevelMapping.keySet()) {
                List<Set<String>> protocolsAndSecLevels = algorithmsToProtocolAndLevelMapping.get(algorithm);

                Set<String> protocols = protocolsAndSecLevels.get(0);
                Set<String> secLevels = protocolsAndSecLevels.get(1);

                //creating value string with protocol version and sec level for a given algorithm
                StringBuilder valueBuilder = new StringBuilder();
                for (String protocol : protocols) {
                    for (String level : secLevels) {
                        SSLSecurityLevelType levelType = SSLSecurityLevelType.getSSLSecurityLevelTypeEnumForName(level);
                        // Each level also grants every lower level: values() index i runs from the
                        // level's ordinal down to 0. If SSLSecurityLevelType were ordered LOW,
                        // MEDIUM, HIGH, a tlsv1 algorithm tagged "medium" would yield
                        // "TLSV1:MEDIUM,TLSV1:LOW". Reordering the enum changes the file contents.
                        for (int i = levelType.ordinal(); i >= 0; i--) {
                            // The token is written with the enum constant names, which is the same
                            // "PROTOCOL:LEVEL" form that
                            // getAlgorithmsListForSSLProtocolAndSecurityLevel looks up by name().
                            // A name that matches no constant makes levelType null, and the whole
                            // file write is skipped by the catch below.
                            valueBuilder.append(",").append(SSLProtocolVersionType.getSSLProtocolVersionTypeForName(protocol)).
                                    append(":").append(SSLSecurityLevelType.values()[i]);
                        }
                    }
                }

                // Every entry is built with a leading comma, so only the first comma is removed.
                // An algorithm with no protocols or no levels is stored with an empty value, which
                // the loader then skips.
                sslCipherProp.setProperty(algorithm, valueBuilder.toString().replaceFirst(",", ""));
            }

            // The file is written before the cache is reloaded from it, so the in-memory map
            // always reflects the file rather than the input map.
            sslCipherProp.store(propertyFileWriter, null);

            //reload the cache entry from latest updates
            loadSSLCipherMappingPropertiesFile();
        } catch (Exception exe) {
            LOGGER.error("Error updating sslciphermapping.properties file", exe);
        }
    }

    /**
     * Clean up the system populated fields of the ssl cipher: the cipher suites of non custom
     * objects and the inferred security level.
     *
     * @param entity post service fetch from db, pre audit object comparison check
     */
    public void cleanUpSystemPopulatedCipherValuesForUpdate(SSLCipher entity) {
        //clear the system populated cipher suites for non custom objects
        if (entity.getSecurityLevel() != SSLSecurityLevelType.CUSTOM) {
            // Cipher suites are derived on read for non-custom levels. They are cleared before
            // comparison so that only user-set values are compared and audited.
            entity.setCipherSuites(new HashSet<>());
        }
        //cleanup inferred sec level from entity
        entity.setInferredSecurityLevel(null);
    }

    /**
     * Populate the CipherSuites data and Inferred Security Level for the system predefined
     * sslciphers data object.
     *
     * @param entities after read from db
     */
    public void populateSSLCipherEntitesWithCipherSuitesData(Collection<SSLCipher> entities) {

        for (SSLCipher entity : entities) {
            Set<String> algorithms = new HashSet<>();
            // For predefined levels, the cipher suites are the union of the cached algorithms for
            // each allowed protocol at that level. Protocols that have no cache entry contribute
            // nothing.
            if (entity.getSecurityLevel() != SSLSecurityLevelType.CUSTOM) {
                //populate the cipherSuits in SSLCipher object
                for (SSLProtocolVersionType protocolVersion : entity.getProtocolVersions()) {
                    Set<String> algorithmsForProtocol = getAlgorithmsListForSSLProtocolAndSecurityLevel(protocolVersion, entity.getSecurityLevel());
                    if (algorithmsForProtocol != null && !algorithmsForProtocol.isEmpty())
                        algorithms.addAll(algorithmsForProtocol);
                }
                entity.setCipherSuites(algorithms);
                entity.setInferredSecurityLevel(entity.getSecurityLevel());
            } else {
                // Populate inferred security level for custom sec level objects
                if (entity.getSecurityLevel() == SSLSecurityLevelType.CUSTOM) {
                    Set<String> cipherAlgorithms = entity.getCipherSuites();

                    List<SSLSecurityLevelType> secLevelValues =
                            Arrays.stream(SSLSecurityLevelType.values()).filter(secType -> (secType != SSLSecurityLevelType.ALL && secType != SSLSecurityLevelType.CUSTOM)).collect(Collectors.toList());

                    // Reversing the list visits the levels from the highest ordinal down. For each
                    // algorithm and protocol pair, only the first level seen is kept.
                    Collections.reverse(secLevelValues);

                    Map<String, SSLSecurityLevelType> protocolVersionsInferredSecurityLevel = new HashMap<>();
                    // for each protocolVersion to sec level in order of decreasing security level
                    //check if given cipher algorithm can be fall within the boundary
                    for (SSLProtocolVersionType protocolVersion : entity.getProtocolVersions()) {
                        //iterate over the sec level sets

                        for (SSLSecurityLevelType secLevel : secLevelValues) {
                            Set<String> algorithmsForProtocol = getAlgorithmsListForSSLProtocolAndSecurityLevel(protocolVersion, secLevel);
                            if (algorithmsForProtocol != null && !algorithmsForProtocol.isEmpty()) {
                                //check if user selected cipher alg is present in the list
                                // here, amending the key to algName-ProtocolName and populate the values to (algName, protocolName)->secLevelType
                                for (String cipherAlgorithm : cipherAlgorithms) {
                                    if (algorithmsForProtocol.contains(cipherAlgorithm)) {
                                        String key = cipherAlgorithm + "-" + protocolVersion.name();
                                        if (!protocolVersionsInferredSecurityLevel.containsKey(key))
                                            protocolVersionsInferredSecurityLevel.put(key, secLevel);
                                    }
                                }
                            }
                        }
                    }

                    //compute the inferred sec level from map by sorting secLevel in ordinal order
                    if (!protocolVersionsInferredSecurityLevel.isEmpty()) {
                        // Picks the lowest-ordinal level that appears among the pairs. If no
                        // chosen algorithm is in the cache, the inferred level stays unset. A null
                        // cipher suite set throws above.
                        for (SSLSecurityLevelType secLevel : SSLSecurityLevelType.values()) {
                            if (protocolVersionsInferredSecurityLevel.values().contains(secLevel)) {
                                entity.setInferredSecurityLevel(secLevel);
                                break;
                            }
                        }
                    }

                }
            }
        }
    }

    // load the protocol:level to algorithms cache from the properties file
    private void loadSSLCipherMappingPropertiesFile() {
        LOGGER.info("About to load sslciphermapping.properties file and fetch all algorithms information");

        //try creating
        createSSLCipherMappingPropertiesFile();

        try (Reader propertiesFileReader = new FileReader(sslCipherAlgorithmsMappingFile)) {
            Properties sslCipherProp = new Properties();

            sslCipherProp.load(propertiesFileReader);

            Set<String> algorithmsSet = sslCipherProp.stringPropertyNames();

            // The cache is cleared only after the file has opened and parsed, so a read error
            // leaves the previous cache in place. A file that parses but is empty clears the
            // cache.
            sslProtocolVersionsToAlgorithmsMap.clear();

            for (String key : algorithmsSet) {

                String value = sslCipherProp.getProperty(key); //in form protocolVersion:securityLevel,protocolverion:securityLevel,...

                if (value != null && !value.isEmpty()) {
                    String[] protocolMappingArray = value.split(",");

                    for (String protocolAndLevelData : protocolMappingArray) {
                        if (protocolAndLevelData != null && !protocolAndLevelData.isEmpty()) {
                            // The file maps algorithm to protocol:level tokens, and this inverts
                            // it. An algorithm listed under several tokens ends up in each token's
                            // set.
                            if (sslProtocolVersionsToAlgorithmsMap.containsKey(protocolAndLevelData)) {
                                Set<String> algorithmsList = sslProtocolVersionsToAlgorithmsMap.get(protocolAndLevelData);
                                algorithmsList.add(key);  //add the algorith
                            } else {
                                Set<String> algorithmsList = new HashSet<>();
                                algorithmsList.add(key);
                                sslProtocolVersionsToAlgorithmsMap.put(protocolAndLevelData, algorithmsList);
                            }
                        }
                    }
                }
            }
        } catch (IOException exe) {
            LOGGER.error("Error while reading and loading sslciphermapping.properties file", exe.getMessage());
        }
    }

    private void createSSLCipherMappingPropertiesFile() {
        //create the file if it does not exist
        try {
            File propertyFile = new File(sslCipherAlgorithmsMappingFile);
            if (!propertyFile.exists()) {
                // getParentFile() is null for a bare file name, which would throw
                // NullPointerException, and that is not caught here.
                propertyFile.getParentFile().mkdirs();
                LOGGER.info("Unable to find sslciphermappings.properties file. Create a new file");
                propertyFile.createNewFile();
            }

        } catch (IOException exe) {
            LOGGER.error("Error in updateSSLCipherMappingPropertiesEntries ", exe);
        }
    }

    /**
     * The flag is the export-control state, not a level. The audit always records either LOW to
     * MEDIUM or MEDIUM to LOW, whatever levels were actually stored.
     */
    private void auditLog(Boolean securityLevel) {
        // Perform auditing for updates to the object
        AuditEntityUpdateEvent auditSSLCipherEvent = null;
        String newValue;
        String oldValue;

        if(securityLevel) {
            newValue = SSLSecurityLevelType.MEDIUM.toString();
            oldValue = SSLSecurityLevelType.LOW.toString();
        } else {
            newValue = SSLSecurityLevelType.LOW.toString();
            oldValue = SSLSecurityLevelType.MEDIUM.toString();
        }

        auditSSLCipherEvent = new AuditEntityUpdateEvent(
                "SYSTEM",
                "SYSTEM",
                SSLCipher.class, SSLCipher.class.getSimpleName().toLowerCase(),
                "00000016-0000-0000-0000-000000000001", "DefaultSSLCipher"
        );

        ArrayList<AuditEntityChange> changes = new ArrayList<>();
        changes.add(new AuditEntityChange(createEntityUpdate(oldValue, newValue)));

        auditSSLCipherEvent.setEntityChanges(changes);
        auditService.log(auditSSLCipherEvent);

    }

    /**
     * Creates a new entity update change from the model change.
     *
     * @param oldValue The security level before the change
     * @param newValue The security level after the change
     *
     * @return An instance of EntityUpdate
     */
    private EntityUpdate createEntityUpdate(String oldValue, String newValue) {
        ArrayList<ReferenceUpdate> referenceAdds = new ArrayList<>();
        ArrayList<ReferenceUpdate> referenceDeletes = new ArrayList<>();
        ArrayList<ValueAdd> valueAdds = new ArrayList<>();
        ArrayList<ValueDelete> valueDeletes = new ArrayList<>();
        ArrayList<ValueUpdate> valueUpdates = new ArrayList<>();

        valueUpdates.add(new ValueUpdate("securityLevel", oldValue, newValue));
        return new EntityUpdate("00000016-0000-0000-0000-000000000001",
                SSLCipher.class.getSimpleName().toLowerCase(),
                "DefaultSSLCipher",
                referenceAdds, referenceDeletes, valueUpdates, valueAdds, valueDeletes);
    }
}
