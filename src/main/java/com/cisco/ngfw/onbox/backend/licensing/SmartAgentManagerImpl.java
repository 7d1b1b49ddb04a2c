/*
 * Wraps one process-wide smart licensing agent behind the SmartAgentManager operations:
 * registration, entitlement requests and releases, renewals, status queries and permanent
 * reservation (PLR) flows. getAgent builds the agent lazily from a factory that
 * getSmartAgentFactory configures with the device PID from an inventory command, the serial
 * number, the trusted store path and a transport URL. The agent lives in a static field shared by
 * all instances. Entitlement tags per license type are parsed once from a model-specific line of a
 * map file into forward and reverse maps. Repository records for connection, licenses and status
 * are kept in step with PLR and cleanup actions, and a properties file mirrors the stored status.
 */
package com.cisco.ngfw.onbox.backend.licensing;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.ThirdPartyKeysParam;
import com.cisco.nesla.agent.ThirdPartyKeysValue;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.plugin.DefaultCommunication;
import com.cisco.nesla.plugin.DefaultCrypto;
import com.cisco.nesla.plugin.DefaultPlatformDependent;
import com.cisco.nesla.plugin.DefaultPlatformIndependent;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;
import com.cisco.ngfw.onbox.backend.licensing.handlers.CloudNotificationListener;
import com.cisco.ngfw.onbox.backend.licensing.handlers.EntitlementNotificationListener;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContextException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Instances share the agent and both lock objects statically, while the factory, the entitlement
 * maps and the notification deque belong to each instance. getAgent reads the static agent through
 * this, so every instance sees the same agent once one is set.
 */
public class SmartAgentManagerImpl implements SmartAgentManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartAgentManagerImpl.class);
    /**
     * Guards creation of the static agent in getAgent. Because it is static, agent creation is
     * serialized across all instances, not just within one. The field is never reassigned in this
     * class.
     */
    private static volatile Object AGENTLOCK = new Object();
    /**
     * Guards building of the two entitlement maps in parseEntitlementMapFile, so that only one
     * thread reads the map file.
     */
    private static volatile Object ENTITLEMENTLOCK = new Object();
    /**
     * Marker string that cancelReservation returns when no release code is produced, either after
     * cancelling an in-progress request or when no auth code is installed.
     */
    public static String noReleaseCodeNeededVal = "No Release Code";

    private static final int RETRY_ATTEMPTS = 5;
	private static final int RETRY_DELAY = 5000;
    /**
     * Transport mode given to the communication plugin when getSmartAgentFactory builds the
     * factory.
     */
    protected static final TechSupportInfo.TransportMode TRANSPORT_MODE = TechSupportInfo.TransportMode.TransportCallHome;
    /**
     * Default software tag, used for non-PLR agents and restored on the factory plugin by
     * disablePermanentLicensing.
     */
    @Value("${softwareIdTag}")
    protected String SOFTWARE_ID_TAG;
    /**
     * This and the next tags are chosen per platform by getSoftwareIdTagForPlatform, using the
     * dash-free PID, when the agent is set up for PLR.
     */
    @Value("${plrASALowSoftwareIdTag}")
    protected String ASA_LOW_SOFTWARE_ID_TAG;
    @Value("${plrFPRLowSoftwareIdTag}")
    protected String FPR_LOW_SOFTWARE_ID_TAG;
    @Value("${plrFPRMidSoftwareIdTag}")
    protected String FPR_MID_SOFTWARE_ID_TAG;
    @Value("${plrFPRHighSoftwareIdTag}")
    protected String FPR_HIGH_SOFTWARE_ID_TAG;
    @Value("${plrFPRUHISoftwareIdTag}")
    protected String FPR_UHI_SOFTWARE_ID_TAG;
    @Value("${plrVirtualSoftwareIdTag}")
    protected String FPR_VIRT_SOFTWARE_ID_TAG;
    /**
     * Version string sent with every entitlement request in requestEntitlement.
     */
    @Value("${entitlementVersion}")
    protected String ENTITLEMENT_VERSION;
    /**
     * Path of the entitlement map file. It is passed through Utils.relocateFile before reading.
     */
    @Value("${entitlementMap.location}")
    protected String ENTITLEMENT_MAP_FILE;
    /**
     * The raw value goes into the tp_persistent_path system property, while the platform plugin
     * gets the form returned by Utils.relocateFile.
     */
    @Value("${trustedStorePath.location}")
    protected String TRUSTED_STORE_PATH;
    /**
     * Fallback transport URL, used only when SpringProfilesUtil supplies none.
     */
    @Value("${smartLicensingUrl}")
    protected String DEFAULT_TRANSPORT_URL;
    /**
     * Sent as the value of the single SMART_KEY parameter in getThirdPartyKeysValueForSSE.
     */
    @Value("${entitlementTag}")
    protected String ENTITLEMENT_TAG;
    /**
     * Built from the useProdRootCertSL property and handed to the crypto plugin's useProdRootCert.
     */
    @Value("#{new Boolean(${useProdRootCertSL})}")
    protected Boolean isProductionMode;
    /**
     * Name, routing and action strings for the single third-party key parameter built in
     * getThirdPartyKeysValueForSSE.
     */
    public static String SMART_KEY = "SMART_KEY";
    public static String SSE = "SSE";
    public static String GENERATE = "GENERATE";
    /**
     * Id given to that parameter.
     */
    public static int PARAM_ID = 1;
    /**
     * The one agent shared by all instances. It is set through setAgent only after enable
     * succeeds, and getAgent treats null as not yet created or not yet enabled.
     */
    public static ISmartAgent agent = null;
    /**
     * Holds the plugin objects the agent is drawn from. The PLR methods change the PID and
     * software tag on its platform-dependent plugin through getPdImpl.
     */
    private SmartAgentFactory agentFactory = null;

    /**
     * File that updateSmartAgentPropertyFile overwrites with the stored status.
     */
    @Value("${smartAgent.conf.location}")
    private String smartAgentConfFileLocation;

    /**
     * Passed to the factory as the agent's notification listener. getAgent also hands it the
     * newest queued notification once the agent is enabled.
     */
    @Autowired
    CloudNotificationListener cloudNotificationListener;

    /**
     * Passed along with every entitlement request.
     */
    @Autowired
    EntitlementNotificationListener entitlementNotificationListener;

    /**
     * Source of the model number and id that select the row of the entitlement map file.
     */
    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    SerialNumberRepository serialNumberRepository;

    @Autowired
    PlatformTransactionManager txManager;

    @Autowired
    SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Autowired
    LicenseRepository licenseRepository;

    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    NGFWCache cache;

    /**
     * License type to entitlement tag. It stays null until parseEntitlementMapFile assigns it.
     */
    Map<LicenseType, String> entitlementMap;
    /*
     * Reverse lookup from entitlement tag to license type
     */
    Map<String, LicenseType> reverseEntitlementMap;

    /**
     * Notifications added by queueNotification. getAgent empties it after a successful enable, and
     * getNotifications exposes the same deque object.
     */
    private ArrayDeque<GlobalNotification> notifications = new ArrayDeque<>();

    /**
     * Holds registration job records. markRegistrationAsFailed updates the first in-progress one.
     */
    @Autowired
    @Qualifier("defaultJobHistoryEntityRepository")
    JobHistoryEntityRepository registrationJobHistoryRepository;

    @Autowired
    ConfigDispatcherCommunicator configDispatcherCommunicator;

    /**
     * Formats job end times as date, time and an ISO zone offset.
     */
    private final DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
	/**
	 * Timeout passed with the inventory command in getProductIdentifierFromLina.
	 */
	private static final Long DEFAULT_LINA_TIMEOUT = 10000l;
	/**
	 * Inventory command filtered to lines containing PID. getProductIdentifierFromLina parses the
	 * first response entry.
	 */
	private static String SHOW_INVENTORY = "show inventory 0 | in PID";

    /**
     * Keys of the properties file written by updateSmartAgentPropertyFile.
     */
    private static final String VIRTUAL_ACCT = "virtual_acct";
    private static final String REGISTRATION = "registration";
    private static final String AUTHORIZATION = "authorization";
    /**
     * Cache key set to true or false after each enable attempt in getAgent.
     */
    private static final String AGENT_ENABLED = "AGENTENABLED";
    /**
     * Key of the system information entity read for the model number and id.
     */
    private static final String DEFAULT = "default";

    /**
     * Builds the factory inside a transaction, since getSmartAgentFactory reads the connection and
     * serial number repositories. A failure is logged and rolled back, and agentFactory keeps its
     * earlier value, null on a first call. The final log line runs in both cases.
     */
    @Override
    public void initializeSmartAgent() {
        LOGGER.info("Trying to initialize Smart Agent.");
        // This property must be set before the factory builds the agent, which reads the trusted
        // store path.
        System.setProperty("tp_persistent_path", TRUSTED_STORE_PATH);
        // Create factory
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
           // The commit comes only after the factory is assigned. Any exception from factory
           // creation, including a failure while looking up the PID, goes to the rollback instead.
           agentFactory = getSmartAgentFactory();
           txManager.commit(txStatus);
        } catch (Exception e) {
            LOGGER.error("Exception occurred while initializing SmartAgent", e);
            txManager.rollback(txStatus);
        }
        LOGGER.info("Smart Agent Factory initialization completed");
    }

    /**
     * Returns the live deque, not a copy. Changes made by a caller affect what getAgent later
     * replays.
     */
    @Override
    public ArrayDeque<GlobalNotification> getNotifications(){
        return notifications;
    }

    /**
     * Appends to the tail. getAgent later replays only the tail element and drops the rest.
     */
    @Override
    public void queueNotification(GlobalNotification notification) {
        notifications.add(notification);
    }

    /**
     * Called from getAgent after each enable attempt that did not throw. It asks for one
     * entitlement per stored license through requestEntitlement. That method calls getAgent again,
     * which returns the already set agent without entering creation a second time.
     */
    private void requestEntitlementsIfAny() {
        // Agent can be null at this point.
        SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
        // Entitlements are requested only when an agent already exists and the stored connection
        // is of type REGISTER.
        if (agent != null && connection != null && ConnectionType.REGISTER.equals(connection.getConnectionType())) {
            // get all the FTD licenses
            List<License> licenses = licenseRepository.getAllLicenses();
            // request entitlement for each license
            for (License license : licenses) {
                // A license whose type has no tag throws out of the loop, so later licenses are
                // not requested. An agent error also throws, through handleSmartAgentException.
                requestEntitlement(license.getType());
            }
        }
    }

    /**
     * The map key is model number followed by model id. For example, model number "AB" and id "12"
     * select lines whose first token is "AB12".
     */
    private void parseEntitlementMapFile() {
        // This is double-checked initialization on ENTITLEMENTLOCK. The maps are rebuilt only
        // while one of them is still null.
        if (null == this.entitlementMap || null == this.reverseEntitlementMap) {
            synchronized (ENTITLEMENTLOCK) {
                if (null == this.entitlementMap || null == this.reverseEntitlementMap) {
                    RepositoryParam<?> repositoryParam = new RepositoryParam<>();
                    // If this call throws, the maps have not been assigned yet, so the next call
                    // parses again.
                    SystemInformation systemInfo = systemInformationRepository.getEntity(DEFAULT, repositoryParam);
                    String modelId = systemInfo.getModelNumber() + systemInfo.getModelId();
                    String[] parts;
                    LOGGER.info("Loading data from Entitlement file.");
                    // Both maps are assigned before the file is read. If the file is missing or
                    // unreadable, they stay empty but non-null, so no later call parses the file
                    // again.
                    this.entitlementMap = new HashMap<LicenseType, String>();
                    this.reverseEntitlementMap = new HashMap<String, LicenseType>();
                    try {
                        for (String line : getEntitlementMapFileLines()) {
                            // String.split on a single space yields an empty token for each extra
                            // space. A line with double spaces therefore shifts the column
                            // indexes.
                            parts = line.split(" ");
                            // Only lines whose first space-separated token equals model number
                            // followed by model id are used. Such a line needs at least 13 tokens,
                            // because indexes 1, 3, 4, 5, 10, 11 and 12 are read; a shorter
                            // matching line throws ArrayIndexOutOfBoundsException. If several
                            // lines match, the last one wins.
                            if (parts[0].equals(modelId)) {
                                // Columns 2 and 6 through 9 are skipped, so only seven license
                                // types receive tags.
                                entitlementMap.put(LicenseType.BASE, parts[1]);
                                entitlementMap.put(LicenseType.THREAT, parts[3]);
                                entitlementMap.put(LicenseType.MALWARE, parts[4]);
                                entitlementMap.put(LicenseType.URLFILTERING, parts[5]);
                                entitlementMap.put(LicenseType.APEX, parts[10]);
                                entitlementMap.put(LicenseType.PLUS, parts[11]);
                                entitlementMap.put(LicenseType.VPNOnly, parts[12]);
                                // If two columns hold the same tag, the reverse map keeps the type
                                // written later. For example, equal tags at indexes 1 and 12 map
                                // back to VPNOnly.
                                reverseEntitlementMap.put(parts[1], LicenseType.BASE);
                                reverseEntitlementMap.put(parts[3], LicenseType.THREAT);
                                reverseEntitlementMap.put(parts[4], LicenseType.MALWARE);
                                reverseEntitlementMap.put(parts[5], LicenseType.URLFILTERING);
                                reverseEntitlementMap.put(parts[10], LicenseType.APEX);
                                reverseEntitlementMap.put(parts[11], LicenseType.PLUS);
                                reverseEntitlementMap.put(parts[12], LicenseType.VPNOnly);
                            }
                        }
                    } catch (FileNotFoundException fileNotFound) {
                        // FileNotFoundException is a subclass of IOException, so it has to be
                        // caught before the general IOException handler.
                        LOGGER.error("Entitlement config File not found " + fileNotFound);
                    } catch (IOException ioException) {
                        LOGGER.error("Entitlement config file IO error " + ioException);
                    }

                }
            }
        }
    }

    /*
     * This constructs the SmartAgentFactory object to generate the agent. The
     * returned object will be used for sending all the smart licensing
     * commands.
     */
    protected SmartAgentFactory getSmartAgentFactory() {
        // Each call builds fresh plugin objects, so a factory returned here shares no plugin state
        // with an earlier one.
        ICrypto cryptoImpl = new com.cisco.nesla.plugin.DefaultCrypto();
        cryptoImpl.useProdRootCert(isProductionMode);
        IPlatformIndependent piImpl = new com.cisco.nesla.plugin.DefaultPlatformIndependent();
        IPlatformDependent pdImpl = new com.cisco.nesla.plugin.DefaultPlatformDependent();
        // The PLR branch below is taken only when a stored connection exists and its type is
        // UNIVERSAL_PLR. With no connection, or any other type, the default tag and the dashed PID
        // are used.
        SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
        /*
         * PLR mode uses the platform specific PID and software tag
         */
        if (connection != null
            && ((connection == null) || (connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)))) {
            LOGGER.info("Setting PID and Software Tag for PLR");
            // In PLR mode, the dash-free PID is used both as the UDI PID and to pick the software
            // tag.
            String pid = getPIDofDevice(true);
            pdImpl.getUDI().setPID(pid);
            pdImpl.setSoftwareID(getSoftwareIdTagForPlatform(pid));
        } else {
            // Outside PLR, the PID is kept exactly as the inventory command reported it, dashes
            // included.
            String pid = getPIDofDevice(false);
            pdImpl.setSoftwareID(SOFTWARE_ID_TAG);
            pdImpl.getUDI().setPID(pid);
        }

        // The serial number is read once for the log and again for the UDI.
        LOGGER.info("Product serial number is {}", serialNumberRepository.getSerialNumber());
        pdImpl.getUDI().setSN(serialNumberRepository.getSerialNumber());
        // The plugin gets the relocated path, not the raw property value.
        pdImpl.setTrustedStorePath(getTrustedStorePath());

        ICommunication commImpl = new DefaultCommunication();
        commImpl.setTransportMode(TRANSPORT_MODE);
        String url = SpringProfilesUtil.getSmartLicenseUrl();
        // The profile-specific URL takes precedence; the configured default is used only when it
        // is null.
        commImpl.setURL(url == null ? DEFAULT_TRANSPORT_URL : url);
        LOGGER.info("Creating the Smart Agent Object using the SmartAgentFactory");
        // The factory keeps these plugin objects. enablePermanentLicensing and
        // disablePermanentLicensing later edit the platform-dependent one through getPdImpl.
        SmartAgentFactory agentFactory = new SmartAgentFactory(commImpl, piImpl, pdImpl, cryptoImpl,
                cloudNotificationListener);
        return agentFactory;

    }

    /**
     * Passes the token to the agent with true as the second argument. On an agent error, the
     * in-progress registration job is marked failed before the error becomes an
     * ApplicationException. An error thrown by getAgent itself is not caught, so no job is marked
     * in that case.
     */
    @Override
    public void register(String idToken) {
        try {
            getAgent().register(idToken, true);
            LOGGER.info("SmartAgent Registration invoked.");
        } catch (SmartAgentException e) {
            markRegistrationAsFailed(e.getMessage());
            handleSmartAgentException(e);
        }
    }

    private void markRegistrationAsFailed(String errorMessage){
        // Only the first IN_PROGRESS registration job is marked FAILED. Any others are left
        // unchanged.
        LicenseRegistrationJobHistory pendingJobs[] = registrationJobHistoryRepository.findJobHistoryByStatus(LicenseRegistrationJobHistory.class, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS, new RepositoryParam<>()).toArray(new LicenseRegistrationJobHistory[0]);
        if (!(pendingJobs.length == 0)) {
            // The end time is the current clock formatted by dateTimeFormatter. The status message
            // is the agent exception's message.
            pendingJobs[0].setEndDateTime(dateTimeFormatter.format(System.currentTimeMillis()));
            pendingJobs[0].setStatus(JobHistoryEntity.JobHistoryStatus.FAILED);
            pendingJobs[0].setStatusMessage(errorMessage);
            registrationJobHistoryRepository.update(LicenseRegistrationJobHistory.class, pendingJobs[0], new RepositoryParam<>());
        }
    }

    /**
     * Errors become ApplicationException. The stored connection is not touched here;
     * cleanSmartAgentConnection deletes it after calling this.
     */
    @Override
    public void deregister() {
        try {
            getAgent().deregister();
            LOGGER.info("Licensing de-registration invoked");
        } catch (SmartAgentException e) {
            handleSmartAgentException(e);
        }
    }

    /**
     * Asks the agent for a count of 1 at the configured version, with
     * entitlementNotificationListener attached. No result is returned to the caller.
     */
    @Override
    public void requestEntitlement(LicenseType license) {
        // An unmapped license type is reported as a generic error before the agent is touched.
        String entitlementTag = getEntitlementMap().get(license);
        if (entitlementTag == null) {
            LOGGER.error("Invalid entitlement tag");
            // This throws Spring's ApplicationContextException, not the ApplicationException that
            // releaseEntitlement throws for the same case.
            throw new ApplicationContextException("GENERAL.unknownError");
        }
        try {
            LOGGER.info("Requesting entitlement for " + license.name());
            getAgent().requestEntitlement(entitlementTag, ENTITLEMENT_VERSION, 1, entitlementNotificationListener);
        } catch (SmartAgentException e) {
            handleSmartAgentException(e);
        }
    }

    /**
     * Resolves the tag through the entitlement map, then scans the agent's current entitlement
     * list for it. An unmapped type throws before the agent is used.
     */
    @Override
	public void releaseEntitlement(LicenseType license) {
    	String entitlementTag = getEntitlementTagFor(license);
		
		Entitlement entitlementToBeReleased = null;
		if (entitlementTag == null) {
			LOGGER.error("Entitlement tag not found for entitlement type {} ", license.toString());
			throw new ApplicationException("GENERAL.unknownError");
		}
		
		// Both getAgent calls in this method return the same static agent once it is set.
		List<Entitlement> entitlementList = getAgent().getEntitlementList();
		// The first agent entitlement whose tag matches is released. If none matches, the method
		// only logs the miss.
		for(Entitlement ent : entitlementList) {
			if(ent.getEntitlementTag().equals(entitlementTag)) {
				entitlementToBeReleased = ent;
				break;
			}
		}
		
		if(entitlementToBeReleased == null) {
			LOGGER.error("No matching entitlement found for entitlement type {} from CSSM ", license.toString());
		} else
		{
            try {
                LOGGER.info("Releasing entitlement for : " + entitlementToBeReleased);
                getAgent().releaseEntitlement(entitlementToBeReleased);
            } catch (SmartAgentException e) {
                handleSmartAgentException(e);
            } 
		}
		
	}

    /**
     * Builds one parameter asking for the GENERATE action on SSE routing with the entitlement tag
     * as its value, and sends it with the flags true and false. Unlike the other agent calls, an
     * agent exception here is only logged, and the method then returns null.
     */
    @Override
    public String getThirdPartyKeysValueForSSE() {
        String resultKey = null;
        ThirdPartyKeysParam thirdPartyKeysParam = new ThirdPartyKeysParam();
        thirdPartyKeysParam.setID(PARAM_ID);
        thirdPartyKeysParam.setName(SMART_KEY);
        thirdPartyKeysParam.setValue(ENTITLEMENT_TAG);
        thirdPartyKeysParam.setRouting(SSE);
        thirdPartyKeysParam.setAction(GENERATE);
        ThirdPartyKeysParam[] thirdPartyKeysParams = new ThirdPartyKeysParam[1];
        thirdPartyKeysParams[0] = thirdPartyKeysParam;
        ThirdPartyKeysValue[] thirdPartyKeysValue = null;
        try {
            thirdPartyKeysValue = getAgent().requestThirdPartyKeys(true, false, thirdPartyKeysParams);
        } catch (SmartAgentException e) {
        	LOGGER.error("Exception from SmartAgentException: " + e.getMessage());
		}
        // Any agent failure, a null array, or an array with anything but exactly one element gives
        // a null key.
        if (null == thirdPartyKeysValue) {
            LOGGER.info("Third party keys are null ");
            return null;
        } else if (thirdPartyKeysValue.length != 1) {
            LOGGER.info("Third party keys length " + thirdPartyKeysValue.length);
            return null;
        }
        // The length is known to be 1 here, so this reads element 0.
        ThirdPartyKeysValue thirdPartyKey = thirdPartyKeysValue[thirdPartyKeysValue.length - 1];
        if (null != thirdPartyKey) {
            resultKey = thirdPartyKey.getValue();
            if (null == resultKey) {
                LOGGER.info("The SSE is returning an invalid resultKey (null), ignoring");
            }
        }
        return resultKey;
    }

    /**
     * Certificate renewal runs first. If it fails, the auth renewal is skipped, because
     * handleSmartAgentException always throws.
     */
    @Override
    public void sync() {
        LOGGER.info("Sync - Renew Cert  and Renew Auth triggered manually from smart licensing page.");
        renewCert();
        renewAuth();
    }

    @Override
    public void renewAuth() {
        try {
            getAgent().renewAuth();
        } catch (SmartAgentException e) {
            handleSmartAgentException(e);
        }
    }

    @Override
    public void renewCert() {
        try {
            getAgent().renewIdCert();
        } catch (SmartAgentException e) {
            handleSmartAgentException(e);
        }
    }

    @Override
    public ApplicationException handleSmartAgentException(SmartAgentException e) {
        // Every smart licensing error is reported as a generic error
        LOGGER.error("Unexpected error occurred in SmartAgentManager", e.getLocalizedMessage(), e.getStatusCode());
        // This method always throws, so callers that "handle" an exception with it never continue
        // past the call.
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * getAgent calls this after a successful enable. Any caller that sets a non-null agent makes
     * getAgent skip factory use and enabling entirely.
     */
    @Override
    public void setAgent(ISmartAgent mockAgent) {
        // The agent is a static field, so setting it here replaces the agent for every instance.
        this.agent = mockAgent;
    }

    /**
     * These getters lock on this instance, not on AGENTLOCK. Each one walks from the agent to its
     * tech support info and test info on every call, and a null at any step throws
     * NullPointerException.
     */
    @Override
	public synchronized TechSupportInfo.SmartAgentState getAgentState() {
        return getAgent().getTechSupportInfo().getTestInfo().getCurrentState();
    }

    @Override
	public synchronized String getVirtualAccountName() {
		return getAgent().getTechSupportInfo().getTestInfo().getVirtualAccountName();
    }

    /**
     * Returns the millisecond value from getTime of the last registration renewal.
     */
    @Override
	public synchronized long getRegisteredTimestamp() {
		return getAgent().getTechSupportInfo().getTestInfo().getRegistrationLastRenew().getTime();
    }

    @Override
    public synchronized long getAuthorizedTimestamp() {
        return getAgent().getTechSupportInfo().getTestInfo().getAuthorizationLast().getTime();
    }
    
    /**
     * Reads the same authorization time as getAuthorizedTimestamp.
     */
    @Override
    public synchronized long getAuthorizedTimestampMilliseconds() {
        return getAgent().getTechSupportInfo().getTestInfo().getAuthorizationLast().getTime();
    }

    /**
     * Returns the shared agent, creating and enabling it under AGENTLOCK on first use. Creation
     * takes at least ten seconds because of the fixed sleep, and AGENTLOCK is held throughout, so
     * concurrent first callers wait for it.
     */
    @Override
    public ISmartAgent getAgent() {
        LOGGER.debug("getAgent --start");
        // This is double-checked creation on AGENTLOCK, so only one thread enables the agent. The
        // field is only set when enable succeeds, so a failed enable is tried again on the next
        // call.
        if (null == this.agent) {
            // Agent is shared across the thread's.
            synchronized (AGENTLOCK) {
                if (null == this.agent) {
                    // The factory is created on first use. If initializeSmartAgent failed,
                    // agentFactory is still null here and the next line throws a
                    // NullPointerException.
                    if (agentFactory == null) {
                        LOGGER.info("Initializing smart agent factory");
                        initializeSmartAgent();
                    }
                    LOGGER.info("Getting the temporary Smart agent from factory.");
                    // A fresh agent is requested from the factory on each attempt until one is
                    // enabled.
                    ISmartAgent agentTemp = agentFactory.getSmartAgent();
                    LOGGER.info("Temporary Smart Agent is set.");
                    if (null != agentTemp) {
                        try {
                            LOGGER.info("Enabling Smart Agent.");
                            agentTemp.enable();
                           /*
                            * Sleep to let Smart Agent do the initialization and then check if agent is enabled.
                           */
                            Thread.sleep(10_000);
                            // A single check after the sleep decides success. There is no further
                            // polling.
                            if (agentTemp.isEnabled()) {
                                LOGGER.info("Smart Agent is enabled.");
                                //post enabling since enabling is done within lock itself
                                setAgent(agentTemp);
                                // Other code can read this cache flag to see whether the last
                                // enable attempt worked.
                                cache.setKey(AGENT_ENABLED, true);
                                // Only the newest queued notification is replayed to the listener.
                                // All older ones are discarded by the clear that follows.
                                if (!notifications.isEmpty()) {
                                    GlobalNotification globalNotification = notifications.getLast();
                                    LOGGER.info("Number of notifications in deque : " + notifications.size()
                                            + " Last Notification : " + globalNotification);
                                    cloudNotificationListener.handleNotification(globalNotification);
                                }
                                notifications.clear();
                            } else {
                                LOGGER.error("Smart Agent is not enabled. Next getAgent call will try to enable the agent.");
                                cache.setKey(AGENT_ENABLED, false);
                            }
                        } catch (SmartAgentException e) {
                            LOGGER.error("Exception occurred while enabling Smart Agent.");
                            // This throws, so requestEntitlementsIfAny below is skipped when
                            // enable raises an exception.
                            handleSmartAgentException(e);
                        }
                        catch(InterruptedException e) {
                        	// After an interrupt the isEnabled check is skipped, so the agent
                        	// stays unset and the cache flag keeps its earlier value.
                        	LOGGER.error("Sleep Interrupted ");
                        }
                        LOGGER.info("Before requesting Entitlements if any.");
                        // This runs even when enabling failed. In that case the static agent is
                        // still null, so no entitlement is requested.
                        requestEntitlementsIfAny();
                    } else {
                        // This also happen, when unable to access factory method.
                        LOGGER.error(
                                "Unable to obtain Agent from Agent Factory. Licensing features cannot be used.");
                        // A null agent from the factory is fatal for this call. Each later call
                        // tries again, because the agent field is still null.
                        throw new ApplicationException("VAL.smartAgentInitializationError");
                    }
                }
            }
        }
        LOGGER.debug("getAgent --end");
        // Returns the static field. It is still null when the factory's agent did not report
        // enabled.
        return agent;
    }

    /**
     * A null state from the agent would throw NullPointerException in the switch.
     */
    @Override
    public RegistrationStatus getCurrentRegistrationStatus() {
        TechSupportInfo.SmartAgentState currentState = getAgentState();
        // Every state that counts as registered or authorized maps to REGISTERED. Any other state
        // maps to UNREGISTERED.
        switch (currentState) {
            case REGISTERED:
                return RegistrationStatus.REGISTERED;
            case AUTHORIZED:
                return RegistrationStatus.REGISTERED;
            case AUTHORIZED_EXPIRED:
                return RegistrationStatus.REGISTERED;
            case OUT_OF_COMPLIANCE:
                return RegistrationStatus.REGISTERED;
            default:
                return RegistrationStatus.UNREGISTERED;
        }
    }

    /**
     * Each registered-type state maps to its own authorization status. UNIDENTIFIED and any
     * unlisted state both give UNREGISTERED.
     */
    @Override
    public AuthorizationStatus getCurrentAuthorizationStatus() {
        TechSupportInfo.SmartAgentState currentState = getAgentState();
        switch (currentState) {
            case REGISTERED:
                return AuthorizationStatus.NOT_AUTHORIZED;
            case AUTHORIZED:
                return AuthorizationStatus.AUTHORIZED;
            case AUTHORIZED_EXPIRED:
                return AuthorizationStatus.AUTH_EXPIRED;
            case OUT_OF_COMPLIANCE:
                return AuthorizationStatus.OUT_OF_COMPLIANCE;
            case UNIDENTIFIED:
                return AuthorizationStatus.UNREGISTERED;
            default:
                return AuthorizationStatus.UNREGISTERED;
        }
    }

    @Override
    public Map<LicenseType, String> getEntitlementMap() {
        // If the map is still null it is parsed lazily. The caller gets a read-only view, and
        // entries missing for a type come back as null.
        return Collections.unmodifiableMap(Optional.ofNullable(entitlementMap).orElseGet(() -> {
            LOGGER.info("Parse the entitlement Map File");
            parseEntitlementMapFile();
            // Returns the field that parseEntitlementMapFile assigned. This is an empty map when
            // the file could not be read, so every lookup then gives null.
            return entitlementMap;
        }));
    }

    /**
     * Same lazy pattern as getEntitlementMap, keyed by entitlement tag.
     */
    @Override
    public Map<String, LicenseType> getReverseEntitlementMap() {
        return Collections.unmodifiableMap(Optional.ofNullable(reverseEntitlementMap).orElseGet(() -> {
            LOGGER.info("Parse the entitlement Map File for reverse entitlement.");
            parseEntitlementMapFile();
            return reverseEntitlementMap;
        }));
    }

    @Override
    public List<Entitlement> getEntitlements() {
        // Returns the agent's list as the agent provides it.
        return getAgent().getEntitlementList();
    }

    /**
     * Reads the relocated map file as UTF-8 lines. Because it is protected, a subclass can supply
     * lines without a file.
     */
    protected List<String> getEntitlementMapFileLines() throws IOException {
        return Files.readLines(new File(Utils.relocateFile(ENTITLEMENT_MAP_FILE)), Charsets.UTF_8);
    }

    protected String getTrustedStorePath() {
        return Utils.relocateFile(TRUSTED_STORE_PATH);
    }

    /**
     * Returns null when the tag is absent from this model's row of the map file.
     */
    @Override
    public LicenseType getLicenseTypeFor(String entitlementTag) {
        return getReverseEntitlementMap().get(entitlementTag);
    }

    @Override
    public String getEntitlementTagFor(LicenseType licenseType) {
        return getEntitlementMap().get(licenseType);
    }

    /**
     * Reads the restricted flag from the agent's test info.
     */
    @Override
    public boolean isExportControlled() {
        return getTestInfo().isAllowRestricted();
    }

    @Override
    public boolean isAgentPLREnabled() {
        return getTestInfo().isPlrEnabled();
    }

    /**
     * Returns the registration failure reason from test info, not a status value.
     */
    @Override
    public String getRegistrationStatus() {
        return getTestInfo().getRegistrationFailedReason();
    }

    private TestInfo getTestInfo() {
        return getAgent().getTechSupportInfo().getTestInfo();
    }

    /**
     * getAgent returns null when enabling did not succeed, and that case gives null here.
     * getTestInfo then calls getAgent again and gets the same agent.
     */
    @Override
    public String getProductInstanceIdentifier() {
    	if (null != getAgent()) {
            TestInfo testinfo = getTestInfo();
            if (null != testinfo) {
                return testinfo.getProductInstanceID();
            }
    	}
        return null;
    }

    @Override
    public String getSmartAccountName() {
    	if (null != getAgent()) {
            TestInfo testinfo = getTestInfo();
            if (null != testinfo) {
                return testinfo.getSmartAccountName();
            }
    	}
        return null;
    }

    /**
     * Returns null when the agent or its UDI is null.
     */
    @Override
    public String getUDIProductInstanceIdentifier() {
        ISmartAgent smartAgent = getAgent();
        if (null != smartAgent) {
            UDI udi = smartAgent.getUDI();
            if (null != udi) {
            	return udi.getPID();
            }
        }
        return null;
    }

    /* This function will get the PID from device using LINA commands execution.
     */
    @Override
    public String getProductIdentifierFromLina() {
        // A null result sends getPIDofDevice into its retry loop.
        if (configDispatcherCommunicator == null) {
            LOGGER.error("ConfigDispatcherCommunicator bean not found");
            return null;
        }
        try {
            // Runs one SHOW command with the MERGE and STOP-on-error options. A timeout returns
            // null, so the caller can retry.
            List<LinaCommandResponse> response = configDispatcherCommunicator.runLinaCommand(
                    ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.STOP, Arrays.asList(SHOW_INVENTORY),
                    DEFAULT_LINA_TIMEOUT);
            // Only the first response entry is read. Its text must contain "PID: ..." as selected
            // by the "| in PID" filter on the command.
            if (response != null && response.size() > 0) {
                String responseString = response.get(0).getResponse();
                // The first comma-separated field of the inventory line is split on ':' and the
                // text after the first colon is taken as the PID, trimmed. A response with no
                // colon in that field throws ArrayIndexOutOfBoundsException, which is not caught
                // here.
                String pid_response = responseString.split(",")[0];
                // For a response "PID: AB-100 , VID: 1", the first field is "PID: AB-100 " and the
                // result is "AB-100". If the field holds more than one colon, only the text
                // between the first and second colons is kept.
                String pid = pid_response.split(":")[1].trim();
                LOGGER.info("The PID of this box is:" + pid);
                return pid;
            } else {
                LOGGER.error("Lina command returns empty data");
            }
        } catch (TimeoutException e) {
            LOGGER.error("Timed out while executing Lina command");
            return null;
        }
        return null;
    }

    /**
     * Deregisters only REGISTER connections, then deletes the connection and all licenses and
     * resets the status record. A deregister failure throws before anything is deleted.
     */
    @Override
    public void cleanSmartAgentConnection(RepositoryParam<?> repositoryParam) {
        LOGGER.info("Cleaning up the smart Agent.");
        SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
        if (connection != null) {
            LOGGER.info("Smart Agent connection present. So deleting it.");
            // First deregister the device from CSSM
            if (connection.getConnectionType().equals(ConnectionType.REGISTER)) {
                deregister();
            }
            smartAgentConnectionRepository.deleteConnectionObject(connection);
        }
        // Licenses are deleted even when no connection exists.
        licenseRepository.deleteAllLicensesFromDB(repositoryParam);
        // status object cleanup
        SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
        if (null != smartAgentStatus) {
            LOGGER.info("Setting the status to Un-registered.");
            smartAgentStatus.setAuthorizationStatus(AuthorizationStatus.UNREGISTERED);
            smartAgentStatus.setAuthorizationTimeStamp(null);
            smartAgentStatus.setRegistrationStatus(RegistrationStatus.UNREGISTERED);
            smartAgentStatus.setRegistrationTimeStamp(null);
            smartAgentStatus.setVirtualAccount(null);
            smartAgentStatus.setExportControl(null);
            // Evaluation days are reset to 0, while the other fields are set to null.
            smartAgentStatus.setEvaluationRemainingDays(0);
            smartAgentStatusRepository.update(SmartAgentStatus.class, smartAgentStatus, repositoryParam);
        }

    }

    /**
     * Calling equals on the constant means a null enforce mode gives false. A null entitlement
     * throws.
     */
    @Override
    public boolean isInCompliance(Entitlement entitlement) {
        return Entitlement.EntitlementEnforceMode.InCompliance.equals(entitlement.getEnforceMode());
    }

    /**
     * Writes three keys. For example, registration REGISTERED with timestamp 1000 and
     * authorization AUTH_EXPIRED with no timestamp give registration=REGISTERED,1000 and
     * authorization=AUTHORIZED, with an empty part after the comma. Properties.store also writes a
     * date comment line first.
     */
    @Override
    public void updateSmartAgentPropertyFile() {

        // Opening the stream truncates the file before the status is read, so an exception thrown
        // later leaves the file empty.
        try (OutputStream outputStream = new FileOutputStream(smartAgentConfFileLocation)) {
            Properties properties = new Properties();
            SmartAgentStatus status = smartAgentStatusRepository.getStatus();
            // A null registration or authorization status in the record would throw on the first
            // equals call.
            if (null != status) {
                String registrationStatus = "";
                String authorizationStatus = "";
                // A status value not listed in these branches leaves the field empty in the file.
                if (status.getRegistrationStatus().equals(RegistrationStatus.REGISTERED)
                        || status.getRegistrationStatus().equals(RegistrationStatus.RENEW_CERT_FAILED)
                        || status.getRegistrationStatus().equals(RegistrationStatus.UNIVERSAL_PLR)) {
                    registrationStatus = "REGISTERED";
                } else if (status.getRegistrationStatus().equals(RegistrationStatus.EVAL)) {
                    registrationStatus = "EVALUATION";
                } else if (status.getRegistrationStatus().equals(RegistrationStatus.UNREGISTERED)
                        || status.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)
                        || status.getRegistrationStatus().equals(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS)) {
                    registrationStatus = "UNREGISTERED";
                }

                if (status.getAuthorizationStatus().equals(AuthorizationStatus.AUTHORIZED)
                        || status.getAuthorizationStatus().equals(AuthorizationStatus.AUTH_EXPIRED)
                        || status.getAuthorizationStatus().equals(AuthorizationStatus.RENEW_AUTH_FAILED)
                        || status.getAuthorizationStatus().equals(AuthorizationStatus.OUT_OF_COMPLIANCE)) {
                    // Expired, failed-renewal and out-of-compliance authorizations are all written
                    // as AUTHORIZED.
                    authorizationStatus = "AUTHORIZED";
                } else if(status.getAuthorizationStatus().equals(AuthorizationStatus.EVAL)){
                    authorizationStatus = "EVALUATION";
                }
                else if (status.getAuthorizationStatus().equals(AuthorizationStatus.NOT_AUTHORIZED)
                        || status.getAuthorizationStatus().equals(AuthorizationStatus.UNREGISTERED)) {
                    authorizationStatus = "NOTAUTHORIZED";
                }

                LOGGER.info(" RegistrationStatus : " + registrationStatus + " AuthorizationStatus : "
                        + authorizationStatus);
                // In all PLR states the virtual account is written as empty, whatever value is
                // stored.
                if (status.getRegistrationStatus().equals(RegistrationStatus.UNIVERSAL_PLR)
                        || status.getRegistrationStatus().equals(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS)
                        || status.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)) {
                    properties.setProperty(VIRTUAL_ACCT, "");
                } else {
                    properties.setProperty(VIRTUAL_ACCT,
                            Optional.ofNullable(status.getVirtualAccount()).orElse(""));
                }

                String registrationTimeStamp = (status.getRegistrationTimeStamp() == null ? ""
                        : Long.toString(status.getRegistrationTimeStamp()));
                // The value is written as "<status>,<timestamp>"; when there is no timestamp the
                // part after the comma is empty, for example "REGISTERED,".
                properties.setProperty(REGISTRATION, registrationStatus + "," + registrationTimeStamp);
                String authorizationTimeStamp = (status.getAuthorizationTimeStamp() == null ? ""
                        : Long.toString(status.getAuthorizationTimeStamp()));
                properties.setProperty(AUTHORIZATION, authorizationStatus + "," + authorizationTimeStamp);
            }

            else {
                // Without a status record, all three keys are written empty.
                LOGGER.info("Status object is not present");
                properties.setProperty(VIRTUAL_ACCT, "");
                properties.setProperty(REGISTRATION, "");
                properties.setProperty(AUTHORIZATION, "");
            }
            properties.store(outputStream, null);
            LOGGER.info("updated the smart Agent File with the status");
        } catch (IOException ioEx) {
            // Write errors are only logged and are not rethrown to the caller.
            LOGGER.error("Error writing to Smart Agent File:" + ioEx.getMessage());
        }
    }
    
    /**
     * Builds the factory if needed, switches its plugin to the dash-free PID and the platform PLR
     * tag, then enables reservation and records UNIVERSAL_PLR in the repositories. The plugin
     * edits happen before getAgent, so an agent first created by that call comes from a factory
     * that already carries the PLR settings.
     */
    @Override
    public void enablePermanentLicensing() {
    	
    	LOGGER.info("PLR - In enablePermanentLicensing");
		try {
			
			// Initialize the smart agent factory if the agent wants to enable universal PLR before enabling the agent
			if(agentFactory == null){
				agentFactory = getSmartAgentFactory();
			}
			// This can wait through six inventory attempts with 25 seconds of pauses in total.
			String pid = getPIDofDevice(true);
			agentFactory.getPdImpl().getUDI().setPID(pid);
			LOGGER.info("Value of PLR PID:" + agentFactory.getPdImpl().getUDI().getPID());
    	
			// Set the PLR Software ID Tag
			agentFactory.getPdImpl().setSoftwareID(getSoftwareIdTagForPlatform(pid));
			LOGGER.info("New Software ID Tag: " + agentFactory.getPdImpl().getSoftwareID());
    	    		
			((ISmartAgentPLR)getAgent()).enableReservation();
			LOGGER.info("Enabled the PLR Agent");

			// Set the object Models in FDM
			RepositoryParam<?> repositoryParam = new RepositoryParam<>();
			// Repository records change only after enableReservation returns without an exception.
			createFDMObjectsForUniversalPLR(repositoryParam);
    	} catch (SmartAgentException e) {
    		LOGGER.error("Unexpected error occurred in SmartAgentManager when Enabling Smart Agent PLR ",e.getLocalizedMessage(), e.getStatusCode());
    		LOGGER.info(e.getMessage());
    		e.printStackTrace();
    		// Errors become a PLR-specific message key rather than the generic one.
    		throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulEnable");
        }
    }

    /**
     * Clears the stored return code, disables reservation, restores the default tag and the dashed
     * PID on the factory plugin, then resets the records. handleSmartAgentException always throws,
     * so the cleanup after the try block runs only when disabling succeeded.
     */
    @Override
    public void disablePermanentLicensing() {
    	LOGGER.info("PLR - In disablePermanentLicensing");
    	try {
    		// Clear the PLR return code
    		getAgent().getTechSupportInfo().getTestInfo().setPlrReturnCode((String)null);
    		
    		((ISmartAgentPLR)getAgent()).disableReservation();
    		
    		// When the factory is null, the plugin reset is skipped, but the records are still
    		// cleaned up.
    		if(agentFactory != null){
    		LOGGER.info("Previous Software ID Tag: " + agentFactory.getPdImpl().getSoftwareID());
    		// Reset the SoftwareID Tag to its default value
    		agentFactory.getPdImpl().setSoftwareID(SOFTWARE_ID_TAG);
    		agentFactory.getPdImpl().getUDI().setPID(getPIDofDevice(false));
    		LOGGER.info("New Software ID Tag: " + agentFactory.getPdImpl().getSoftwareID());
    		}
    		LOGGER.info("Disabling the PLR Agent");
    	} catch (SmartAgentException e) {
    		LOGGER.info("Unable to disable the PLR Agent");
    		handleSmartAgentException(e);
        }
    	// Set the object Models in FDM
    	RepositoryParam<?> repositoryParam = new RepositoryParam<>();
		removeFDMObjectsAfterUniversalPLR(repositoryParam);
    }
    
    /**
     * An auth code from the caller goes straight to returnReservation, and the stored state is not
     * checked. The local agent variable shadows the static field with the same object, cast to
     * ISmartAgentPLR. Any agent failure becomes the PLR cancellation error.
     */
    @Override
    public String cancelReservation(String authCode) {
    	final ISmartAgentPLR agent = (ISmartAgentPLR) getAgent();
    	String returnCode = null;
    	if (agent.isEnabled()) {
	    	try {
	    		// With no auth code, the order is: a stored return code first, then cancelling an
	    		// in-progress request, then returning an installed auth code, and otherwise the
	    		// "No Release Code" marker. If the agent is not enabled, the method returns null.
	    		if (authCode == null) {
	    			if (agent.getTechSupportInfo().getTestInfo().getPlrReturnCode() != null) {
	    				returnCode = agent.getTechSupportInfo().getTestInfo().getPlrReturnCode();
	    			} else if (agent.getTechSupportInfo().getTestInfo().getPlrStatus() == ISmartAgentPLR.PLRStatus.IN_PROGRESS){
	    					LOGGER.info("There is a request code, but no authorization code. Cancelling Universal PLR reservation.");
	        				agent.cancelReservation();
	        				returnCode = noReleaseCodeNeededVal;
	    			} else {
	    					// getInstalledAuthCode wraps its own failures in a different message
	    					// key. That exception is not a SmartAgentException, so it passes
	    					// through the catch below unchanged.
	    					String installedAuthCode = getInstalledAuthCode();
	    					if (installedAuthCode != null) {
	    						returnCode = agent.returnReservation(installedAuthCode);
	    					} else {
	    						LOGGER.info("There is no request code, need to move the state to DEACTIVATION_IN_PROGRESS.");
	        					returnCode = noReleaseCodeNeededVal;
	    					}

	    			}
	    		} else {
	    			returnCode = agent.returnReservation(authCode);
	    		}
	    	} catch (SmartAgentException e) {
	    		throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulCancellation");
	    	}
    	} 
    	return returnCode;
    }

	/**
	 * Any exception, including a failure in getAgent or in the cast, becomes one
	 * ApplicationException with the auth-code key. A null result means no auth code is installed.
	 */
	public String getInstalledAuthCode(){
		String installedAuthCode = null;
		try {
			final ISmartAgentPLR agent = (ISmartAgentPLR) getAgent();
			// Check to be sure that there is an installed auth code
			installedAuthCode = agent.getTechSupportInfo().getTestInfo().getPlrAuthorizationCode();
			if(installedAuthCode != null){
				LOGGER.info("Installed Universal PLR Authorization Code: " + installedAuthCode);
			}
			
		} catch (Exception e) {
			throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulAuthCode");
		}
		return installedAuthCode;
    }
    
	/**
	 * Reuses a stored request code or asks for a UNIVERSAL reservation. If getAgent returns null,
	 * it throws the same key as on an agent failure.
	 */
	@Override
	public String generatePLRRequestCode(){
		String requestCode = null;
		if(getAgent() != null){
			// This casts the static field that getAgent has just set. The agent must implement
			// ISmartAgentPLR.
			final ISmartAgentPLR smartAgentPLR = (ISmartAgentPLR)agent;
			try {
		    	// An existing request code is reused rather than requesting a new reservation.
		    	if (agent.getTechSupportInfo().getTestInfo().getPlrRequestCode() != null) {
					requestCode = agent.getTechSupportInfo().getTestInfo().getPlrRequestCode();
		    	} else {
		    		requestCode = smartAgentPLR.requestReservation(ISmartAgentPLR.PLRType.UNIVERSAL);
		    	}
		    	return requestCode;
		    } catch (SmartAgentException e) {
		    	LOGGER.error("Unexpected error occurred in SmartAgentManager when getting Request code for Smart Agent PLR ",e.getLocalizedMessage(), e.getStatusCode());
		    	LOGGER.info(e.getStatusCode() + ":" + e.getMessage());
		    	throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulGetRequestCode");
		    }
		}
    	throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulGetRequestCode");
	}
	
	/**
	 * An agent failure throws with the extra arguments "code" and an empty string. A null agent
	 * throws the same key without them.
	 */
	@Override
	public void installPLRAuthorizationCode(String reservationAuthCode){
		if (getAgent() != null) {
			final ISmartAgentPLR smartAgentPLR = (ISmartAgentPLR) agent;
			try{
				smartAgentPLR.installReservation(reservationAuthCode);
			} catch(SmartAgentException e){
					LOGGER.error("Unexpected error occurred in SmartAgentManager when Installing Smart Agent PLR. Inputted code may be incorrect ",
							e.getLocalizedMessage(), e.getStatusCode());
					LOGGER.info(e.getStatusCode() + ":" + e.getMessage());
					throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulInstallation","code","");

			}
		} else {
			throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulInstallation");
		}
	}
	
	/**
	 * The fallback to a stored return code applies only to the PLRNoAuthCodeInstalled status.
	 * Every other status throws with the field name authorizationCode.
	 */
	@Override
	public String generatePLRReleaseCodeWithAuthCode(String authCode){
		String releaseCode = null;
		if(getAgent() != null){
			final ISmartAgentPLR smartAgentPLR = (ISmartAgentPLR) agent;
			try {
		    	releaseCode = smartAgentPLR.returnReservation(authCode);
		    	return releaseCode;
			} catch (SmartAgentException e) {
		    	// If no auth code is installed but a return code is already stored, that stored
		    	// code is returned instead of failing.
		    	if (e.getStatusCode().equals(SmartAgentStatusCode.PLRNoAuthCodeInstalled) && smartAgentPLR.getTechSupportInfo().getTestInfo().getPlrReturnCode() != null) {
		    		return smartAgentPLR.getTechSupportInfo().getTestInfo().getPlrReturnCode();
		    	} else {
		    		LOGGER.error("Unexpected error occurred in SmartAgentManager when getting Release code" +
		    					 " for Smart Agent PLR. Inputted authorization code incorrect or uninstalled ",e.getLocalizedMessage(), e.getStatusCode());
		    		LOGGER.info(e.getStatusCode() + ":" + e.getMessage());
		    		throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulCancellation","authorizationCode","");
		    	}
		    }
		}
    	throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulCancellation");
	}

	/**
	 * Works like generatePLRReleaseCodeWithAuthCode, but calls returnReservation with no argument
	 * and uses the get-release-code error key.
	 */
	@Override
	public String generatePLRReleaseCode(){
		String releaseCode = null;
		if(getAgent() != null){
			final ISmartAgentPLR smartAgentPLR = (ISmartAgentPLR) agent;
			try {
		    	releaseCode = smartAgentPLR.returnReservation();
		    	return releaseCode;
		    } catch (SmartAgentException e) {
		    	if (e.getStatusCode().equals(SmartAgentStatusCode.PLRNoAuthCodeInstalled) && smartAgentPLR.getTechSupportInfo().getTestInfo().getPlrReturnCode() != null) {
		    		return smartAgentPLR.getTechSupportInfo().getTestInfo().getPlrReturnCode();
		    	} else {
		    		LOGGER.error("Unexpected error occurred in SmartAgentManager when getting Release code" +
		    					 " for Smart Agent PLR. Inputted authorization code incorrect or uninstalled ",e.getLocalizedMessage(), e.getStatusCode());
		    		LOGGER.info(e.getStatusCode() + ":" + e.getMessage());
		    		throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulGetReleaseCode");
		    	}
		    }
		}
    	throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulGetReleaseCode");
	}
	
	/**
	 * Hands the whole reset to cleanSmartAgentConnection. That method deregisters only REGISTER
	 * connections, so a UNIVERSAL_PLR connection is deleted without a deregister call.
	 */
	private void removeFDMObjectsAfterUniversalPLR(RepositoryParam<?> repositoryParam) {

		LOGGER.info("Modifying or Deleting Objects to no longer show Universal PLR mode");
		SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
		SmartAgentStatus status = smartAgentStatusRepository.getStatus();
		
			if(LOGGER.isInfoEnabled()){
				LOGGER.info("Calling agent to de-register the device.");
			}
			LOGGER.info("Returning the device to deregistered mode.");
			cleanSmartAgentConnection(repositoryParam);
	}
	
	/**
	 * Called after enableReservation succeeds. A new connection is created with a null token. When
	 * no status record exists, only the connection is written.
	 */
	public void createFDMObjectsForUniversalPLR(RepositoryParam<?> repositoryParam){
		LOGGER.info("Creating or Modifying Objects to reflect Universal PLR mode");
		SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
		// Create the connection object in UNIVERSAL_PLR mode, or switch the existing one to it
		if(connection == null){
			connection = new SmartAgentConnection();
			connection.setToken(null);
			connection.setConnectionType(ConnectionType.UNIVERSAL_PLR);
			smartAgentConnectionRepository.createConnectionObject(connection);
			LOGGER.info("Created a connection object with UNIVERSAL_PLR mode");
		} else {
			connection.setConnectionType(ConnectionType.UNIVERSAL_PLR);
			smartAgentConnectionRepository.updateConnectionObject(connection);
			LOGGER.info("Updated the connection object to UNIVERSAL_PLR mode");		
		}
		// Set the status object to be correct

		SmartAgentStatus status = smartAgentStatusRepository.getStatus();
		if(status != null){
			status.setAuthorizationStatus(AuthorizationStatus.NOT_AUTHORIZED);
			status.setAuthorizationTimeStamp(null);
			status.setRegistrationStatus(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS);
			status.setRegistrationTimeStamp(null);
			status.setVirtualAccount(null);
			// In PLR activation, export control is forced to true and all timestamps and the
			// account are cleared.
			status.setExportControl(true);
			smartAgentStatusRepository.update(SmartAgentStatus.class, status, repositoryParam);
			LOGGER.info("Updated the status object to reflect PLR_ACTIVATION_IN_PROGRESS mode");		
		}
     
    }
	
	/**
	 * Switches the existing connection to EVALUATION and marks the status AUTHORIZED with EVAL
	 * registration, clearing the account, export control and both timestamps. The connection must
	 * be non-null, while a null status is only logged.
	 */
	private void returnToEval(SmartAgentConnection connection, SmartAgentStatus smartAgentStatus, RepositoryParam<?> repositoryParam){
			connection.setConnectionType(ConnectionType.EVALUATION);
			smartAgentConnectionRepository.updateConnectionObject(connection);
			LOGGER.info("Updated the connection object to EVALUATION mode");
			
			if(smartAgentStatus != null){
				LOGGER.info("Updated the Status object to reflect EVALUATION mode");
				smartAgentStatus.setAuthorizationStatus(AuthorizationStatus.AUTHORIZED);
				smartAgentStatus.setRegistrationStatus(RegistrationStatus.EVAL);
				smartAgentStatus.setVirtualAccount(null);
				smartAgentStatus.setExportControl(null);
				smartAgentStatus.setRegistrationTimeStamp(null);
				smartAgentStatus.setAuthorizationTimeStamp(null);
				smartAgentStatusRepository.update(SmartAgentStatus.class, smartAgentStatus, repositoryParam);
			} else {
				LOGGER.error("There is no SmartAgentStatus object on the device, unable to update the status object to EVALUATION.");
			}
	}

	/**
	 * For example, "FPR2110" gives the mid tag, "FPR4110" the high tag and "FPR1010" the low tag.
	 * "FPR4200" matches none of the patterns and gives the virtual tag. A null platform throws
	 * NullPointerException at the first matches call.
	 */
	@Override
	public String getSoftwareIdTagForPlatform(String platform){
		LOGGER.info("Platform tag is: " + platform);
		// The patterns are tried in this order and the first match wins. "NGFWv" has no wildcard,
		// so it must equal the whole string. Any unmatched PID falls back to the virtual tag.
		if (platform.matches("FPR2(.*)")) {
    		return FPR_MID_SOFTWARE_ID_TAG;
    	} else if(platform.matches("FPR41(.*)")) {
			return FPR_HIGH_SOFTWARE_ID_TAG;
		} else if(platform.matches("NGFWv")) {
			return FPR_VIRT_SOFTWARE_ID_TAG;
    	} else if(platform.matches("ASA5(.*)")){
    		return ASA_LOW_SOFTWARE_ID_TAG;
    	} else if(platform.matches("C93(.*)")){
    		return FPR_UHI_SOFTWARE_ID_TAG;
    	} else if(platform.matches("FPR1(.*)")){
    		return FPR_LOW_SOFTWARE_ID_TAG;
    	} else {
			LOGGER.info("Could not find the matching tag, returning the default tag");
    		return FPR_VIRT_SOFTWARE_ID_TAG;
		}
	}

	/**
	 * Blocks the caller for up to 25 seconds of pauses plus the time of six inventory commands.
	 */
	private String getPIDofDevice(boolean isForPLR) {
		// The post-decrement stops the loop once the counter has passed zero. That allows exactly
		// five retries after the first attempt.
		int retryCounter = 5;
		String pid;
		//LINA Commands might timeout
		while ((pid = getProductIdentifierFromLina()) == null && (retryCounter-- > 0)) {
			try {
				LOGGER.info("PID is null, wait for 5 seconds and retry again");
				Thread.sleep(5_000);
			} catch (InterruptedException e) {
				// An interrupt only shortens that pause. The loop continues with the next attempt.
				LOGGER.error("Sleep Interrupted ");
			}
		}
		// With isForPLR the dashes are removed from the PID, so "FPR-2110" becomes "FPR2110";
		// getSoftwareIdTagForPlatform matches its patterns against this dash-free form. If all
		// retries fail, pid is null and this line throws a NullPointerException.
		return isForPLR ? pid.replace("-", "") : pid;
	}

}
