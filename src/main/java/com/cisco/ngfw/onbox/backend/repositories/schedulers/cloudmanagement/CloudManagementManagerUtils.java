/*
 * Drives a local connector process and its REST API so the device can enroll with a cloud service,
 * and keeps the connector's TOML file in step with the stored cloud settings. At startup,
 * initialize reads the connector properties file, fills shared static values in
 * CloudManagementConstants and gives the REST base URL to ConnectorAPICommunicator. Context
 * methods build request bodies from device data held in the repositories and forward them through
 * that communicator. Process control runs a connector script and inline Perl through
 * ProcessTaskHelper, and success is judged from exit codes and printed output.
 * updateConnectorPropertiesAndProcess and updateConnectorPropertiesAndProcessForObject combine
 * file edits, process restarts and autoEnroll to move from one set of settings flags to another.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.ConnectorAPICommunicator;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextactivation.ContextActivationRequest;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.Administration;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.Auth;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.Client;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ClientInfo;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationRequest;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.DataInput;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.Events;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.Exchange;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.Http;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.Registration;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.Settings;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.StatusCallBack;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken.Data;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken.GenerateToken;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.sendmessage.Message;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.CloudCommunicationSettingsRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.backend.services.TelemetryScheduleJobHandler;
import com.cisco.ngfw.onbox.constants.CloudManagementConstants;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.cloudmanagement.CloudManagement;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Four methods are synchronized on this instance: isEnrolled, autoEnroll,
 * updateConnectorPropertiesAndProcess and discoverDeviceForSSE. The last two call autoEnroll, and
 * autoEnroll calls isEnrolled, so those nested calls re-enter the same monitor and do not block.
 * Two callers can still not run a settings change and a discovery at the same time.
 */
public class CloudManagementManagerUtils {

    private static final String SUDO = "sudo";
    /**
     * The fixed front part of every inline Perl run: the Perl binary, two modules loaded with -M,
     * and -e, which takes the code string appended by executePerlCmd.
     */
    private static final String[] PERL_BOILERPLATE = new String[] { "perl", "-MFlyLoader", "-MData::Dumper", "-e" };
    private static final String NGFW_VAR_CISCO_NGFW_WEB_UI_BIN_SSECONNECTOR_PL = "/var/cisco/ngfwWebUi/bin/sseconnector.pl";
    private static final String SLA = "SLA";
    private static final String BASE_64 = "base64";
    /**
     * With RETRY_ATTEMPTS this bounds the wait loops: 5 probes with a 4000 ms sleep after each
     * failed probe, so about 20 s plus probe time before giving up.
     */
    private static final int RETRY_INTERVAL = 4 * 1000;
    private static final int RETRY_ATTEMPTS = 5;
    public static final String ONE = "1";
    public static final String DEFAULT_CONTEXT_ID = "default";
    /**
     * Data::Dumper prints a value as "$VAR1 = ...;", so these two strings are the first output
     * line for a returned 0 or 1.
     */
    public static final String VAR1_0 = "$VAR1 = 0;";
    public static final String VAR1_1 = "$VAR1 = 1;";
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudManagementManagerUtils.class);

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    SerialNumberRepository serialNumberRepository;

    @Autowired
    ConnectorAPICommunicator connectorAPICommunicator;

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    TelemetryScheduleJobHandler telemetryScheduleJobHandler;

    @Autowired
    SmartAgentManager smartAgentManager;

    @Autowired
    CloudCommunicationSettingsRepository cloudCommunicationSettingsRepository;

    @Autowired
    CloudEnrollmentService cloudEnrollmentService;

    /**
     * Set in initialize from relocated fixed paths. The TOML path is read and rewritten by every
     * properties-file method below.
     */
    public String connectorPropertiesFile;
    public String connectorTomlFile;


    /**
     * A format string that initialize fills with the connector port, then connectorSubLocation, in
     * that order.
     */
    @Value("${connector.baseUrl.location}")
    private String connectorBaseUrlFormatter;

    /**
     * A directory whose first entry name is read as the context id by getContextId.
     */
    @Value("${connector.contextId.location}")
    private String contextIdLocation;

    @Value("${connector.sub.location}")
    private String connectorSubLocation;

    @Value("${connector.ips.events.uri}")
    private String ipsEventsURI;

    @Value("${connector.ips.events.type}")
    private String ipsEventsType;

    @Autowired
    public ProcessTaskHelper processTaskHelper;

    private static final String DISABLE_CONNECTOR = "disable";
    private static final String ENABLE_CONNECTOR = "enable";
    private static final String IS_CONNECTOR_ENABLED = "isEnabled";
    private static final String RESTART_CONNECTOR = "restart";
    /**
     * Passed as the timeout of each script and Perl process run through processTaskHelper.
     */
    private static final long TIMEOUT = 60*1000;
    private static final String ENABLE_PROPERTY = "enabled = true";
    private static final String DISABLE_PROPERTY = "enabled = false";
    private static final String ADMINISTRATION_PROPERTY = "[Globals.Contexts.Administration]";
    private static final String MESSAGING_PROPERTY = "[Globals.Contexts.Messaging]";
    private static final String CLOUD_EVENTS_PROPERTY = "[Globals.Contexts.Events]";
    /**
     * Both calls print the Dumper form of the handler's return value; executeConsumerEventCmd
     * reads "$VAR1 = 1;" as changed and "$VAR1 = 0;" as already in that state.
     */
    private static final String ENABLE_CONSUMER_EVENT_CALL = "print Dumper SF::EventHandler::EnableEventTypeForConsumer(\"SSEConnector\",\"IntrusionEvent\")";
    private static final String DISABLE_CONSUMER_EVENT_CALL = "print Dumper SF::EventHandler::DisableEventTypeForConsumer(\"SSEConnector\",\"IntrusionEvent\")";
    private static final String RECONFIGURE_EVENT_HANDLER = "print Dumper SF::EventHandler::Reconfigure()";

    /**
     * Runs once after injection. It must succeed before registerRequestBodyCreation is used,
     * because that method reads INTERVAL_REGISTRATION_REFRESH and FQDN from the statics set here.
     * On an IOException the error is only logged, so the statics and the communicator's base URL
     * stay unset.
     */
    @PostConstruct
    public void initialize() {

        connectorPropertiesFile = Utils.relocateFile("/ngfw/etc/sf/connector.properties");
        connectorTomlFile = Utils.relocateFile("/ngfw/etc/sf/connector.toml");

        try (BufferedReader reader = new BufferedReader(
                new FileReader(connectorPropertiesFile))) {
            Properties prop = new Properties();
            prop.load(reader);
            // These writes go to static fields, so every user of CloudManagementConstants sees the
            // values from the most recent initialize.
            CloudManagementConstants.INTERVAL_REGISTRATION_REFRESH = Integer
                    .parseInt(prop.getProperty("registration_interval").toString());
            CloudManagementConstants.FQDN = prop.getProperty("connector_fqdn").toString();

            String connectorBaseUrl = String.format(connectorBaseUrlFormatter,
                    prop.getProperty("connector_port"), connectorSubLocation);
            connectorAPICommunicator.setConnectorBaseUrl(connectorBaseUrl);
            LOGGER.info("Connector properties are populated. The connector base url = "
                    + connectorBaseUrl);
        } catch (IOException ioEx) {
            LOGGER.error("Error reading the connector properties file:" + ioEx.getMessage());
        }
    }

    /**
     * Fills the caller's ClientInfo in place: the hostname and IP come from their own repository
     * lookups, the description comes from the serial number, and version, GUID and type come from
     * the SystemInformation entity under the "default" context id.
     */
    @Transactional
    public void getSystemInformation(ClientInfo clientInfoObj) {
        LOGGER.info("Getting System Information");
        RepositoryParam<?> repositoryParam = new RepositoryParam<>();
        SystemInformation systemInformaton = systemInformationRepository
                .getEntity(DEFAULT_CONTEXT_ID, repositoryParam);
        LOGGER.info("Building the client info object for context creation");
        clientInfoObj.setName(getCurrentHostname());
        clientInfoObj.setVersion(systemInformaton.getSoftwareVersion());
        clientInfoObj.setDescription(serialNumberRepository.getSerialNumber());
        clientInfoObj.setGuid(systemInformaton.getApplianceUuid());
        clientInfoObj.setType(systemInformaton.getPlatformModel());
        clientInfoObj.setIp(getDeviceIP());
    }

    /**
     * Returns a hostname only when exactly one DeviceHostname entity exists; with none or several
     * it returns null. Either way the result, null included, is stored in the static USER_AGENT.
     */
    public String getCurrentHostname() {
        String hostname = null;
        Collection<DeviceHostname> deviceHostname = entityRepository.getAllObjects(DeviceHostname.class,
                new RepositoryParam());
        if (deviceHostname != null && deviceHostname.size() == 1) {
            hostname = deviceHostname.iterator().next().getHostname();
        }
        CloudManagementConstants.USER_AGENT = hostname;
        LOGGER.info("Device Hostname = " + hostname);
        return hostname;
    }

    /**
     * Needs exactly one ManagementIP entity. The IPv4 address is preferred, then IPv6. When
     * neither is present, or the entity count is not one, the result is an empty string, so
     * callers never get null.
     */
    public String getDeviceIP() {
        LOGGER.info("Getting device ip address");
        String ipAddress = null;
        Collection<ManagementIP> managementIPs = entityRepository.getAllObjects(ManagementIP.class,
                new RepositoryParam());
        if (managementIPs != null && managementIPs.size() == 1) {
            ManagementIP managementIP = managementIPs.iterator().next();
            if (managementIP.getIpv4Address() != null) {
                ipAddress = managementIP.getIpv4Address();
            } else if (managementIP.getIpv6Address() != null) {
                ipAddress = managementIP.getIpv6Address();
            }
        }
        if (ipAddress == null) {
            ipAddress = "";
        }
        LOGGER.info("Device IP Address = " + ipAddress);
        return ipAddress;
    }

    public String getContextId() {

        // File.list returns null when the path is not a readable directory, and it gives names in
        // no guaranteed order. With several entries, "first" is whatever the filesystem returns.
        File connectorFolder = new File(contextIdLocation);
        String[] contextIds = connectorFolder.list();
        String contextId = null;
        if (contextIds != null && (contextIds.length != 0)) {
            contextId = contextIds[0].trim().toString();
        } else {
            LOGGER.error("Context ID not found on the device");
            throw new ApplicationException(
                    new MessageData("VAL.contextRetrieveFailed", new String[] {}));
        }
        LOGGER.info("Context ID fetched from the device is " + contextId);
        return contextId;

    }

    public ContextCreationResponse getContext(String contextId) {

        return connectorAPICommunicator.getContext(contextId);
    }

    /**
     * Builds the full context-creation body. Device data is read inside a transaction started by
     * hand on txManager: commit on success, rollback on any exception, which is then rethrown as
     * an ApplicationException. The rest is a fixed tree: Settings holds Client (Administration
     * with Auth, a StatusCallBack, Events from the injected URI and type), Exchange (Registration
     * with the refresh interval, plus the FQDN) and the DataInput from getDataInput.
     */
    public ContextCreationRequest registerRequestBodyCreation() {
        ClientInfo clientInfo = new ClientInfo();
        TransactionStatus txStatus = null;
        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        txStatus = txManager.getTransaction(txDefinition);
        try {
            getSystemInformation(clientInfo);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw new ApplicationException(
                    new MessageData("VAL.errorDuringInfoFetchFromSys", new String[] {}), e);
        }

        Registration registration = new Registration(CloudManagementConstants.INTERVAL_REGISTRATION_REFRESH);
        Exchange exchange = new Exchange(registration, CloudManagementConstants.FQDN);
        Auth auth = new Auth("YOUR_AUTH_ID");
        Administration administration = new Administration(auth);
        StatusCallBack statusCallBack = new StatusCallBack();

        Events events = new Events(ipsEventsURI, ipsEventsType);

        Client client = new Client(administration, statusCallBack, events);
        DataInput dataInput = new DataInput();
        dataInput = getDataInput();

        Settings settings = new Settings(client, exchange, dataInput);

        ContextCreationRequest request = new ContextCreationRequest(clientInfo, settings);

        return request;
    }

    /**
     * Declares one HTTP data input named "telemetry" with port 0, TLS off and topic
     * "fdm.telemetry". The list always has exactly this one entry.
     */
    public DataInput getDataInput() {
        DataInput dataInput = new DataInput();
        Http http;
        ArrayList<Http> https = new ArrayList<Http>();
        http = new Http();
        http.setName("telemetry");
        http.setPort(0);
        http.setTls(false);
        http.setTopic("fdm.telemetry");

        https.add(http);
        dataInput.setHttp(https);
        return dataInput;
    }

    /**
     * Creates the context from a freshly built body on each call. Any failure while reading device
     * data surfaces as the ApplicationException from registerRequestBodyCreation, before any
     * request is sent.
     */
    public Hashtable<String, String> createContext() {
        LOGGER.info("Cloud Management's context creation started");
        ContextCreationRequest contextCreationDataModelObj = registerRequestBodyCreation();
        return connectorAPICommunicator.createContext(contextCreationDataModelObj);
    }

    public Hashtable<String, String> updateContext(String contextId, ContextCreationRequest contextCreationRequest) {
        LOGGER.info("Cloud Management's context update stated for contextId:"+contextId);
        return connectorAPICommunicator.updateContext(contextId, contextCreationRequest);
    }

    /**
     * The activation body carries only the auth token stored on the scheduled CloudManagement
     * object.
     */
    public Boolean activateContext(String contextId, CloudManagement scheduledCloudManagement) {

        LOGGER.info("Cloud Management's context activation started");
        ContextActivationRequest contextActivationRequestDataModelObj = new ContextActivationRequest(
                scheduledCloudManagement.getAuthToken());
        return connectorAPICommunicator.activateContext(contextId, contextActivationRequestDataModelObj);
    }

    /**
     * The connector is enabled first because deletion goes through its REST API; if it cannot be
     * brought up, nothing is attempted and false is returned. When deletion succeeds,
     * cleanUpCloudServices removes the telemetry task and turns intrusion events off for the
     * consumer.
     */
    public boolean deleteContext(String contextId) {
        if(!enableSSEConnector()) {
            return false;
        }
        Boolean isContextDeleted = false;
        long start = System.currentTimeMillis();
        long current = 0;

        try {
            // current starts at 0, so the first check always passes. Each attempt is followed by a
            // 10 s sleep, and the 30 000 ms window is measured after it. For example, attempts at
            // about 0 s, 10 s and 20 s leave current - start near 30 s, so three or four attempts
            // fit before the loop stops.
            while (!isContextDeleted && current - start <= 30000L) {
                LOGGER.info("Cloud Management's context deletion in progress");
                if (connectorAPICommunicator.deleteContext(contextId)) {
                    cleanUpCloudServices();
                    isContextDeleted = true;
                }
                Thread.sleep(10000L);
                current = System.currentTimeMillis();
            }
        } catch (InterruptedException appEx) {
                LOGGER.error("Exception occurred while deleting the SSE context " + appEx);
                return isContextDeleted;
        }
        return isContextDeleted;
    }

    /**
     * Removing the telemetry job and turning off intrusion events for the consumer are paired
     * here, so both stop when the context is deleted. The Perl call's result is not checked.
     */
    public void cleanUpCloudServices() {
        telemetryScheduleJobHandler.deleteTelemetryTask();
        executeConsumerEventCmd(DISABLE_CONSUMER_EVENT_CALL);
    }

    public Hashtable<String, String> contextStatus(String contextId) {
        LOGGER.info("Cloud Management's context status fetching started");
        return connectorAPICommunicator.contextServiceStatus(contextId);
    }

    public String contextList() {
        LOGGER.info("Cloud Management's list of contexts fetching started");
        return connectorAPICommunicator.contextList();
    }

    /**
     * Makes sure a context exists (contextList returning null means none), turns the connector key
     * into a token, then activates the "default" context with it. Failures are only logged and
     * nothing is returned, so callers such as autoEnroll learn the outcome by polling the context
     * status afterwards.
     */
    public void autoEnrollWithToken(String connectorKey) {

            String contextId = contextList();
            if (contextId == null) {
                createContext();
                LOGGER.info("The default context was created");
            } else {
                LOGGER.info("The default context was already created");
            }
            String tokenGenerated = generateToken(connectorKey);
            if (tokenGenerated == null) {
                LOGGER.info("The generated token was null");
                return;
            }
            ContextActivationRequest contextActivationRequest = new ContextActivationRequest(tokenGenerated);
            LOGGER.info("Calling activate context");
            boolean activatedContext = connectorAPICommunicator.activateContext("default",
                    contextActivationRequest);
            if (!activatedContext) {
                LOGGER.error("Autoenrollment was not a success");
            }
    }

    /**
     * Wraps the key as an SLA-type payload marked base64. An NGFWApplicationException from the
     * communicator is logged and turned into a null token, which autoEnrollWithToken treats as a
     * stop.
     */
    public String generateToken(String connectorKey) {

        Data data = new Data();
        data.setEncoding(BASE_64);
        data.setPayload(connectorKey);

        GenerateToken generateToken = new GenerateToken();
        generateToken.setType(SLA);
        generateToken.setData(data);
        String token = null;

        try {
            token = connectorAPICommunicator.generateToken("default", generateToken);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Exception from generateToken: " + e.getMessage());
        }

        return token;
    }

    public Boolean sendMessage(String context, Message message) {
        return connectorAPICommunicator.sendMessage(context, message);
    }

    public String getSSEServicesPortal() {
        return connectorAPICommunicator.getSSEServicesPortal();
    }

    /**
     * Returns true only for a status of exactly "ENROLLED". An ApplicationException from the
     * status call, which occurs when the connector is not answering, and a missing "status" entry
     * both count as not enrolled, so this never throws for those cases.
     */
    public synchronized boolean isEnrolled() {
        // get the status of the box
        Hashtable<String, String> contextStatus;
        try {
            contextStatus = contextStatus(DEFAULT_CONTEXT_ID);
        } catch (ApplicationException ce) {
            LOGGER.info("Unable to communicate with 8989. possible when process is not up");
            return false;
        }
        String status = contextStatus.get("status");

        if (null == status) {
            LOGGER.info("Status about device enrollment is not available");
            return false;
        }
        boolean isEnrolled = status.equals("ENROLLED");

        LOGGER.info("Device enrolled : " + isEnrolled);
        return isEnrolled;
    }

    /**
     * Used as a liveness probe: any status reply counts as reachable, whatever it says; only an
     * ApplicationException counts as down.
     */
    public boolean acceptingRestCall() {
        // get the status of the box
        try {
            contextStatus(DEFAULT_CONTEXT_ID);
            return true;
        } catch (ApplicationException ce) {
            LOGGER.info("Unable to communicate with 8989. The process is not up");
            return false;
        }
    }

    /**
     * Already enrolled returns true at once, without touching the connector. Otherwise the
     * connector is enabled, the key comes from smartAgentManager, and autoEnrollWithToken starts
     * activation. A null key or a connector that will not start returns false at once. An
     * ApplicationException from contextStatus inside the poll loop is not caught here and reaches
     * the caller.
     */
    public synchronized boolean autoEnroll() {

        LOGGER.info("autoEnroll called for enrollment");
        boolean isEnrolled;

        if (!isEnrolled()) {
            boolean enabledSSEConnector = enableSSEConnector();
            if (!enabledSSEConnector) {
                LOGGER.error("The SSE Connector process could not be enabled before auto enrollment.");
                return false;
            }
            String connectorKey = smartAgentManager.getThirdPartyKeysValueForSSE();
            if (null != connectorKey) {
                autoEnrollWithToken(connectorKey);
                int retryCount = 0;
                isEnrolled = false;
                // Polls at most 17 times with a 3 s sleep after each undecided status, so about 51
                // s at most. "ENROLLED" ends with true, while "NOT FOUND" and "FAILED" end early
                // with false. If the attempts run out, isEnrolled stays false. An interrupt only
                // cuts one sleep short, and polling carries on.
                while (retryCount < 17) {
                    Hashtable<String, String> contextStatusMap = contextStatus(DEFAULT_CONTEXT_ID);
                    String contextStatus = contextStatusMap.get("status");

                    if ("ENROLLED".equals(contextStatus)) {
                        isEnrolled = true;
                        LOGGER.info("Auto enrollment was a success");
                        break;
                    } else if ("NOT FOUND".equals(contextStatus) || "FAILED".equals(contextStatus)) {
                        isEnrolled = false;
                        LOGGER.error("Auto enrollment was not a success");
                        break;
                    }else {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ie) {
                            LOGGER.error("autoEnroll was interrupted with:\n" + ie.getMessage());
                        }
                    }
                    retryCount++;
                }
            } else {
                LOGGER.error("Unable to retrieve the connectorKey from the SSE. Will retry later.");
                return false;
            }
        } else {
            LOGGER.info("The box is already in an Enrolled state");
            return true;
        }
        LOGGER.info("autoEnroll call exited with :\t" + isEnrolled);
        return isEnrolled;
    }

    /**
     * Exit code 1 from the script's isEnabled command counts as enabled, following the rule in
     * executeSSEPerlCmd.
     */
    public boolean isSSEConnectorEnabled() {
        return executeSSEPerlCmd( IS_CONNECTOR_ENABLED);
    }

    /**
     * Success needs both the script's exit code 1 and the REST API answering within the retry
     * window; a started process that never answers counts as a failure.
     */
    public boolean enableSSEConnector() {
        if(executeSSEPerlCmd( ENABLE_CONNECTOR) && waitUntilConnectorAcceptsRestCall()) {
            LOGGER.info("Enabled SSEConnector");
            return true;
        }
        LOGGER.info("Unable to enable the SSEConnector process");
        return false;
    }

    /**
     * Success needs the script to succeed and then isEnabled to stop reporting exit code 1 within
     * the retry window.
     */
    public boolean disableSSEConnector() {
        if(executeSSEPerlCmd( DISABLE_CONNECTOR) && waitUntilConnectorIsDisabled()) {
            LOGGER.info("Disabled SSEConnector");
            return true;
        }
        LOGGER.info("Unable to disable the SSEConnector process");
        return false;
    }

    /**
     * Used after TOML edits, so the connector reloads the file; it counts as restarted only once
     * its REST API answers again.
     */
    protected boolean restartSSEConnector() {
        if (executeSSEPerlCmd(RESTART_CONNECTOR)) {
            return waitUntilConnectorAcceptsRestCall();
        } else {
            LOGGER.error("restartSSEConnector returned false");
            return false;
        }
    }

    protected boolean waitUntilConnectorAcceptsRestCall() {
        boolean isAcceptingRestCall = false;
        int retryCounter = RETRY_ATTEMPTS;
        // The assignment sits in the condition, so the loop ends on the first probe that answers.
        // Once the counter reaches 0, && skips the probe, and the result is the last value seen.
        // Worst case: 5 failed probes and 5 sleeps of 4 s.
        while (retryCounter-- > 0 && !(isAcceptingRestCall = acceptingRestCall())) {
            try {
                LOGGER.info("waitUntilConnectorAcceptsRestCall is waiting");
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error("Caught InterruptedException exception during waitUntilConnectorAcceptsRestCall");
                return false;
            }
        }
        LOGGER.info("waitUntilConnectorAcceptsRestCall is returning :\t" + isAcceptingRestCall);
        return isAcceptingRestCall;
    }

    protected boolean waitUntilConnectorIsDisabled() {
        boolean isEnabled = true;
        int retryCounter = RETRY_ATTEMPTS;
        // Mirror of the loop above: it stops as soon as isSSEConnectorEnabled reports false, and
        // the inverted last value is returned.
        while (retryCounter-- > 0 && (isEnabled = isSSEConnectorEnabled())) {
            try {
                LOGGER.info("waitUntilConnectorIsDisabled is waiting");
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error("Caught InterruptedException exception during waitUntilConnectorAcceptsRestCall");
                return false;
            }
        }
        LOGGER.info("waitUntilConnectorIsDisabled is returning: \t" + !isEnabled);
        return !isEnabled;
    }

    /**
     * Order matters: both TOML rewrites (Administration/Messaging and Events set to false) must
     * succeed before the connector is stopped. If either rewrite fails, the process is left
     * running and false is returned.
     */
    private boolean disableCloudServices(){
        LOGGER.info("disabling CloudServices");
        if(updatePropertiesFile(false) && updateCTRPropertiesFile(false)) {
            if (disableSSEConnector()) {
                return waitUntilConnectorIsDisabled();
            } else {
                LOGGER.error("disableSSEConnector returned false when trying to disableCloudServices");
                return false;
            }
        } else {
            LOGGER.error("Could not update the properties file when trying to disableCloudServices");
            return false;
        }
    }

    /**
     * Runs the connector script under sudo with one command word. Exit code 1 is the only success
     * value here, which is the opposite of the inline Perl calls, where 1 means failure.
     */
    protected boolean executeSSEPerlCmd(String cmd) {
        String[] perlCmd = new String[] { SUDO, Utils.relocateFile(NGFW_VAR_CISCO_NGFW_WEB_UI_BIN_SSECONNECTOR_PL), cmd };
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);
        LOGGER.info("The perl command " + cmd + " exited with code:\t" + response.getExitCode());
        if (response.getExitCode() != 1) {
            return false;
        }
        return true;
    }

    /**
     * A null from executePerlCmd (exit code 1) is false. Exit 0 with "$VAR1 = 1;" as the first
     * output line means the consumer setting changed, and the EventHandler must then be
     * reconfigured for it to take effect. "$VAR1 = 0;" means nothing changed and gives true
     * without reconfiguring. Any other combination logs the output lines and returns false.
     */
    protected boolean executeConsumerEventCmd(String cmdString) {
        ProcessResponse response = executePerlCmd(cmdString);
        if (response == null) return false;
        boolean changed = false;
        boolean notChanged = false;
        if(response.getResult() != null && response.getResult().size() > 0){
            changed = VAR1_1.equals(response.getResult().get(0));
            notChanged = VAR1_0.equals(response.getResult().get(0));
        }
        if (response.getExitCode() == 0 && changed) {
            LOGGER.info("Updated event type for the consumer, reconfiguring EventHandler ");
            return reconfigureEventHandler();
        } else if(response.getExitCode() == 0 && notChanged) {
            LOGGER.info("No change required in Event Handler configuration");
            return true;
        }else {
            LOGGER.error("The perl command " + cmdString + " exited with error: ");
            response.getResult().forEach(r -> LOGGER.error(r));
            return false;
        }
    }

    /**
     * Success needs exit code 0 and "$VAR1 = 0;" as the first output line, that is, the
     * Reconfigure call returned 0.
     */
    private boolean reconfigureEventHandler() {
        ProcessResponse response = executePerlCmd(RECONFIGURE_EVENT_HANDLER);
        if (response == null) return false;
        boolean success = false;
        if(response.getResult() != null && response.getResult().size() > 0){
            success = VAR1_0.equals(response.getResult().get(0));
        }
        if(response.getExitCode() == 0 && success) {
            LOGGER.info("Event Handler configured successfully");
            return true;
        } else {
            LOGGER.error(
                    "Event Handler configuration failed with exit code: " + response.getResult().get(0));
            return false;
        }
    }

    /**
     * ArrayUtils.add returns a new array, so the shared PERL_BOILERPLATE constant is not changed
     * between calls. Exit code 1 gives null; every other code returns the response, so callers
     * check for 0 themselves.
     */
    private ProcessResponse executePerlCmd(String cmdString) {
        String[] cmd = (String[]) ArrayUtils.add(PERL_BOILERPLATE, cmdString);
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, TIMEOUT, true);
        if(response.getExitCode()!=1){
            LOGGER.info("The perl commnad "+ cmdString+" execution was successful with code: "+response.getExitCode());
            return response;
        } else {
            LOGGER.error("The perl command " + cmdString + " execution failed with code: " + response.getExitCode());
            return null;
        }
    }

    /**
     * Relies on the layout written by addProperty: the "enabled = ..." line directly follows each
     * section header. The line after each Administration or Messaging header is overwritten, and
     * ++i skips the replaced line. The file is written, and true returned, only when both headers
     * were found and the write succeeded; otherwise the file is left as it was.
     */
    protected boolean updatePropertiesFile(boolean enableCDO) {

        boolean updatedAdministrationProperty = false;
        boolean updatedMessageingProperty = false;
        List<String> propertiesFileContentLines = getFileContentLines(new File(connectorTomlFile));
        if(propertiesFileContentLines == null){
            return false;
        }
        for (int i = 0; i < propertiesFileContentLines.size(); i++) {
            String line = propertiesFileContentLines.get(i);
            if (line.contains(ADMINISTRATION_PROPERTY) || line.contains(MESSAGING_PROPERTY)) {
                propertiesFileContentLines.set(++i, enableCDO ? ENABLE_PROPERTY : DISABLE_PROPERTY);
            }
            if(line.contains(ADMINISTRATION_PROPERTY)) {
                updatedAdministrationProperty = true;
            } else if(line.contains(MESSAGING_PROPERTY)){
                updatedMessageingProperty = true;
            }
        }
        if(updatedAdministrationProperty && updatedMessageingProperty) {
            if (writePropertiesToFileTomlFile(propertiesFileContentLines)) {
                LOGGER.info("The properties file was updated successfully with both the property values set for enableCDO=\t" + enableCDO);
                return true;
            } else {
                LOGGER.error("The properties file could not be updated successfully, only one of the properties got updated");
                return false;
            }
        }
        return false;
    }

    /**
     * Same header-then-value rewrite as updatePropertiesFile, for the Events section only. The
     * result is whether the Events header was found.
     */
    protected boolean updateCTRPropertiesFile(boolean enableCTR) {
        boolean updateCTRProperty = false;

        List<String> propertiesFileContentLines = getFileContentLines(new File(connectorTomlFile));
        if (propertiesFileContentLines == null) {
            LOGGER.error("Connector toml file contents are not valid");
            return false;
        }

        for (int i = 0; i < propertiesFileContentLines.size(); i++) {
            String line = propertiesFileContentLines.get(i);
            if (line.contains(CLOUD_EVENTS_PROPERTY)) {
                propertiesFileContentLines.set(++i, enableCTR ? ENABLE_PROPERTY : DISABLE_PROPERTY);
                updateCTRProperty = true;
            }
        }
        if (updateCTRProperty) {
            writePropertiesToFileTomlFile(propertiesFileContentLines);
            LOGGER.info("The properties file is updated with CTR value set to : " + enableCTR);
            return true;
        } else {
            LOGGER.info("The property file was not updated with CTR value " + enableCTR);
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the file cannot be read; both callers treat null as
     * "nothing updated".
     */
    private List<String> getFileContentLines(File file) {
        List<String> propertiesFileContentLines;
        try {
            propertiesFileContentLines = FileUtils.readLines(file);
        } catch (IOException e) {
            LOGGER.error("Unable to open the " + file.getName() + "connector.toml file to read the current properties");
            return null;
        }
        return propertiesFileContentLines;
    }

    /**
     * Handles a change from oldObj to newObj. A null oldObj applies newObj as a full state.
     * Identical flags do nothing and return true, and all flags off disables everything. Otherwise
     * a change to the defense-orchestrator flag rewrites its sections and restarts the connector.
     * If that flag is unchanged and off, while telemetry or events were newly switched on, the
     * process is only started. An events change then updates the consumer registration, the Events
     * section and the process. If any step fails, oldObj is applied again and false is returned.
     */
    public synchronized boolean updateConnectorPropertiesAndProcess(CloudCommunicationSettings newObj,
            CloudCommunicationSettings oldObj) {
        // Shows whether auto enroll is required or not
        boolean autoEnrollmentRequired = true;
        if (null == oldObj) {
            LOGGER.info("Only the new object was set so calling updateConnectorPropertiesAndProcessForObject on it");
            return updateConnectorPropertiesAndProcessForObject(newObj);
        }

        if(newObj.isDefenseOrchestratorEnabled() == oldObj.isDefenseOrchestratorEnabled() &&
                newObj.isTelemetryEnabled() == oldObj.isTelemetryEnabled() &&
                ((newObj.isEventToCloudEnabled() == oldObj.isEventToCloudEnabled()))) {
            LOGGER.info("There is not status change so no need to update the properties file and the process");
            return true;
        }
        if (allCloudServicesDisabled(newObj)) {
            return disableCloudServices() && executeConsumerEventCmd(DISABLE_CONSUMER_EVENT_CALL);
        }

        // Each of these three flags is true only for a switch from off to on, except
        // isEventToCloudUpdated, which is true for a switch either way. For example, events going
        // on→off gives updated=true, enabled=false, which selects the disabling branch below.
        boolean isTelemetryEnabled = newObj.isTelemetryEnabled() && !oldObj.isTelemetryEnabled();
        boolean isEventToCloudUpdated = !Boolean.valueOf(newObj.isEventToCloudEnabled()).equals(oldObj.isEventToCloudEnabled());
        boolean isEventToCloudEnabled = newObj.isEventToCloudEnabled() && !oldObj.isEventToCloudEnabled();

        // Example: old {orchestrator off, telemetry off, events off} to new {orchestrator off,
        // telemetry on, events off} skips the first two branches. The third branch only starts the
        // connector, and the events step is skipped because events did not change.
        if (newObj.isDefenseOrchestratorEnabled() && !oldObj.isDefenseOrchestratorEnabled()) {
            LOGGER.info("Enabling CDO");
            autoEnrollmentRequired = updatePropertiesFile(true) && restartSSEConnector();
        } else if (!newObj.isDefenseOrchestratorEnabled() && oldObj.isDefenseOrchestratorEnabled()) {
            LOGGER.info("Disabling CDO");
            autoEnrollmentRequired = updatePropertiesFile(false) && restartSSEConnector();
        } else if ((isTelemetryEnabled || isEventToCloudEnabled) && !newObj.isDefenseOrchestratorEnabled()) {
            LOGGER.info("Enabling SSEConnector");
            autoEnrollmentRequired = enableSSEConnector();
        }

        // Guarded by autoEnrollmentRequired, so the events step runs only when the earlier step
        // succeeded. Its three calls short-circuit in order: consumer registration, then the TOML
        // Events section, then restart.
        if (isEventToCloudUpdated && isEventToCloudEnabled && autoEnrollmentRequired) {
            LOGGER.info("Enabling eventing service from the cloud");
            autoEnrollmentRequired = executeConsumerEventCmd(ENABLE_CONSUMER_EVENT_CALL) && updateCTRPropertiesFile(true) && restartSSEConnector();
        } else if (isEventToCloudUpdated && !isEventToCloudEnabled && autoEnrollmentRequired) {
            LOGGER.info("Disabling eventing service from the cloud");
            autoEnrollmentRequired = executeConsumerEventCmd(DISABLE_CONSUMER_EVENT_CALL) && updateCTRPropertiesFile(false) && restartSSEConnector();
        }

        // The return value of the rollback to oldObj is not used, so a failed transition returns
        // false even if restoring the old state worked.
        if (autoEnrollmentRequired) {
            autoEnrollmentRequired = autoEnroll();
        } else {
            LOGGER.error("updateConnectorPropertiesAndProcess failed to move to the new state, so entering into the old state");
            updateConnectorPropertiesAndProcessForObject(oldObj);
        }
        return autoEnrollmentRequired;
    }

    /**
     * Applies obj as an absolute state, without comparing it with a previous one. Both TOML
     * sections are written to match obj, and the connector is restarted when telemetry is on or
     * either write succeeded. autoEnroll then runs when the restart worked, or when no restart was
     * needed. The consumer event registration changes only in the all-disabled case.
     */
    protected boolean updateConnectorPropertiesAndProcessForObject(CloudCommunicationSettings obj) {
        LOGGER.info("Called updateConnectorPropertiesAndProcessForObject with CDO=" + obj.isDefenseOrchestratorEnabled() + " NP=" + obj.isTelemetryEnabled()
                + " eventToCloudEnbaled=" + obj.isEventToCloudEnabled());
        boolean autoEnrollmentRequired = true;
        boolean restartConnectorCDO = false;
        boolean restartConnectorCTR = false;
        if (allCloudServicesDisabled(obj)){
            return disableCloudServices()&&executeConsumerEventCmd(DISABLE_CONSUMER_EVENT_CALL);
        }

        if(obj.isDefenseOrchestratorEnabled()){
            LOGGER.info("Enabling CDO");
            restartConnectorCDO = updatePropertiesFile(true);
        } else {
            LOGGER.info("Disabling CDO");
            restartConnectorCDO = updatePropertiesFile(false);
        }

        if(obj.isEventToCloudEnabled()){
            LOGGER.info("Enabling CTR");
            restartConnectorCTR = updateCTRPropertiesFile(true);
        } else {
            LOGGER.info("Disabling CTR");
            restartConnectorCTR = updateCTRPropertiesFile(false);
        }

        if (obj.isTelemetryEnabled() || restartConnectorCDO || restartConnectorCTR) {
            LOGGER.info("Restarting SSEConnector");
            autoEnrollmentRequired = restartSSEConnector();
        }
        if (autoEnrollmentRequired) {
            autoEnrollmentRequired = autoEnroll();
        }
        return autoEnrollmentRequired;
    }

    /**
     * True only when the orchestrator, telemetry and events flags are all false.
     */
    private boolean allCloudServicesDisabled(CloudCommunicationSettings obj) {
        return !(obj.isDefenseOrchestratorEnabled() || obj.isTelemetryEnabled() || obj.isEventToCloudEnabled());
    }

    /**
     * If the first autoEnroll fails, the default context is deleted (which enables the connector
     * and can take about 30 s). autoEnroll is then retried once, even when the deletion failed. An
     * exception is logged and ends the attempt with the value reached so far. The finally block
     * runs on every path, including that one, and shuts the connector down when enrollment did not
     * succeed and the stored settings enable no service.
     */
    public synchronized boolean discoverDeviceForSSE() {
        // Whether the device ended up enrolled, possibly after deleting the context and retrying once
        boolean isAutoEnrolled = false;
        try {
            if (!autoEnroll()) {
                LOGGER.info("possible certificate expiry after a year of not using any cisco cloud services lets delete context and retry once");
                if (!deleteContext(DEFAULT_CONTEXT_ID)) {
                    LOGGER.error("Unable to delete context to retry auto enrollment");
                }
                if (autoEnroll()) {
                    LOGGER.info("Successfully enrolled to SSE and handled the SSE process");
                    isAutoEnrolled = true;
                } else {
                    LOGGER.error("Could not auto enroll device to sse cloud");
                }
            } else {
                isAutoEnrolled = true;
            }
            // If at the end of auto enroll either success or failure none of the
            // cloud services are enabled then disable SSE connector
            if (!isCloudServicesEnabled()) {
                LOGGER.info("None of the cloud services were enabled. so disabling the sse process");
                disableSSEConnector();
            }
        } catch (Exception ex) {
            LOGGER.error("Unable to complete Device discovery for SSE due to the below exception:\n" + ex.getMessage());
            return isAutoEnrolled;
        } finally {
            if (!isAutoEnrolled && !isCloudServicesEnabled()) {
                LOGGER.info("Auto enrollment failed, so bringing the connector down as none of the cloud services are up");
                disableSSEConnector();
            }
        }
        return isAutoEnrolled;
    }

    /**
     * False when the settings entity is missing or there is not exactly one; otherwise true if any
     * of the three flags is set.
     */
    public boolean isCloudServicesEnabled() {
        CloudCommunicationSettings existingSettings = getExistingSettings();
        return existingSettings != null && (existingSettings.isTelemetryEnabled()
                || existingSettings.isDefenseOrchestratorEnabled()
                || existingSettings.isEventToCloudEnabled());
    }

    /**
     * Returns the single stored CloudCommunicationSettings, or null when there are none or more
     * than one.
     */
    private CloudCommunicationSettings getExistingSettings() {
        EntityList<CloudCommunicationSettings> entityList = entityRepository
                .getAll(CloudCommunicationSettings.class, new RepositoryParam());
        if (null != entityList && entityList.getEntities() != null
                && entityList.getEntities().size() == 1) {
            CloudCommunicationSettings existingSettings = entityList.getEntities()
                    .iterator().next();
            return existingSettings;
        }
        return null;
    }

    /**
     * Overwrites the whole TOML file (append=false) with the given lines. An IOException gives
     * false instead of an exception.
     */
    private boolean writePropertiesToFileTomlFile(List<String> properties) {
        try {
            FileUtils.writeLines(new File(connectorTomlFile), properties, false);
        } catch (IOException e) {
            LOGGER.error("writePropertiesToFileTomlFile threw the exception:\n" + e.getMessage());
            return false;
        }

        LOGGER.info("The properties file was updated successfully.");
        return true;
    }

    /**
     * Makes sure the TOML has all three context sections, each with its value line right after the
     * header, as the rewrite methods require. Missing ones are appended with defaults:
     * Administration and Messaging off, Events on. Example: a file holding only the Administration
     * section gets two four-line blocks appended. The file is written only when something was
     * added.
     */
    public void updateConnectorPropertiesFile() {

            boolean administrationPropertyExists = false;
            boolean messagingPropertyExists = false;
            boolean cloudEventsPropertyExits = false;
            boolean rewriteFile = false;

            List<String> propertiesFileContentLines;

            try {
                propertiesFileContentLines = FileUtils.readLines(new File(connectorTomlFile));
            } catch (IOException e) {
                LOGGER.error("Unable to open the connector.toml file to read the current properties");
                return;
            }
            for (int i = 0; i < propertiesFileContentLines.size(); i++) {
                String line = propertiesFileContentLines.get(i);
                if(line.contains(ADMINISTRATION_PROPERTY)) {
                    administrationPropertyExists = true;
                } else if(line.contains(MESSAGING_PROPERTY)) {
                    messagingPropertyExists = true;
                } else if(line.contains(CLOUD_EVENTS_PROPERTY)) {
                    cloudEventsPropertyExits = true;
                }
            }

            // Append any missing context section with its default value.
            if (!administrationPropertyExists) {
                rewriteFile = true;
                addProperty(propertiesFileContentLines, ADMINISTRATION_PROPERTY, "enabled = false");
            }

            if (!messagingPropertyExists) {
                rewriteFile = true;
                addProperty(propertiesFileContentLines, MESSAGING_PROPERTY, "enabled = false");
            }

            if (!cloudEventsPropertyExits) {
                rewriteFile = true;
                addProperty(propertiesFileContentLines, CLOUD_EVENTS_PROPERTY, "enabled = true");
            }

            if (rewriteFile&& writePropertiesToFileTomlFile(propertiesFileContentLines)) {
                LOGGER.info("updated the connector TOML properties file to have CDO flags");
            }
    }

    /**
     * Writes a blank line, the header, the value and another blank line, so the value sits on the
     * line directly after the header.
     */
    private void addProperty(List<String> propertiesFileContentLines, String property, String value) {
        propertiesFileContentLines.add("");
        propertiesFileContentLines.add(property);
        propertiesFileContentLines.add(value);
        propertiesFileContentLines.add("");
    }


    /**
     * Settings flags are reset and the enrollment record removed only when the context deletion
     * succeeds. The connector is disabled in both cases, and the result reports only whether the
     * context was deleted.
     */
    public boolean unregisterSSE() {
        boolean unregister = false;
        LOGGER.info("Deleting SSE Cloud Context");
        if (deleteContext(DEFAULT_CONTEXT_ID)) {
            cleanCloudCommunicationSettingsObject();
            // the enrollment record that the cloud services' status reads goes, as the unenrollment's does
            try {
                cloudEnrollmentService.deleteCloudEnrollment();
            } catch (NGFWApplicationException | IllegalStateException e) {
                LOGGER.info("Cloud enrollment not deleted: " + e.getMessage());
            }
            LOGGER.info("Successfully unregistered SSE");
            unregister = true;
        }
        disableSSEConnector();
        return unregister;
    }

    /**
     * Turns off all three service flags on the first stored settings entity and saves it through
     * cloudCommunicationSettingsRepository. With no entities, nothing is written.
     */
    public void cleanCloudCommunicationSettingsObject() {
        EntityList<CloudCommunicationSettings> cloudCommunicationSettings = entityRepository
                .getAll(CloudCommunicationSettings.class, new RepositoryParam());
        if(cloudCommunicationSettings.getEntities().size() != 0) {
            LOGGER.info("Disabling CDO and Telemetry.");
            CloudCommunicationSettings cloudCommSetting = cloudCommunicationSettings.getEntities()
                    .iterator()
                    .next();
            cloudCommSetting.setDefenseOrchestratorEnabled(false);
            cloudCommSetting.setTelemetryEnabled(false);
            cloudCommSetting.setEventToCloudEnabled(false);
            cloudCommunicationSettingsRepository.update(CloudCommunicationSettings.class,
                    cloudCommSetting,
                    new RepositoryParam<>());
        }
    }
}
