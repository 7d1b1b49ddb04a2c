/*
 * Keeps a shared in-memory map from "protocol:level" keys to cipher algorithm names, loaded from a
 * properties file, and rebuilds both the file and the map from the "show ssl information" command
 * output. configureDefaultDataSSLCipherSettings runs the command through cdc and picks the output
 * section that matches the export-controlled license state. It parses the minimum server versions
 * and the default security level, rewrites the mapping file (which reloads the map), then creates
 * or updates the default SSLCipher and DataSSLCipherSetting entities. The listing, filtering and
 * cipher-suite population methods all read that map. initialize loads the file and registers this
 * object for smart agent events, so each license registration or deregistration reruns the
 * configuration and sets a cache flag.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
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

/**
 * The algorithm map is static, so every instance of this class reads and rebuilds the same data;
 * until initialize or a configuration run fills it, the listing method has to fall back to a full
 * reconfiguration.
 */
public class SSLCipherUtils implements SmartAgentLifecycleListener {

	@Autowired
	AuditService auditService;

	@Autowired
	SmartAgentManager smartAgentManager;

	@Autowired
	private ConfigurationEntityRepository configurationEntityRepository;
	
	@Autowired
	public ConfigDispatcherCommunicator cdc;
	
	@Autowired
	PlatformUtils platformUtils;
	
	@Autowired
	NGFWCache ngfwCache;

	/**
	 * The file is loaded before the listener is added, so the map already holds the mapping from
	 * the previous run when the first license event rewrites it; 100 is passed through to
	 * addListener as given.
	 */
	public void initialize() {
		loadSSLCipherMappingPropertiesFile();
		smartAgentManager.addListener(100, this);
	}

	// Pattern to match the minimum tlsv<server-version>[dtlsv<server-version>]
	private static final Pattern sslVersionPattern = Pattern
			.compile("^\\s*ssl server-version\\s?(\\w+\\.?\\d?)\\s*([dt]\\w+\\.?\\d?)?\\s*");

	// Pattern to match \u2026 ssl cipher default medium \u2026
	private static final Pattern sslDefaultSecurityLevelPattern = Pattern
			.compile("^\\s?ssl cipher default\\s?(\\w+).*$");

	// Pattern to match algorithm name, protocol versions and security level tokens
	private static final Pattern informationCliPattern = Pattern
			.compile("^\\s*([A-Z0-9\\-]+)" + "|(tlsv[1-9][\\.]?[1-9]?)|(dtlsv[1-9][\\.]?[1-9]?)"
					+ "|(high|not fips|fips|low|medium|not cc)");

	/**
	 * Filter keys are compared after the incoming key is lowercased, so "ProtocolVersion" matches;
	 * a strictlevel criterion is accepted but has no effect on the result.
	 */
	private static final String PROTOCOL_VERSION_FILTER = "protocolversion";
	private static final String SECURITY_LEVEL_FILTER = "securitylevel";
	private static final String STRICT_LEVEL_FILTER = "strictlevel";

	private static final Logger LOGGER = LoggerFactory.getLogger(SSLCipherUtils.class);

	/**
	 * sslCipherAlgorithmsMappingFile - property file location
	 */
	@Value("${sslcipher.algorithms.mapping.file:/ngfw/var/cisco/ngfwWebUi/sslCiphers/"
			+ "sslciphermapping.properties}")
	public String sslCipherAlgorithmsMappingFile;

	// SSL SHOW commands
	private static final String SHOW_SSL_INFORMATION = "show ssl information";
	protected static final String SHOW_RUNNING_CONFIG_ALL_SSL = "show running-config all ssl";
	protected static final String SHOW_SSL_CIPHER_LOW = "show ssl ciphers low";

	/**
	 * Timeout for LINA commands in milliseconds, so 10000 means 10 seconds.
	 */
	private static final Long TIME_OUT_MSECS = 10000L;

	/**
	 * sslProtocolVersionsToAlgorithmsMap - stores SSL protocol versions to algorithms mapping
	 *  e.g., TLSV1.2:LOW => ECDHE-ECDSA-AES128-GCM-SHA256, ..
	 */
	private static final Map<String, Set<String>> sslProtocolVersionsToAlgorithmsMap = new HashMap<>();

	/**
	 * getAlgorithmsListForSSLProtocolAndSecurityLevel
	 * @param protocolVersion
	 * @param securityLevel
	 * @return set of SSL cipher algorithms corresponding to protocolVersion and securityLevel type
	 */
	public static Set<String> getAlgorithmsListForSSLProtocolAndSecurityLevel(SSLProtocolVersionType protocolVersion,
			SSLSecurityLevelType securityLevel) {
		// Keys have the form "PROTOCOL:LEVEL", as split apart by the loader from the values
		// written by updateSSLCipherMappingPropertiesEntries; a pair with no algorithms returns
		// null, which callers must check.
		return sslProtocolVersionsToAlgorithmsMap.get(protocolVersion.name() + ":" + securityLevel.name());
	}

	/**
	 * @return All SSL Cipher algorithms, protocols and security levels.
	 */
	public List<OpenSSLCipherInfo> getAllOpenSSLCipherInfoList() {
		List<OpenSSLCipherInfo> returnList = new ArrayList<>();
		// An empty map triggers a full reconfiguration with the current license state; that reruns
		// the command, rewrites the file and reloads the map as a side effect.
		if (sslProtocolVersionsToAlgorithmsMap.isEmpty()) {
			// This is not supposed to happen. But just in case we reload mappings
			// file and sslProtocolVersionsToAlgorithmsMap cache again
			LOGGER.info("sslProtocolVersionsToAlgorithmsMap is empty. " +
					"Will try loading the properties file sslciphermapping.properties " +
					"and this cache again from show ssl information output");
			try {
				// Getting the delegate can raise NGFWApplicationException, which is unwrapped so
				// callers see the inner ApplicationException instead.
				SmartAgentDelegate smartAgentDelegate = smartAgentManager.getCurrentSmartAgentDelegate();
				configureDefaultDataSSLCipherSettings(smartAgentDelegate.isExportControlled());
			} catch (NGFWApplicationException e) {
				throw e.getApplicationException();
			}
		}
		// Checked again because the reload above may still leave the map empty, for instance after
		// a command timeout.
		if (sslProtocolVersionsToAlgorithmsMap.isEmpty() == false) {
			for (Map.Entry<String, Set<String>> entry : sslProtocolVersionsToAlgorithmsMap.entrySet()) {
				if (entry == null) {
					continue;
				}
				OpenSSLCipherInfo sslCipherInfo = new OpenSSLCipherInfo();
				String key = entry.getKey();
				if (key != null) {
					// A key such as "A:B" gives protocol A, level B and name "A-B"; a key that
					// does not split into exactly two tokens still produces an entry, with those
					// three fields left unset.
					String[] tokens = key.split(":");
					if (tokens.length == 2) {
						sslCipherInfo.setProtocolVersion(tokens[0]);
						sslCipherInfo.setSecurityLevel(tokens[1]);
						sslCipherInfo.setName(String.join("-", tokens[0], tokens[1]));
					}
				}
				sslCipherInfo.setCipherSuites(entry.getValue());
				returnList.add(sslCipherInfo);
			}
			return returnList;
		} else {
			LOGGER.error("Unable to load OpenSSLCipherInfo list. sslProtocolVersionsToAlgorithmsMap "
					+ "map is empty");
			// Reached only when even the reload attempt left the map empty.
			throw new ApplicationException("VAL.OpenSSLCipherDetailsNotAvailable", new String[] {});
		}
	}

	/**
	 * filterByOpenSSLCipherInfoList - filters results based on protocol versions, ciphers' security
	 * 	levels
	 * @param filterCriteria list of filtering conditions with values
	 * @return filtered list of OpenSSLCipherInfo
	 */
	public List<OpenSSLCipherInfo> filterByOpenSSLCipherInfoList(List<FilterCriteria> filterCriteria) {
		List<OpenSSLCipherInfo> returnList = new ArrayList<>();
		// The full list is built first, so this method throws the same ApplicationException when
		// no cipher data can be loaded.
		List<OpenSSLCipherInfo> cipherInfoList = getAllOpenSSLCipherInfoList();
		// A null or empty criteria list means no filtering.
		if (filterCriteria == null || filterCriteria.isEmpty()) {
			return cipherInfoList;
		}
		Predicate<OpenSSLCipherInfo> protocolPredicate = null;
		Predicate<OpenSSLCipherInfo> secLevelPredicate = null;
		// Criteria with the same key add onto one predicate via getAndOrPredicate, so several
		// protocol criteria combine with one another rather than replacing each other.
		for (FilterCriteria criteria : filterCriteria) {
			String key = criteria.getKey().toLowerCase();
			if (PROTOCOL_VERSION_FILTER.equals(key)) {
				protocolPredicate = getProtocolPredicate(protocolPredicate, criteria);
			} else if (SECURITY_LEVEL_FILTER.equals(key)) {
				secLevelPredicate = getSecurityLevelPredicate(secLevelPredicate, criteria);
			} else if (STRICT_LEVEL_FILTER.equals(key)) {
				continue;
			} else {
				LOGGER.error("Filter property not supported");
				// Any key other than the three known filter keys rejects the whole request.
				throw new ApplicationException("VAL.filterNotSupported", new String[] {});
			}
		}
		// Protocol and security-level conditions are combined with AND; when neither was built
		// (for example only strictlevel criteria were given), the result is an empty list, not the
		// full list.
		if (protocolPredicate != null && secLevelPredicate != null) {
			returnList.addAll(
					cipherInfoList.stream().filter(protocolPredicate.and(secLevelPredicate)).collect(Collectors.toList()));
		} else if (protocolPredicate != null) {
			returnList.addAll(cipherInfoList.stream().filter(protocolPredicate).collect(Collectors.toList()));
		} else if (secLevelPredicate != null) {
			returnList.addAll(cipherInfoList.stream().filter(secLevelPredicate).collect(Collectors.toList()));
		}
		return returnList;
	}

	private static Predicate<OpenSSLCipherInfo> getSecurityLevelPredicate(
			Predicate<OpenSSLCipherInfo> secLevelPredicate, FilterCriteria criteria) {
		// The value is lowercased and split on commas; with EQUALS, "high,medium" becomes level
		// equals high OR level equals medium, and with NOTEQUALS it becomes not high AND not
		// medium. SIMILAR matches by substring of the lowercased level. Any other operator adds
		// nothing and leaves the incoming predicate as it was, possibly null.
		String [] valueArray = criteria.getValue().toLowerCase().split(",");
		for (String value : valueArray) {
			Predicate<OpenSSLCipherInfo> tmpPredicate = null;
			if (criteria.getOperator() == FilterCriteria.Operator.EQUALS) {
				tmpPredicate = cipherInfo -> cipherInfo.getSecurityLevel().equalsIgnoreCase(value);
			} else if (criteria.getOperator() == FilterCriteria.Operator.NOTEQUALS) {
				tmpPredicate = cipherInfo -> !cipherInfo.getSecurityLevel().equalsIgnoreCase(value);
			} else if (criteria.getOperator() == FilterCriteria.Operator.SIMILAR) {
				tmpPredicate = cipherInfo -> cipherInfo.getSecurityLevel().toLowerCase().contains(value);
			}
			if (tmpPredicate != null) {
				secLevelPredicate = getAndOrPredicate(secLevelPredicate, criteria, tmpPredicate);
			}
		}
		return secLevelPredicate;
	}

	private static Predicate<OpenSSLCipherInfo> getProtocolPredicate(
			Predicate<OpenSSLCipherInfo> protocolPredicate, FilterCriteria criteria) {

		// Same rules as the security-level predicate but applied to the protocol version, for
		// example EQUALS "tlsv1,tlsv1.1" accepts entries whose protocol equals either value,
		// ignoring case.
		String [] valueArray = criteria.getValue().toLowerCase().split(",");
		for (String value : valueArray) {
			Predicate<OpenSSLCipherInfo> tmpPredicate = null;
			if (criteria.getOperator() == FilterCriteria.Operator.EQUALS) {
				tmpPredicate = cipherInfo -> cipherInfo.getProtocolVersion().equalsIgnoreCase(value);
			} else if (criteria.getOperator() == FilterCriteria.Operator.NOTEQUALS) {
				tmpPredicate = cipherInfo -> !cipherInfo.getProtocolVersion().equalsIgnoreCase(value);
			} else if (criteria.getOperator() == FilterCriteria.Operator.SIMILAR) {
				tmpPredicate = cipherInfo -> cipherInfo.getProtocolVersion().toLowerCase().contains(value);
			}
			if (tmpPredicate != null) {
				protocolPredicate = getAndOrPredicate(protocolPredicate, criteria, tmpPredicate);
			}
		}
		return protocolPredicate;
	}

	/**
	 * The first condition stands alone; later ones join with AND when the current criterion is
	 * NOTEQUALS and with OR otherwise. For example, EQUALS "tlsv1" followed by a second criterion
	 * NOTEQUALS "tlsv1.2" yields (equals tlsv1) AND (not tlsv1.2).
	 */
	private static Predicate<OpenSSLCipherInfo> getAndOrPredicate(Predicate<OpenSSLCipherInfo> predicate,
			FilterCriteria criteria, Predicate<OpenSSLCipherInfo> tmpPredicate) {
		if (predicate == null) {
			predicate = tmpPredicate;
		} else if (criteria.getOperator() == FilterCriteria.Operator.NOTEQUALS) {
			predicate = predicate.and(tmpPredicate);
		} else {
			predicate = predicate.or(tmpPredicate);
		}
		return predicate;
	}

	/**
	 * configureDefaultDataSSLCipherSettings - parse "show ssl information" related commands and
	 * 	save the data to database to be used during CLI generation
	 * @param isExportControlEnabled - to indicate "Strong Encryption" (3DES/AES) license status
	 */
	public void configureDefaultDataSSLCipherSettings(boolean isExportControlEnabled) {

		// Every repository call below uses this INTERNAL request source.
		RepositoryParam repositoryParam = new RepositoryParam()
				.requestSource(RepositoryParam.RequestSourceType.INTERNAL);


		LOGGER.info("About to configure default SSL Cipher configuration for isExportControlEnabled "
				+ "flag value as " + isExportControlEnabled);
		// On a timeout this list is empty, and the rest of the method still runs on default
		// versions and the license-based fallback level.
		List<String> linaOutputStrings = getLinaOutput(Arrays.asList(SHOW_SSL_INFORMATION));

		// Only the section for the current license state is used for versions and the default
		// level; the algorithm mapping below scans every output line.
		List<String> defaultSettingsCliStrings = 
				filterOutDefaultSettingClisFromSslInformationOutput(linaOutputStrings, isExportControlEnabled);
		// Always returns two strings, TLS first and DTLS second, falling back to defaults when no
		// line matches.
		String[] sslServerVersions = extractServerVersionFromLinaOutput(sslVersionPattern,
				defaultSettingsCliStrings);
		Set<SSLProtocolVersionType> serverVersionsSet = getSSLProtocolVersionsGreaterThanOrEqualTo(
				sslServerVersions);

		// Takes the level word from the first line that fully matches "ssl cipher default
		// <level>", e.g. "medium".
		String securityLevelString = extractGroupFromMatchedString(sslDefaultSecurityLevelPattern,
				defaultSettingsCliStrings);
		// Fall back on to default security level values
		if (StringUtils.isEmpty(securityLevelString)) {
			// Without a parsed level, export-controlled licenses fall back to medium and others to
			// low.
			securityLevelString = isExportControlEnabled ? SSLSecurityLevelType.MEDIUM.getSSLSecurityLevelName()
					: SSLSecurityLevelType.LOW.getSSLSecurityLevelName();
		}
		// Null when the text matches no known level name, which sends the method to the error
		// branch at the end.
		SSLSecurityLevelType securityLevel = getSSLSecurityType(securityLevelString);

		// We are extracting the mapping of SSL algorithms to SSL protocol versions
		// and security levels from the "show ssl information" command output
		Map<String, List<Set<String>>> algorithmsToLevelAndProtocols = 
				extractAlgorithmsToSecLevelAndProtocolMapping(linaOutputStrings, isExportControlEnabled);

		// save SSl algorithms, protocol versions and security levels mapping data to the
		// properties file
		if (!linaOutputStrings.isEmpty()) {
			// The file and map are rewritten only when some output was read, so a timed-out
			// command keeps the previous mapping.
			updateSSLCipherMappingPropertiesEntries(algorithmsToLevelAndProtocols);
		}

		// Entities are touched only when at least one protocol version and a known level were
		// parsed.
		if (serverVersionsSet != null && serverVersionsSet.isEmpty() == false && securityLevel != null) {
			LOGGER.info("Parsed SSL commands successully: Parsed string values: protocolVersionString:"
					+ sslServerVersions[0] + ", " + sslServerVersions[1] + ", securityLevelString:"
					+ securityLevelString);
			// These defaults are what the DataSSLCipherSetting comparison below sees when the
			// default SSLCipher has to be created rather than read.
			String oldSecurityLevel = "low";
			Set<SSLProtocolVersionType> oldProtocolVersions = serverVersionsSet; // Initializing with same protocols
			String newSecurityLevel = securityLevel.getSSLSecurityLevelName();
			// Now update Configurable SSL Cipher data (name::DefaultSSLCipher)
			SSLCipher ciscoDefaultSSlCipher = configurationEntityRepository.getObjectByUuid(SSLCipher.class,
					"00000016-0000-0000-0000-000000000001", repositoryParam);
			// No stored default cipher: a new one is filled in, created, and the returned entity
			// replaces the local one so the data setting below references the stored object.
			if (ciscoDefaultSSlCipher == null) {
				ciscoDefaultSSlCipher = new SSLCipher();
				updateDefaultSSLCipher(ciscoDefaultSSlCipher, serverVersionsSet, securityLevel);
				ciscoDefaultSSlCipher = configurationEntityRepository.create(SSLCipher.class, ciscoDefaultSSlCipher,
						repositoryParam);
				auditLog(isExportControlEnabled);
			} else {
				try {
					// The stored level and protocols are kept so the later data-setting step can
					// use the same change test.
					oldSecurityLevel = ciscoDefaultSSlCipher.getSecurityLevel().getSSLSecurityLevelName();
					oldProtocolVersions = ciscoDefaultSSlCipher.getProtocolVersions();
					// The update and audit happen only when the level differs or the protocol sets
					// differ; an empty symmetric difference means both sets hold the same
					// versions.
					if (oldSecurityLevel != newSecurityLevel
							|| !Sets.symmetricDifference(oldProtocolVersions, serverVersionsSet).isEmpty()) {
						LOGGER.info("Updating default SSL Cipher object as there are changes to either "
								+ "security level or protocol versions during upgrade");
						updateDefaultSSLCipher(ciscoDefaultSSlCipher, serverVersionsSet, securityLevel);
						ciscoDefaultSSlCipher = configurationEntityRepository.update(SSLCipher.class,
								ciscoDefaultSSlCipher, repositoryParam);
						auditLog(isExportControlEnabled);
					}
				} catch (Exception exc) {
					// Any failure here is logged, and the method still goes on to the data
					// setting.
					LOGGER.error("Exception occured while updating SSLCipher license", exc);
				}
			}

			// Now update Configurable Datapath SSL Cipher settings (data.DefaultDataSSLCipherSetting)
			DataSSLCipherSetting dataSSLCipherSetting = configurationEntityRepository.getObjectByUuid(
					DataSSLCipherSetting.class, "00000015-0000-0000-0000-000000000001",
					repositoryParam);

			// A new data setting gets the fixed name and UUID and references only the default
			// cipher; the minimum DTLS version is set only when isKentonModel is false.
			if (dataSSLCipherSetting == null) {
				dataSSLCipherSetting = new DataSSLCipherSetting();
				updateDefaultDataSSLCipherSetting(dataSSLCipherSetting);
				dataSSLCipherSetting.setSslCiphers(Sets.newHashSet(ciscoDefaultSSlCipher));
				if (!platformUtils.isKentonModel()) {
					dataSSLCipherSetting.setMinDTLSVSSLServerVersion(SSLProtocolVersionType.minimalDTLSVersion());
				}
				configurationEntityRepository.create(DataSSLCipherSetting.class, dataSSLCipherSetting, repositoryParam);
			} else {
				try {
					if (oldSecurityLevel != newSecurityLevel
							|| !Sets.symmetricDifference(oldProtocolVersions, serverVersionsSet).isEmpty()) {
						// An existing reference set is kept as is, so custom ciphers stay linked;
						// the default cipher is used only when the setting has no set at all.
						Set<SSLCipher> configuredCiphers = Sets.newHashSet(ciscoDefaultSSlCipher);
						if (dataSSLCipherSetting.getSslCiphers() != null) { // There might be reference
							// to other custom SSLCipher object
							configuredCiphers = dataSSLCipherSetting.getSslCiphers();
						}
						dataSSLCipherSetting.setSslCiphers(configuredCiphers);
						if (!platformUtils.isKentonModel()) {
							dataSSLCipherSetting.setMinDTLSVSSLServerVersion(SSLProtocolVersionType.minimalDTLSVersion());
						}
						configurationEntityRepository.update(DataSSLCipherSetting.class, dataSSLCipherSetting,
								repositoryParam);
					}
				} catch (Exception exc) {
					LOGGER.error("Exception occured while updating SSLCipher license", exc);
				}
			}
		} else {
			// Logs both parsed version strings, which always exist because the extractor returns
			// defaults.
			LOGGER.error("Error in parsing SSL commands. Parsed string values: protocolVersionString:"
					+ sslServerVersions[0] + ", " + sslServerVersions[1] + ", securityLevelString:"
					+ securityLevelString);
		}
	}

	/**
	 * Sets the cache key sslCipherLicenseChangeDeployment to true; each license event handler
	 * calls this after the entities have been updated.
	 */
	public void markSSLCipherConfigurationDirtyForLicenseChange() {
		LOGGER.info("Adding sslCipherLicenseChangeDeployment key to NgfwCache to regenerate "
				+ "complete SSL Cipher CLI again due to license change");
		ngfwCache.setKey("sslCipherLicenseChangeDeployment", true);
	}
	/**
	 * Relies on the enum declaration order. Element 0 is matched by name, ignoring case, and every
	 * type declared at or after it whose name does not start with "d" is taken. Element 1 is then
	 * matched the same way, and every type declared at or after it is added with no prefix test,
	 * so any type declared after the DTLS minimum is included too. When isKentonModel is true,
	 * kentonDTLSVersion is added instead. If element 0 matches nothing, the set can hold only DTLS
	 * types. A null array gives an empty set.
	 */
	private Set<SSLProtocolVersionType> getSSLProtocolVersionsGreaterThanOrEqualTo(String[] sslVersions) {

		Set<SSLProtocolVersionType> sslProtocolVersionTypeSet = new HashSet<>();

		if (sslVersions != null) {
			Optional<SSLProtocolVersionType> tlsvServerVersionOptional = Arrays.stream(SSLProtocolVersionType.values())
					.filter(sslType -> sslType.getSSlProtocolVersionName().equalsIgnoreCase(sslVersions[0]))
					.findFirst();
			if (tlsvServerVersionOptional.isPresent()) {
				// Only TLS versions here; the d prefixed (DTLS) ones are filtered out
				sslProtocolVersionTypeSet = Arrays.stream(SSLProtocolVersionType.values())
						.filter(versionType -> versionType.ordinal() >= tlsvServerVersionOptional.get().ordinal()
						&& !versionType.getSSlProtocolVersionName().startsWith("d"))
						.collect(Collectors.toSet());
			} else {
				LOGGER.error("Parsed Server Version: " + tlsvServerVersionOptional
						+ " is not a valid SSL protocol version type.");
			}

			if (!platformUtils.isKentonModel()) {
				Optional<SSLProtocolVersionType> dtlsvServerVersionOptional = Arrays
						.stream(SSLProtocolVersionType.values())
						.filter(sslType -> sslType.getSSlProtocolVersionName().equalsIgnoreCase(sslVersions[1]))
						.findFirst();
				if (dtlsvServerVersionOptional.isPresent()) {
					sslProtocolVersionTypeSet
					.addAll(Arrays.stream(SSLProtocolVersionType.values())
							.filter(versionType -> versionType
									.ordinal() >= dtlsvServerVersionOptional.get().ordinal())
							.collect(Collectors.toSet()));
				} else {
					LOGGER.error("Parsed Server Version: " + dtlsvServerVersionOptional
							+ " is not a valid SSL protocol version type.");
				}
			} else {
				sslProtocolVersionTypeSet.add(SSLProtocolVersionType.kentonDTLSVersion());
			}
		}
		return sslProtocolVersionTypeSet;
	}

	/**
	 * Case-insensitive lookup of a level by its display name; null for null or unknown text.
	 */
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

	/**
	 * Same case-insensitive lookup for group names, returning null when nothing matches.
	 */
	@SuppressWarnings("unused")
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

	private List<String> filterOutDefaultSettingClisFromSslInformationOutput(List<String> linaOutputStrings,
			boolean isExportCompliantEnabled) {
		// Both headers must appear as whole, exact lines; otherwise an empty list is returned, and
		// version and level parsing then use their defaults.
		if (linaOutputStrings != null 
				&& linaOutputStrings.contains("Default setting without 3des or higher cipher support:")
				&& linaOutputStrings.contains("Default setting with 3des or higher cipher support:")) {
			int indexOfWithout3desLine = 
					linaOutputStrings.indexOf("Default setting without 3des or higher cipher support:");
			int indexOfWith3desLine = 
					linaOutputStrings.indexOf("Default setting with 3des or higher cipher support:");
			// The returned list is a subList view of the output. With export control it runs from
			// the "with 3des" header to the end; without it, it runs from the "without" header up
			// to but not including the "with" header. This needs the "without" header to come
			// first, since subList throws when the start index is after the end index.
			return isExportCompliantEnabled ? linaOutputStrings.subList(indexOfWith3desLine, linaOutputStrings.size())
					: linaOutputStrings.subList(indexOfWithout3desLine, indexOfWith3desLine);
		}
		return new ArrayList<String>();
	}

	private Map<String, List<Set<String>>> extractAlgorithmsToSecLevelAndProtocolMapping(
			List<String> linaOutputStrings, boolean isExportControlEnabled) {

		Map<String, List<Set<String>>> algorithmsToLevelsAndProtocolVersionsMap = new HashMap<>();
		// Both name sets come from the enums, and tokens are tested against them case-sensitively,
		// so only tokens spelled exactly as the enum names count.
		Set<String> standardProtocolVersions = Arrays.stream(SSLProtocolVersionType.values())
				.map(type -> type.getSSlProtocolVersionName())
				.collect(Collectors.toSet());
		Set<String> standardSecurityLevels = Arrays.stream(SSLSecurityLevelType.values())
				.map(level -> level.getSSLSecurityLevelName())
				.collect(Collectors.toSet());

		// Parse CLIs and update Algorithms to security level and protocol versions
		// mapping properties file
		for (String cliLine : linaOutputStrings) {
			// Each find returns one token. The algorithm alternative is anchored to the line
			// start, so only a leading uppercase token can be the name. "not fips" is listed
			// before "fips", so it is taken whole. For "DH-DSS-3DES-SHA tlsv1,dtlsv1 high not
			// fips" the tokens are the name, tlsv1, dtlsv1, high and "not fips".
			Matcher match = informationCliPattern.matcher(cliLine);
			String algorithmName = null;
			Set<String> protocolVersions = new HashSet<>();
			Set<String> securityLevels = new HashSet<>();
			boolean isNotFipsSet = false;
			boolean isNotCCSet = false;
			// Each show ssl information line will probably contain one algorithm
			// Each line contains algorithm name and corresponding protocol versions
			// and security level values separated by space
			// Example: DH-DSS-3DES-SHA	tlsv1,dtlsv1	high	not fips
			while (match.find()) {
				String matchedString = match.group();
				match.groupCount();
				// A hyphen marks the algorithm token, and its leading whitespace is trimmed; lines
				// with no such token are skipped below.
				if (matchedString.contains("-")) {
					algorithmName = matchedString.trim();
				} else if (standardProtocolVersions.contains(matchedString)) {
					protocolVersions.add(matchedString);
				} else if (standardSecurityLevels.contains(matchedString)) {
					securityLevels.add(matchedString);
				} else if ("not cc".equalsIgnoreCase(matchedString)) {
					// Algorithm is marked as not CC compliant
					isNotCCSet = true;
				} else if ("not fips".equalsIgnoreCase(matchedString)) {
					// Algorithm is marked as not FIPS compliant
					isNotFipsSet = true;
				}
			}
			if (algorithmName != null) {
				// Without export control, an algorithm is kept only when it is marked both not cc
				// and not fips and its only protocol is tlsv1; with export control, every parsed
				// algorithm is kept.
				if (!isExportControlEnabled) {
					if (isNotCCSet == true && isNotFipsSet == true && protocolVersions.size() == 1
							&& protocolVersions.contains("tlsv1")) {
						// The list holds protocols at index 0 and security levels at index 1, the
						// order updateSSLCipherMappingPropertiesEntries reads them in.
						algorithmsToLevelsAndProtocolVersionsMap.put(algorithmName,
								Lists.asList(protocolVersions, securityLevels));
					}
				} else {
					algorithmsToLevelsAndProtocolVersionsMap.put(algorithmName,
							Lists.asList(protocolVersions, securityLevels));
				}
			}
		}
		return algorithmsToLevelsAndProtocolVersionsMap;
    }

	private String extractGroupFromMatchedString(Pattern pattern, List<String> linaOutputStrings) {
		// Uses matches, so the whole line must fit the pattern; returns group 1 of the first such
		// line, or null when none fits.
		return linaOutputStrings.stream()
				.map(pattern::matcher)
				.filter(Matcher::matches)
				.findFirst()
				.map(matcher -> matcher.group(1))
				.orElse(null);
	}

	private String[] extractServerVersionFromLinaOutput(Pattern pattern, List<String> linaOutputStrings) {
		// Initializing default value
		String tlsvMinServerVersion = SSLProtocolVersionType.TLSV1.getSSlProtocolVersionName();
		String dtlsvMinServerVersion = SSLProtocolVersionType.minimalDTLSVersion().getSSlProtocolVersionName();

		for (String line : linaOutputStrings) {
			Matcher match = pattern.matcher(line);
			// Every matching line overwrites the values, so the last one wins; "ssl server-version
			// tlsv1.2 dtlsv1.2" gives group 1 "tlsv1.2" and group 2 "dtlsv1.2".
			if (match.find()) {
				LOGGER.info("Matched minimum ssl server-version line from lina output as: {}", line);
				if (match.group(1) != null) {
					tlsvMinServerVersion = match.group(1);
				}
				if (match.group(2) != null) {
					dtlsvMinServerVersion = match.group(2);
				}
			}
		}
		return new String[]{tlsvMinServerVersion, dtlsvMinServerVersion};
	}

	/**
	 * Flattens all responses into one list of lines, in order; a timeout returns an empty list
	 * instead of throwing.
	 */
	private List<String> getLinaOutput(List<String> linaCommands) {

		List<String> scannedList = new ArrayList<>();
		try {
			List<LinaCommandResponse> list = runLinaCommands(linaCommands);
			LOGGER.info("Reading Response from LINA...");
			for (LinaCommandResponse response : list) {
				try (Scanner scanner = new Scanner(response.getResponse())) {
					// hasNext looks for a further token, so trailing lines that hold only
					// whitespace are not read.
					while (scanner.hasNext()) {
						String line = scanner.nextLine();
						scannedList.add(line);
						LOGGER.info(line);
					}
				} catch (IllegalStateException ie) {
					LOGGER.error(
							"Error in parsing SSL command" + response.getResponse() + ". Continuing");
				}
			}
		} catch (TimeoutException e) {
			LOGGER.error("Error in parsing SSL command, runLinaCommands timed out");
		}
		return scannedList;
	}

	/**
	 * Protected, so a subclass can override how commands are sent; the three type, action and
	 * error-action arguments are passed to cdc unchanged, with the 10 second timeout.
	 */
	protected List<LinaCommandResponse> runLinaCommands(List<String> linaCommands) 
			throws TimeoutException {

		LOGGER.info("Dispatching " + linaCommands.toString() + " command to LINA...");
		List<LinaCommandResponse> list = cdc.runLinaCommand(
				ConfigDispatcherCommunicator.LinaCommandType.SHOW,
				ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
				ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE,
				linaCommands, TIME_OUT_MSECS);
		return list;

	}

	/**
	 * The fixed UUID is the same one configureDefaultDataSSLCipherSettings looks up, so the next
	 * run finds this entity.
	 */
	private void updateDefaultDataSSLCipherSetting(DataSSLCipherSetting dataSSLCipherSetting) {
		dataSSLCipherSetting.setName("DefaultDataSSLCipherSetting");
		dataSSLCipherSetting.setUuid("00000015-0000-0000-0000-000000000001");
	}

	/**
	 * Overwrites name, UUID, system-defined flag, protocols and level, so an existing default
	 * cipher is fully reset to the parsed values.
	 */
	private void updateDefaultSSLCipher(SSLCipher ciscoDefaultSSlCipher, Set<SSLProtocolVersionType> serverVersionsSet,
			SSLSecurityLevelType securityLevel) {
		ciscoDefaultSSlCipher.setName("DefaultSSLCipher");
		ciscoDefaultSSlCipher.setUuid("00000016-0000-0000-0000-000000000001");
		ciscoDefaultSSlCipher.setIsSystemDefined(Boolean.TRUE);
		ciscoDefaultSSlCipher.setProtocolVersions(serverVersionsSet);
		ciscoDefaultSSlCipher.setSecurityLevel(securityLevel);
	}

	protected void updateSSLCipherMappingPropertiesEntries(Map<String, List<Set<String>>> 
		algorithmsToProtocolAndLevelMapping) {
		LOGGER.info("Begin of updateSSLCipherMappingPropertiesEntries call to update file " + 
						sslCipherAlgorithmsMappingFile);
		// Ensures the file exists before it is opened for reading.
		createSSLCipherMappingPropertiesFile();

		try (Reader propertiesFileReader = new FileReader(sslCipherAlgorithmsMappingFile);
			FileWriter propertyFileWriter = new FileWriter(sslCipherAlgorithmsMappingFile)) {
					// Loaded contents are cleared at once, so the file ends up holding only the
					// new mapping.
					Properties sslCipherProp = new Properties();
					// read from properties file
					sslCipherProp.load(propertiesFileReader);
					// clear pre-existing stale values
					sslCipherProp.clear();

					for (String algorithm : algorithmsToProtocolAndLevelMapping.keySet()) {
						List<Set<String>> protocolsAndSecLevels = algorithmsToProtocolAndLevelMapping.get(algorithm);
						Set<String> protocols = protocolsAndSecLevels.get(0);
						Set<String> secLevels = protocolsAndSecLevels.get(1);

						StringBuilder valueBuilder = new StringBuilder();
						// For each protocol and reported level, every level declared at or before
						// that level is listed, with the highest first. A level at ordinal 2 gives
						// PROTOCOL:L2, PROTOCOL:L1, PROTOCOL:L0, so a lookup at a lower level also
						// finds this algorithm.
						for (String protocol : protocols) {
							for (String level : secLevels) {
								SSLSecurityLevelType levelType = SSLSecurityLevelType
										.getSSLSecurityLevelTypeEnumForName(level);
								for (int i = levelType.ordinal(); i >= 0; i--) {
									valueBuilder.append(",")
											.append(SSLProtocolVersionType.getSSLProtocolVersionTypeForName(protocol))
											.append(":").append(SSLSecurityLevelType.values()[i]);
								}
							}
						}
						// Removes the leading comma; an algorithm with no protocols or no levels
						// is stored with an empty value, which the loader skips.
						sslCipherProp.setProperty(algorithm, valueBuilder.toString().replaceFirst(",", ""));
					}
					// Storing and then reloading keeps the in-memory map in line with the file;
					// any exception is logged and not rethrown.
					sslCipherProp.store(propertyFileWriter, null);
					// Update cache too
					loadSSLCipherMappingPropertiesFile();
		} catch (Exception exe) {
			LOGGER.error("Error updating sslciphermapping.properties file", exe);
		}
	}

	public void cleanUpSystemPopulatedCipherValuesForUpdate(SSLCipher entity) {
		// Suites of standard levels are derived from the map by
		// populateSSLCipherEntitesWithCipherSuitesData, so they are emptied; custom suites are
		// user data and stay. The inferred level is always cleared.
		if (entity.getSecurityLevel() != SSLSecurityLevelType.CUSTOM) {
			entity.setCipherSuites(new HashSet<>()); 
		}
		entity.setInferredSecurityLevel(null);
	}

	public void populateSSLCipherEntitesWithCipherSuitesData(Collection<SSLCipher> entities) {

		for (SSLCipher entity : entities) {
			Set<String> algorithms = new HashSet<>();
			// Standard level: the suites become the union, over each protocol, of the map entries
			// at this exact level, and the inferred level equals the configured one; with an empty
			// map the suites become an empty set.
			if (entity.getSecurityLevel() != SSLSecurityLevelType.CUSTOM) {
				/*
			 	 Query sslProtocolVersionsToAlgorithmsMap for qualifying algorithms set in case
				 of standard(non-custom) SSL security level. For example: (see sslciphermapping.properties)
				 AES256-GCM-SHA384=TLSV1:HIGH,TLSv1.1:HIGH,TLSv1.2:HIGH,DTLSv1:HIGH,TLSv1:MEDIUM,TLSv1.1:MEDIUM,
				 TLSv1.2:MEDIUM,DTLSv1:MEDIUM,TLSv1:LOW,TLSv1.1:LOW,TLSv1.2:LOW,DTLSv1:LOW
				 For Security Level type LOW and TLSv1.2 as protocol version type, this Algorithm will be in the result set
				 For Security Level type HIGH and TLSv1 as protocol version, this Algorithm will NOT be present in the set
				*/
				for (SSLProtocolVersionType protocolVersion : entity.getProtocolVersions()) {
					Set<String> algorithmsForProtocol = getAlgorithmsListForSSLProtocolAndSecurityLevel(
								protocolVersion, entity.getSecurityLevel());
					if (algorithmsForProtocol != null && algorithmsForProtocol.isEmpty() == false) {
						algorithms.addAll(algorithmsForProtocol);
					}
				}
				entity.setCipherSuites(algorithms);
				entity.setInferredSecurityLevel(entity.getSecurityLevel());
			} else if (entity.getSecurityLevel() == SSLSecurityLevelType.CUSTOM) {
				/*
				 * Find the highest supported security level that is lower than the specified
				 * cipher suites and update that as a inferredSecurity level except ALL and CUSTOM
				 */
				Set<String> cipherAlgorithms = entity.getCipherSuites();
				// Levels other than ALL and CUSTOM, reversed so the last-declared level is tried
				// first for each protocol.
				List<SSLSecurityLevelType> secLevelValues = Arrays.stream(SSLSecurityLevelType.values())
						.filter(secType -> secType != SSLSecurityLevelType.ALL
						&& secType != SSLSecurityLevelType.CUSTOM)
						.collect(Collectors.toList());
				Collections.reverse(secLevelValues);

				Map<String, SSLSecurityLevelType> protocolVersionsInferredSecurityLevel = new HashMap<>();

				// Repeat for each protocol version type
				for (SSLProtocolVersionType protocolVersion : entity.getProtocolVersions()) {
					for (SSLSecurityLevelType secLevel : secLevelValues) {
						Set<String> algorithmsForProtocol = getAlgorithmsListForSSLProtocolAndSecurityLevel(
								protocolVersion, secLevel);
						if (algorithmsForProtocol != null && algorithmsForProtocol.isEmpty() == false) {
							for (String cipherAlgorithm : cipherAlgorithms) {
								if (algorithmsForProtocol.contains(cipherAlgorithm)) {
									// Put protocol-algorithm and security level pair details in map (key:value
									// pair)
									String key = cipherAlgorithm + "-" + protocolVersion.name();
									// Only the first hit is kept for each algorithm-protocol pair,
									// which is the latest-declared level whose list contains it.
									if (protocolVersionsInferredSecurityLevel.containsKey(key) == false) {
										// Set the first-built (highest) security level data and subsequently we
										// are checking if inferred security level entry exists for SSL
										// algorithm and protocol
										protocolVersionsInferredSecurityLevel.put(key, secLevel);
									}
								}
							}
						}
					}
				}

				// Set the inferredSecurityLevel to the least value in the set (order of
				// declaration of enum values) but not attempt to change anything on the
				// cipherSuites value set
				if (protocolVersionsInferredSecurityLevel.isEmpty() == false) {
					// Picks the earliest-declared level among the recorded pairs. If pair A-P was
					// recorded at the third-declared level and B-P at the first, the entity gets
					// the first. When no pair matched anything, the inferred level is left
					// unchanged.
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

	/**
	 * Inverts the file: each property is an algorithm whose comma-separated value lists
	 * "PROTOCOL:LEVEL" keys. "X=A:HIGH,B:LOW" puts X into the sets for A:HIGH and B:LOW.
	 */
	private void loadSSLCipherMappingPropertiesFile() {
		 LOGGER.info("About to load sslciphermapping.properties file and fetch all algorithms information");
		 createSSLCipherMappingPropertiesFile();
		 try (Reader propertiesFileReader = new FileReader(sslCipherAlgorithmsMappingFile)) {
			 Properties sslCipherProp = new Properties();
			 // read from properties file
			 sslCipherProp.load(propertiesFileReader);
			 // Fetch all algorithms
			 Set<String> algorithmsSet = sslCipherProp.stringPropertyNames();
			 // Cleared only after the file has been read, so a failure to open or read it leaves
			 // the previous map in place.
			 sslProtocolVersionsToAlgorithmsMap.clear();
			 // stores SSL protocol versions to algorithms mapping
			 //  e.g., TLSV1.2:LOW => ECDHE-ECDSA-AES128-GCM-SHA256
			 for (String key : algorithmsSet) {
				 String value = sslCipherProp.getProperty(key);
				 if (value != null && value.isEmpty() == false) {
					 String[] protocolMappingArray = value.split(",");
					 for (String protocolAndLevelData : protocolMappingArray) {
						 if (protocolAndLevelData != null && protocolAndLevelData.isEmpty() == false) {
							 if (sslProtocolVersionsToAlgorithmsMap.containsKey(protocolAndLevelData)) {
								 Set<String> algorithmsList = sslProtocolVersionsToAlgorithmsMap.get(
										 protocolAndLevelData);
								 algorithmsList.add(key);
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
			 LOGGER.error("Error while reading and loading sslciphermapping.properties file: {}", exe.getMessage());
		 }
	 }

	/**
	 * Creates missing parent directories and an empty file, so a first run loads an empty mapping
	 * instead of failing; IO errors are only logged.
	 */
	private void createSSLCipherMappingPropertiesFile() {
		// create the file if not present on first run 
		try {
			File propertyFile = new File(sslCipherAlgorithmsMappingFile);
			if (!propertyFile.exists()) {
				propertyFile.getParentFile().mkdirs();
				LOGGER.info("Unable to find sslciphermappings.properties file. Create a new file");
				propertyFile.createNewFile();
			}
		} catch (IOException exe) {
			LOGGER.error("Error in updateSSLCipherMappingPropertiesEntries ", exe);
		}
	}

	/**
	 * The old and new values follow only from the license flag (LOW to MEDIUM when export
	 * controlled, MEDIUM to LOW otherwise), not from the level stored before the change; the actor
	 * is recorded as SYSTEM.
	 */
	private void auditLog(Boolean isExportControlEnabled) {
		String newValue;
		String oldValue;

		if (isExportControlEnabled) {
			newValue = SSLSecurityLevelType.MEDIUM.toString();
			oldValue = SSLSecurityLevelType.LOW.toString();
		} else {
			newValue = SSLSecurityLevelType.LOW.toString();
			oldValue = SSLSecurityLevelType.MEDIUM.toString();
		}

		AuditEntityUpdateEvent auditSSLCipherEvent = new AuditEntityUpdateEvent("SYSTEM", "SYSTEM",
				SSLCipher.class.getSimpleName().toLowerCase(), "00000016-0000-0000-0000-000000000001",
				"DefaultSSLCipher");
		ArrayList<AuditEntityChange> changes = new ArrayList<>();
		changes.add(new AuditEntityChange(createEntityUpdate(oldValue, newValue)));
		auditSSLCipherEvent.setEntityChanges(changes);
		auditService.log(auditSSLCipherEvent);
	}


	/**
	 * Records a single value change of securityLevel on the default cipher; every other change
	 * list is empty.
	 */
	private EntityUpdate createEntityUpdate(String oldValue, String newValue) {
		ArrayList<ReferenceUpdate> referenceAdds = new ArrayList<>();
		ArrayList<ReferenceUpdate> referenceDeletes = new ArrayList<>();
		ArrayList<ValueAdd> valueAdds = new ArrayList<>();
		ArrayList<ValueDelete> valueDeletes = new ArrayList<>();
		ArrayList<ValueUpdate> valueUpdates = new ArrayList<>();
		valueUpdates.add(new ValueUpdate("securityLevel", oldValue, newValue));
		return new EntityUpdate("00000016-0000-0000-0000-000000000001", SSLCipher.class.getSimpleName().toLowerCase(),
				"DefaultSSLCipher", referenceAdds, referenceDeletes, valueUpdates, valueAdds,
				valueDeletes, Collections.emptyList());
	}

	/**
	 * On Smart License de-registration, regenerate SSl CLI to reflect 3DES/AES support disabled
	 * scenario
	 */
	@Override
	public void onDeregistrationSuccess(SmartAgentDelegate delegate) {
		// Deregistration always reconfigures as not export controlled; the cache flag is set only
		// after the settings are stored.
		configureDefaultDataSSLCipherSettings(false); // pass export compliant false flag
		markSSLCipherConfigurationDirtyForLicenseChange();
		LOGGER.info("Completed resetting SSL cipher settings due to license state change. "
				+ "currentExportControlEnabled status is false");
	}

	@Override
	public void onDeregistrationFail(SmartAgentDelegate delegate, String failureReason) {
		// A failed deregistration is handled exactly like a successful one.
		this.onDeregistrationSuccess(delegate);
	}

	/**
	 * On Successful registration, regenerate SSl CLI to reflect the export controlled
	 * (3DES/AES) status of the license
	 * @param smartAgentDelegate
	 */
	@Override
	public void onRegistrationSuccess(SmartAgentDelegate smartAgentDelegate) {
		// If the agent is not initialised, the exception is logged and neither the settings nor
		// the cache flag change.
		try {
			// Update default SSL Cipher for Data path
			boolean exportControlled = smartAgentDelegate.isExportControlled();
			configureDefaultDataSSLCipherSettings(exportControlled);
			markSSLCipherConfigurationDirtyForLicenseChange();
			LOGGER.info("Completed updating SSL cipher settings due "
					+ "to license state change. currentExportControlEnabled status is " + exportControlled);
		} catch (SmartAgentUninitializedException e) {
			LOGGER.error("Unable to update update SSL Cipher Settings. SmartAgent isn't initialized");
		}
	}

}
