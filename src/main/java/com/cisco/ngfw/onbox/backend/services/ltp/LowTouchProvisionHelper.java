/*
 * Carries out the steps of low-touch cloud provisioning for the device. It runs an external SUDI
 * script to obtain an enrollment token and domain, and checks that DNS and the management
 * interface are configured and that the registration domain resolves. It then enrolls through
 * SseConnector, records a CloudEnrollment entity and enables the DefenseOrchestrator service.
 * Token retrieval retries the script and turns failures into message keys rather than throwing,
 * while enrollment removes the connector context and record on failure and rethrows. Other helpers
 * report enrollment, tenancy and re-registration state from SseConnector and poll until
 * re-registration succeeds.
 */
package com.cisco.ngfw.onbox.backend.services.ltp;

import com.cisco.ngfw.onbox.backend.repositories.CloudRegionRepository;
import com.cisco.ngfw.onbox.backend.repositories.CloudServicesInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.CloudServiceEnablingJobScheduled;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.ltp.error.LowTouchProvisionSudiErrorCode;
import com.cisco.ngfw.onbox.external.ltp.error.LowTouchProvisionSudiErrors;
import com.cisco.ngfw.onbox.external.sse.CloudReRegistrationState;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorTomlEditor;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.CloudServicesInfo;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.models.sse.TenantState;
import com.cisco.ngfw.onbox.utils.NgfwPoller;
import com.cisco.ngfw.onbox.utils.Retries;
import com.google.common.base.Enums;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.hibernate.bytecode.buildtime.spi.ExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LowTouchProvisionHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
	private final SseConnector sseConnector;
	private final ManagementEntityRepository managementEntityRepository;
	private final ManagementEntityService managementEntityService;
	private final ConfigurationEntityRepository configurationEntityRepository;
	private final CloudRegionRepository cloudRegionRepository;
	private final CloudEnrollmentService cloudEnrollmentService;
	private final CloudServicesInfoRepository cloudServicesInfoRepository;
	protected final ConnectorTomlEditor connectorTomlEditor;
	/**
	 * Maps each known SUDI error code to the message key returned by getSudiErrorMessageToThrow;
	 * built once when the class loads.
	 */
	private static final Map<LowTouchProvisionSudiErrorCode, String> LTP_SUDI_ERRORS = LowTouchProvisionSudiErrors.buildLtpSudiErrorsByCode();
	/**
	 * Static and mutable, so it is shared by all instances: getTokenAndDomainFromSudiTool
	 * overwrites it with 1 on non-first-boot calls and leaves it unchanged on first boot.
	 */
	private static int maxSudiRetries = 3;
	/**
	 * Milliseconds slept after each failed SUDI attempt.
	 */
	private static final int RETRY_INTERVAL = 2000;
	private static final int MAX_SUDI_RETRIES_API = 1;
	private static final String USER = "user";
	private static final String FIRST_BOOT = "firstboot";
	private static final String PYTHON3 = "/usr/bin/python3";
	private static final String SUDO = "/usr/bin/sudo";
	private static final String DEFAULT = "default";
	/**
	 * The script receives this path through -j only when the file exists at call time.
	 */
	private static final String HTTP_PROXY_JSON_CONF_FILE = "/etc/sf/running_config_network_proxy.json";

	@Value("${ltp.sudiToolScript.filePath}")
	private String sudiTool;
	/**
	 * Shared parameters marking repository and service calls as internal, with an empty user name
	 * and one reference level.
	 */
	private final ServiceParam serviceParam = new ServiceParam().userName("")
			.numRefLevels(1).requestSource(RepositoryParam.RequestSourceType.INTERNAL);

	@Autowired
	public LowTouchProvisionHelper(SseConnector sseConnector,
								   ManagementEntityRepository managementEntityRepository,
								   ManagementEntityService managementEntityService,
								   ConfigurationEntityRepository configurationEntityRepository,
								   CloudRegionRepository cloudRegionRepository, CloudEnrollmentService cloudEnrollmentService,
								   CloudServicesInfoRepository cloudServicesInfoRepository,
								   ConnectorTomlEditor connectorTomlEditor) {
		this.sseConnector = sseConnector;
		this.managementEntityRepository = managementEntityRepository;
		this.configurationEntityRepository = configurationEntityRepository;
		this.managementEntityService = managementEntityService;
		this.cloudRegionRepository =  cloudRegionRepository;
		this.cloudEnrollmentService = cloudEnrollmentService;
		this.cloudServicesInfoRepository = cloudServicesInfoRepository;
		this.connectorTomlEditor = connectorTomlEditor;
	}

	/**
	 * Enrolls the connector first and persists the CloudEnrollment only afterwards, so a stored
	 * record implies the connector enrollment call returned. An unknown region name makes
	 * findCloudRegionWithName throw an unchecked exception before any enrollment is attempted.
	 */
	public void cloudEnroll(LowTouchProvisionTokenAndRegion tokenAndRegion) throws NGFWApplicationException {
		LOGGER.info("LTP : STEP 3: Enrolling Cloud services");
		CloudEnrollment cloudEnrollment = null;
		try {
			String region = tokenAndRegion.getRegion().getRegion();
			CloudRegion cloudRegion = findCloudRegionWithName(region);
			LOGGER.info("LTP : DOMAIN: {} , REGION: {}", cloudRegion.getDomain(), cloudRegion.getRegion());
			sseConnector.enroll(cloudRegion, tokenAndRegion.getToken());

			// If enrolled successfully, create Cloud Enrollment.
			cloudEnrollment = new CloudEnrollment();
			cloudEnrollment.setRegion(region);
			cloudEnrollment.setAccountType(CloudEnrollment.AccountType.CLOUD_AUTO_ENROLLMENT);
			// The saved entity returned by create replaces the local object, so the cleanup below
			// can see its UUID.
			cloudEnrollment = this.managementEntityService.create(CloudEnrollment.class, cloudEnrollment, new ServiceParam());
			LOGGER.info("LTP : Cloud Enrollment created");
		} catch(NGFWApplicationException exp) {
			LOGGER.error("LTP : Error enrolling into cloud. Cleanup SSE context and enrollment object: {}", exp.getMessage());
			// Cleanup removes the connector context in every caught case and deletes the record
			// only if it was saved with a UUID. The original exception is then rethrown.
			sseConnector.unenroll();
			if(cloudEnrollment != null && cloudEnrollment.getUuid() != null) {
				managementEntityService.delete(CloudEnrollment.class, cloudEnrollment.getUuid(), new ServiceParam());
			}
			throw exp;
		}

	}

	/**
	 * Returns a boolean instead of throwing. A failure whose cause is
	 * CloudServiceEnablingJobScheduled counts as success, because the update was accepted and
	 * handed to a scheduled job.
	 */
	public boolean enableCDO() {
		try {
			// Step 4: Enable CDO
			DefenseOrchestrator defenseOrchestrator = managementEntityRepository.getObjectByUuid(
					DefenseOrchestrator.class,
					"00000010-0000-0000-0000-000000000011", new RepositoryParam());
			LOGGER.info("LTP : Step 4 : Enabling CDO service");
			// The entity is loaded by a fixed UUID, flagged as enabled and written back through
			// the service.
			defenseOrchestrator.setEnableService(true);
			managementEntityService.update(DefenseOrchestrator.class, defenseOrchestrator, serviceParam);
			LOGGER.info("LTP : CDO Service Enabled now");
		} catch (NGFWApplicationException e) {
			if (e.getCause() instanceof CloudServiceEnablingJobScheduled) {
				LOGGER.info("LTP : CDO is successfully enabled");
				return true;
			}
			LOGGER.error("LTP : Error in enabling CDO", e);
			return false;
		}
		return true;
	}

	/**
	 * Unenrolls the connector before deleting the stored enrollment record.
	 */
	public void cloudUnEnroll() throws NGFWApplicationException {
		cloudEnrollmentService.unenroll();
		cloudEnrollmentService.deleteCloudEnrollment();
	}

	/**
	 * Returns a token, a CloudRegion and a message key. Every failure path yields a null token and
	 * region plus a key, and nothing is thrown, so callers must check the token.
	 */
	public LowTouchProvisionTokenAndRegion getTokenAndDomainFromSudiTool(boolean isInitiatorFirstBoot) {
		File sudiScript = new File(sudiTool);
		SudiResponse sudiResponse = new SudiResponse();
		// Max sudi retries is increased only for firstboot and in other case it is 1
		maxSudiRetries = isInitiatorFirstBoot ? maxSudiRetries : MAX_SUDI_RETRIES_API;
		// Excute the sudi tool to get the token only if sudi script exists
		if(!sudiScript.exists()) {
			LOGGER.error("LTP: SUDI script not found in this location: `{}`. Skipping onboarding process.",
					sudiTool);
			return new LowTouchProvisionTokenAndRegion(null, null, "GENERAL.ltpSudiToolNotFound");
		}
		try{
			// On first boot with the initial limit of 3, a persistent failure runs the script
			// three times, sleeping 2000 ms after each failed attempt, and returns an error after
			// the third.
			for (int sudiTry = 1; sudiTry <= maxSudiRetries; sudiTry++) {
				Properties sudiOutput = callSudiTool(isInitiatorFirstBoot);
				// The same SudiResponse is reused across attempts, so a field set by an earlier
				// attempt stays unless a later output sets the same key.
				for (Object key : sudiOutput.keySet()) {
					String value = (String) sudiOutput.get(key);
					// Keys must match the enum names exactly; unrecognised keys map to DEFAULT and
					// are ignored.
					switch (SudiOutputResponse.getIfSudiOutputResponseValuePresent(key.toString())) {
						case TOKEN:
							sudiResponse.setToken(value);
							break;
						case DOMAIN:
							sudiResponse.setDomain(value);
							break;
						case REDIR:
							sudiResponse.setDomainRedirect(value);
							break;
						case MESSAGE:
							sudiResponse.setSudiMessage(value);
							break;
						case RESULT:
							sudiResponse.setSudiStatus(value);
							break;
						default:
							break;
					}
				}

				LOGGER.info("LTP : Sudi Tool Response :-  DOMAIN: {} , SUDI_STATUS: {} , DOMAIN_REDIR: {} , SUDI_MESSAGE: {}",
						sudiResponse.getDomain(), sudiResponse.getSudiStatus(), sudiResponse.getDomainRedirect(), sudiResponse.getSudiMessage());

				// Only the exact, case-sensitive RESULT value "success" ends the loop early.
				if ( null != sudiResponse.getSudiStatus() && sudiResponse.getSudiStatus().equals("success")) {
					break;
				} else {
					LOGGER.error("LTP : STEP 2: Sudi tool interaction failed; Retry attempt: {} " +
									"with a retry interval of {} milli secs. Failure reason: {}", sudiTry, RETRY_INTERVAL,
							sudiResponse.getSudiStatus());
					Thread.sleep(RETRY_INTERVAL);
					if(sudiTry == maxSudiRetries){
						LOGGER.error("LTP : Retries max reached and sudi interaction failed. Exiting Cloud onboarding process for the device");
						return new LowTouchProvisionTokenAndRegion(null, null,
								getSudiErrorMessageToThrow(sudiResponse.getSudiMessage()));
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a failure to start the script or an interrupt during the
			// sleep, yields the generic exception key.
			LOGGER.error("LTP : Exception in calling SUDI to get token", e);
			return new LowTouchProvisionTokenAndRegion(null, null, "GENERAL.ltpSudiToolException");
		}
		// If the domain is null or matches no known region, the repository's default region is
		// used instead.
		CloudRegion region = getCloudRegionWithDomain(sudiResponse.getDomain());

		// A message key is computed on success too; with no MESSAGE value this is the generic
		// cannot-trigger key.
		return new LowTouchProvisionTokenAndRegion(sudiResponse.getToken(), region,
				getSudiErrorMessageToThrow(sudiResponse.getSudiMessage()));
	}

	/**
	 * Converts the script's MESSAGE text into a message key. A null message, an UNKNOWN code or
	 * any exception during conversion yields the generic cannot-trigger key; any other code is
	 * looked up in LTP_SUDI_ERRORS.
	 */
	protected String getSudiErrorMessageToThrow(String sudiErrorMessage) {
		try {
			if(sudiErrorMessage == null) return "VAL.cannotTriggerAutoEnrollmentApi";
			LowTouchProvisionSudiErrorCode lowTouchProvisionSudiErrorCode = LowTouchProvisionSudiErrorCode.fromString(sudiErrorMessage);
			if (lowTouchProvisionSudiErrorCode.name() == LowTouchProvisionSudiErrorCode.UNKNOWN.toString()) {
				return "VAL.cannotTriggerAutoEnrollmentApi";
			} else {
				return LTP_SUDI_ERRORS.get(LowTouchProvisionSudiErrorCode.valueOf(lowTouchProvisionSudiErrorCode.name()));
			}
		} catch (Exception ex) {
			LOGGER.error("LTP: Error in getting localized sudi failure message. Returning default Error message.");
			return "VAL.cannotTriggerAutoEnrollmentApi";
		}
	}

	/**
	 * Requires DNS servers first, then a single management interface whose check ends in a
	 * successful name lookup. Any exception is reported as false.
	 */
	public boolean isNetworkConfigSetup() {
		try {
			if(!isDNSServerConfigured()) {
				return false;
			}
			if(isMgmtNetworkSettingConfigured()){
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.error("LTP : Error reaching outside internet. {} ", e.getMessage());
			return false;
		}
	}

	/**
	 * Any count of one or more existing enrollments counts as already enrolled.
	 */
	public boolean isCloudEnrollmentExists() throws NGFWApplicationException {
		EntityList<CloudEnrollment> enrollmentsList = managementEntityService.getAll(CloudEnrollment.class,
				serviceParam);
		Collection<CloudEnrollment> enrollments = enrollmentsList.getEntities();
		if (enrollments.size() >= 1) {
			LOGGER.info("LTP : Cloud services are already enrolled. Skipping Onboarding process");
			return true;
		}
		return false;
	}

	/**
	 * Support is decided by a substring match on the application.hwprofile system property.
	 */
	public boolean isAutoEnrollmentSupportedByCurrentPlatform() {
		String hwProfile = (String)System.getProperties().get("application.hwprofile");
		return hwProfile.contains("ssp-platform") || hwProfile.contains("westminster-desktop-platform");
	}

	protected boolean isDNSServerConfigured() {
		Collection<DeviceDNSSettings> appDeviceDNSCollection = configurationEntityRepository
				.getAll(DeviceDNSSettings.class, (RepositoryParam) serviceParam).getEntities();
		// Only the first DNS settings entity is inspected; it must exist and name at least one
		// server.
		if(appDeviceDNSCollection.size() < 1){
			LOGGER.error("LTP: DNS configuration is missing. ");
			return false;
		}
		DeviceDNSSettings deviceDNSSettings = appDeviceDNSCollection.iterator().next();
		if(deviceDNSSettings.getDnsServerGroup().getDnsServers().isEmpty()) {
			LOGGER.error("LTP: DNS Server needs to be configured for LTP. Exiting");
			return false;
		}
		return true;
	}

	protected boolean isMgmtNetworkSettingConfigured() throws NGFWApplicationException {
		Collection<ManagementIP> mgmtIpInfoCollection = Collections.emptyList();
		try {
			// A lookup failure leaves the empty list in place, so the size check below returns
			// false rather than throwing.
			mgmtIpInfoCollection = managementEntityService.getAll(ManagementIP.class, serviceParam).getEntities();
		} catch (NGFWApplicationException e) {
			LOGGER.error("LTP : Error while retrieving management ip", e);
		}
		// Exactly one ManagementIP entity is required; zero or two or more fail the check.
		if(mgmtIpInfoCollection.size() != 1){
			LOGGER.error("LTP : Too many or too few Management Interface object");
			return false;
		}
		ManagementIP mgmtIPInfo = mgmtIpInfoCollection.iterator().next();
		LOGGER.info("LTP - Device mgmt ipv4: {} , Gateway: {},   mgmt ipv6: {} , ipv6Gateway: {}",
				mgmtIPInfo.getIpv4Address(), mgmtIPInfo.getIpv4Gateway(), mgmtIPInfo.getIpv6Address(), mgmtIPInfo.getIpv6Gateway());
		// The interface addresses are only logged; whether the SUDI registration domain resolves
		// decides the result.
		return testDNSLookupForNetworkConnectivity(getSudiRegistrationDomain());
	}

	protected boolean testDNSLookupForNetworkConnectivity(String sseDomain) {
		try {
			// A successful name resolution of the SSE domain counts as network connectivity
			InetAddress hostAddress = InetAddress.getByName(sseDomain);
			LOGGER.info("LTP : DNS lookup for the host: {} succeeded. SSE Domain IP address: {}", sseDomain, hostAddress.getHostAddress());
			return true;
		} catch (UnknownHostException uhe) {
			LOGGER.error("LTP : DNS Lookup failed for the host: {}", sseDomain);
			return false;
		}
	}

	/**
	 * Returns one of the inputs unchanged if the other is empty; otherwise returns a new array
	 * with arr1's elements followed by arr2's. For example, 7 required arguments plus 4 initiator
	 * and proxy arguments give 11.
	 */
	private String[] concatStringArrays(String[] arr1, String[] arr2) {
		int arr1Size = arr1.length;
		int arr2Size = arr2.length;

		if (arr1Size == 0) return arr2;
		if (arr2Size == 0) return arr1;

		List<String> finalCmdList = new ArrayList<>();
		for (int arr1Item = 0; arr1Item < arr1Size; arr1Item++) {
			finalCmdList.add(arr1[arr1Item]);
		}
		for (int arr2Item = 0; arr2Item < arr2Size; arr2Item++) {
			finalCmdList.add(arr2[arr2Item]);
		}
		return finalCmdList.toArray(new String[0]);
	}

	/**
	 * Gives ["-I", initiator], plus ["-j", proxy file] when the proxy JSON file exists.
	 */
	private String[] getInitiatorAndProxyFileParameters(String enrollmentInitiator) {
		File file = new File(HTTP_PROXY_JSON_CONF_FILE);
		if (!file.exists()) {
			return new String[] {"-I", enrollmentInitiator};
		} else {
			return new String[] {"-I", enrollmentInitiator, "-j", HTTP_PROXY_JSON_CONF_FILE};
		}
	}

	/**
	 * Runs the SUDI script and parses its standard output as a Properties key=value listing. The
	 * exit code is only logged and does not affect the result.
	 */
	private Properties callSudiTool(boolean isInitiatorFirstBoot) throws IOException, InterruptedException {
		LOGGER.info("LTP: STEP 2: Calling SUDI script to get token and SSE domain");
		String regionDomain = getSudiRegistrationDomain();
		String certPath = connectorTomlEditor.getCertsPath();
		// With a proxy file present the full command is [sudo, python3, script, -r, certPath, -s,
		// domain, -I, firstboot|user, -j, proxyFile].
		String[] requiredSudiArgs = {
				SUDO, PYTHON3, sudiTool, "-r", certPath, "-s", regionDomain
		};
		String[] initiatorAndProxyParameter =
				getInitiatorAndProxyFileParameters(isInitiatorFirstBoot ? FIRST_BOOT : USER);
		String[] finalSudiCmd = concatStringArrays(requiredSudiArgs, initiatorAndProxyParameter);

		LOGGER.info("LTP: Executing SUDI command: " + Arrays.toString(finalSudiCmd));
		ProcessBuilder builder = new ProcessBuilder(finalSudiCmd);
		Process proc = builder.start();
		Properties responseProperties = new Properties();

		// load reads standard output until the stream ends, so this blocks until the script closes
		// it; waitFor is called only afterwards.
		responseProperties.load(proc.getInputStream());
		LOGGER.info("LTP: Runtime results from STDOUT: ");
		printSUDIToolResponse(responseProperties);
		LOGGER.info("LTP: Process return code is: " + proc.waitFor());

		return responseProperties;
	}

	public String getConnectorDomain() {
		return this.cloudRegionRepository.getConnectorDomain();
	}

	public String getSudiRegistrationDomain() {
		return this.cloudRegionRepository.getSudiRegistrationDomain();
	}
	/**
	 * Logs each output pair at info level except the TOKEN value, which is logged only as hidden
	 * at debug level.
	 */
	private void printSUDIToolResponse(Properties props) {
		for (Object key : props.keySet()) {
			String value = (String) props.get(key);
			if (!key.toString().equals(SudiOutputResponse.TOKEN.toString()))
				LOGGER.info("Key: " + key + " Value: " + value);
			else
				LOGGER.debug("Key: " + key + " Value: <hidden>");
		}
	}

	private CloudRegion findCloudRegionWithName(String regionName){

		Optional<CloudRegion> cloudRegion = cloudRegionRepository.getCloudRegionWithName(regionName);

		// A missing region raises an unchecked ExecutionException carrying the region name.
		return cloudRegion.orElseThrow(() -> new ExecutionException("Error getting cloud Region : " + regionName));
	}

	private CloudRegion getCloudRegionWithDomain(String domain){
		Optional<CloudRegion> cloudRegion = cloudRegionRepository.getCloudRegionWithDomain(domain);

		return cloudRegion.orElseGet(this.cloudRegionRepository::getDefaultCloudRegion);
	}

	/**
	 * Mutable holder for one SUDI run's parsed fields: token, RESULT status, MESSAGE text, domain
	 * and domain redirect.
	 */
	private class SudiResponse {
		private String token;
		private String sudiStatus;
		private String sudiMessage;
		private String domain;
		private String domainRedirect;

		public SudiResponse() {

		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getSudiStatus() {
			return sudiStatus;
		}

		public void setSudiStatus(String sudiStatus) {
			this.sudiStatus = sudiStatus;
		}

		public String getSudiMessage() {
			return sudiMessage;
		}

		public void setSudiMessage(String sudiMessage) {
			this.sudiMessage = sudiMessage;
		}

		public String getDomain() {
			return domain;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}

		public String getDomainRedirect() {
			return domainRedirect;
		}

		public void setDomainRedirect(String domainRedirect) {
			this.domainRedirect = domainRedirect;
		}
	}

	public void callForceDeleteConnectorContext() throws NGFWApplicationException {
		sseConnector.forceDeleteContext();
	}

	public Optional<CloudReRegistrationState> getReRegistrationState() throws NGFWApplicationException {
		return sseConnector.getReRegistrationState();
	}

	/**
	 * Used as the polling condition: an absent state or a lookup failure counts as not yet
	 * successful rather than ending the poll.
	 */
	private boolean isReRegistrationStatusSuccessful() {
		try {
			Optional<CloudReRegistrationState> reRegistrationState = getReRegistrationState();
			if (!reRegistrationState.isPresent()) {
				return false;
			}
			LOGGER.info("LTP : Re-registration status is {}", reRegistrationState.get().status().toString());
			return reRegistrationState.get().isSuccessful();
		} catch (NGFWApplicationException e) {
			LOGGER.error("Unable to get re-registration model information");
			return false;
		}
	}

	/**
	 * An absent state means no error is reported.
	 */
	public boolean didReRegistrationThrowError(Optional<CloudReRegistrationState> reRegistration) {
		if (!reRegistration.isPresent()) {
			return false;
		}
		return reRegistration.get().reRegistrationErrorExists();
	}

	public boolean getIsDeviceClaimedByTenant() throws SseConnectorException {
		Optional<TenantState> tenantState = sseConnector.getTenancy();
		// An absent tenancy is treated as unclaimed.
		return tenantState.map(TenantState::isDeviceClaimedByTenant).orElse(false);
	}

	/**
	 * Polls isReRegistrationStatusSuccessful with a Retries setting of 30 and a 10000 ms duration,
	 * and returns the poller's outcome.
	 */
	public boolean pollUntilReRegistrationSuccessfulResponse() {
		LOGGER.info("Polling until Re-registration field is successful");
		return NgfwPoller.pollUntil(new Retries(30, Duration.ofMillis(10000L)),
				this::isReRegistrationStatusSuccessful);
	}

	/**
	 * Names of the keys the SUDI script prints; DEFAULT catches any other key.
	 */
	private enum SudiOutputResponse{
		TOKEN, DOMAIN, RESULT, REDIR, MESSAGE, DEFAULT ;
		private static SudiOutputResponse getIfSudiOutputResponseValuePresent(String name){
			// Matching uses Guava's exact, case-sensitive enum name lookup, so "token" in lower
			// case maps to DEFAULT.
			return Enums.getIfPresent(SudiOutputResponse.class, name).or(DEFAULT);
		}
	}

	public boolean isStatusEnrolled() throws NGFWApplicationException {
		return sseConnector.getEnrollmentState().isEnrolled();
	}

	public CloudServicesInfo getCloudServicesInfo() {
		// Reads the CloudServicesInfo entity whose identifier is the string "default".
		return cloudServicesInfoRepository.getEntity(DEFAULT, (RepositoryParam) serviceParam);
	}
}
