/*
 * Seeds the configuration store with the default singleton entities, policies, zones and network
 * objects a fresh device needs, and also reconciles version records and calls remote setup
 * routines through pjbCommunicator. bootstrapEntities runs each step in a fixed order inside one
 * Spring transaction, so its repository writes share that transaction when it is called through
 * the bean proxy. Most steps look up their entity by a fixed UUID, name or count and create it
 * only when it is absent, so rerunning the bootstrap does not duplicate them. The VDB and Snort
 * version records are refreshed on each run. The system-policy calls, the model dependency store
 * and the package-directory chown run every time with no existence check.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.pjb.models.access.CannedFilePolicyData;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemDefinedConfigEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.configdb.ModelGraphRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessDefaultAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.BridgeGroupInterfaceIdInfo;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.DefaultIdentityRule;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.FQDNId;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.ObjectNatRuleContainer;
import com.cisco.ngfw.onbox.models.PolicyRuleIdInfo;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.Time;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.devicesettings.BufferedLogging;
import com.cisco.ngfw.onbox.models.devicesettings.ConsoleLogFilter;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;
import com.cisco.ngfw.onbox.models.enums.CannedFilePolicy;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.PlatformUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DefaultEntityBootstrap extends EntityBootstrap {

    /**
     * Shared prefix for the "already exists" log messages; callers append the rest of the text,
     * including its leading space.
     */
    private static final String THERE_IS_ALREADY_A = "There is already a";

    /**
     * Capture group 1 takes everything after the '=' on the matching line of the VDB conf file, so
     * "CURRENT_APPID_VER=123" yields "123".
     */
    private static final Pattern VDB_APP_ID_PATTERN = Pattern.compile("CURRENT_APPID_VER=(.*)");

    /**
     * Same shape as VDB_APP_ID_PATTERN, but for the NAVL revision line in the same file.
     */
    private static final Pattern VDB_NAVL_PATTERN = Pattern.compile("CURRENT_NAVL_VER=(.*)");

    private static final String ZERO = "0";
    private static final String EMPTY = "";

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    private ManagementEntityService managementEntityService;

    @Autowired
    private DeploymentRepository deploymentRepository;

    @Autowired
    protected SnortRepository snortRepository;

    @Autowired
    public PJBCommunicator pjbCommunicator;

    @Autowired
    protected PlatformUtils platformUtils;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;
    
    @Autowired
    private SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;
    
    @Autowired
    ProcessTaskHelper processTaskHelper;

    /**
     * Path of the VDB conf file that updateVDBVersionObject scans for the AppId and NAVL revision
     * lines; a missing file leaves both revisions empty.
     */
    @Value("${vdbConfFile.location}")
    public String vdbConfFile;
    /**
     * Root under which restorePermissionsOnReqPackages changes ownership of the "pkg/"
     * subdirectory.
     */
    @Value("${cisco.deploy.archive.location}")
    public String deployDirectory;

    @Autowired
    private ModelGraphRepository modelGraphRepository;

    @Autowired
    private NgfwTemplate template;
    
    private static Logger logger = LoggerFactory.getLogger(DefaultEntityBootstrap.class);

    

    /**
     * Remote routine name posted through pjbCommunicator; its JSON reply supplies
     * data.dev_version, data.dev_build and data.date.
     */
    private static final String LOAD_VDB_VERSION = "SF::RNA::Vulnerabilities::GetVDBVersionMap";

    /**
     * Timeout passed to processTaskHelper for the chown command: 60 * 1000 = 60000 ms.
     */
    protected static final int CMD_TIMEOUT_MSECS = 60 * 1000; // 1 minute

    
    /**
     * Runs the steps in this order. createSystemPolicy posts to the remote side before any
     * policies exist locally. createFQDNIdObject also creates the HA objects and stores the model
     * class dependency order, so those run after the network objects. The ownership restore runs
     * last. The deltaBootstrap flag is not read here, so full and delta runs take the same path.
     */
    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
    	logger.info("Starting BootstrapEntities");
        createDefaultManagementEntity();
        createSRUVersionObject();
        createVDBVersionObject();
        createSnortVersionObject();
        createDeploymentInfo();
        createDeployedConfigChecksum();
        createBridgeGroupInterfaceIdInfo();
        createSystemPolicy(pjbCommunicator);
        createSingletonPolicies();
        createFilePolicies();
        createSecurityZones();
        createNetworkObjects();
        createFQDNIdObject();
        restorePermissionsOnReqPackages();
    }

    /**
     * Ensures the FQDN id counter singleton exists at its fixed UUID, then always goes on to the
     * HA configuration and model dependency steps, whether or not the counter was created.
     */
    private void createFQDNIdObject() throws NGFWApplicationException {
	logger.info("Starting createFQDNIdObject");
    	ServiceParam serviceParam = new ServiceParam()
        			.userName("")
				.fromClientRequest(false);
	// Looked up through managementEntityService, not configurationEntityService, and the same
	// service is used to create it below.
	FQDNId fqdnId = managementEntityService.getObjectByUuid(FQDNId.class, "00000010-0000-0000-0000-000000000001", serviceParam);

    	if (null == fqdnId) {
    		fqdnId = new FQDNId();
    		// The counter is seeded only on first creation; an existing counter keeps whatever
    		// value it has reached.
    		fqdnId.setCurrentFqdnId(1000L);
    		fqdnId.setUuid("00000010-0000-0000-0000-000000000001");
    	    managementEntityService.create(FQDNId.class, fqdnId, serviceParam);
    	    logger.info("Created FQDNIdObject with current FQDN id 1000");
    	}
    	// Called here rather than from bootstrapEntities, so any exception from the FQDN lookup or
    	// create above skips the HA setup.
    	createHAConfigurations();
         
        // Not guarded by an existence check: the dependency order is stored again on every
        // bootstrap.
        createModelClassDependencyObj();
    }

    /**
     * Creates an empty BridgeGroupInterfaceIdInfo singleton at its fixed UUID if none is stored.
     * An existing one is left unchanged.
     */
    private void createBridgeGroupInterfaceIdInfo() throws NGFWApplicationException {
        logger.info("Starting createBridgeGroupInterfaceIdInfo");
        ServiceParam serviceParam = new ServiceParam()
                .userName("")
                .fromClientRequest(false);
        BridgeGroupInterfaceIdInfo bridgeGroupInterfaceIdInfo =
                managementEntityService.getObjectByUuid(BridgeGroupInterfaceIdInfo.class,
                        "5762004e-466e-40fc-a027-94b42531c86a", serviceParam);
        if(bridgeGroupInterfaceIdInfo == null) {
            bridgeGroupInterfaceIdInfo = new BridgeGroupInterfaceIdInfo();
            bridgeGroupInterfaceIdInfo.setUuid("5762004e-466e-40fc-a027-94b42531c86a");
            managementEntityService.create(BridgeGroupInterfaceIdInfo.class, 
                    bridgeGroupInterfaceIdInfo, serviceParam);
        } else {
            logger.info("Singleton object of BridgeGroupInterfaceIdInfo is already found in DB.");
        }
    }

	/**
	 * Ensures the default inside and outside zones exist at their fixed UUIDs. A zone is created
	 * only when its UUID is missing, and it never reuses the name of another existing zone.
	 */
	private void createSecurityZones() throws NGFWApplicationException {
		logger.info("Starting createSecurityZones");
		ServiceParam serviceParam = new ServiceParam()
	        			.userName("")
					.fromClientRequest(false);
		
		
		// The UUID, not the name, decides whether the default zone exists. A user-renamed default
		// zone therefore still counts as present and is not recreated.
		SecurityZone insideSecurityZone = configurationEntityService.getObjectByUuid(SecurityZone.class, "90c377e0-b3e5-11e5-8db8-651556da7898", serviceParam);
        if (null == insideSecurityZone) {
            String zoneName = "inside_zone";
            int id=0;
            // Finds the first free name by appending a counter. If "inside_zone" and
            // "inside_zone_1" both exist, id becomes 1 then 2, and the zone is created as
            // "inside_zone_2". The loop variable is reused only as a probe, and a new object is
            // built after the loop.
            while (null != (insideSecurityZone = configurationEntityService.getObjectByName(SecurityZone.class, zoneName, serviceParam))) {
                logger.info(THERE_IS_ALREADY_A+" zone"+" with the default name: " + insideSecurityZone.getName());
                zoneName = "inside_zone"+"_"+(++id);
            }
            insideSecurityZone = new SecurityZone();
            insideSecurityZone.setUuid("90c377e0-b3e5-11e5-8db8-651556da7898");
            insideSecurityZone.setName(zoneName);
            configurationEntityService.create(SecurityZone.class, insideSecurityZone, serviceParam);
            logger.info("Created default inside security zone:" + insideSecurityZone.getName());
        } else if (!"inside_zone".equals(insideSecurityZone.getName())) {
            logger.info(THERE_IS_ALREADY_A+" default inside zone with a non-default name: " + insideSecurityZone.getName());
        } else {
            logger.info(THERE_IS_ALREADY_A+" default inside zone: " + insideSecurityZone.getName());
        }
        
        // Same UUID-first, name-probing logic as the inside zone, with the base name
        // "outside_zone".
        SecurityZone outsideSecurityZone = configurationEntityService.getObjectByUuid(SecurityZone.class, "b1af33e1-b3e5-11e5-8db8-afdc0be5453e", serviceParam);
		if (null == outsideSecurityZone) {
			String zoneName = "outside_zone";
			int id = 0;
			while (null != (outsideSecurityZone = configurationEntityService.getObjectByName(SecurityZone.class, zoneName, serviceParam))) {
				logger.info(THERE_IS_ALREADY_A+" zone"+" with the default name: " + outsideSecurityZone.getName());
				zoneName = "outside_zone" + "_" + (++id);
			}
			outsideSecurityZone = new SecurityZone();
			outsideSecurityZone.setUuid("b1af33e1-b3e5-11e5-8db8-afdc0be5453e");
			outsideSecurityZone.setName(zoneName);
			configurationEntityService.create(SecurityZone.class, outsideSecurityZone, serviceParam);
			logger.info("Created default outside security zone:" + outsideSecurityZone.getName());
		} else if (!"outside_zone".equals(outsideSecurityZone.getName())) {
			logger.info(THERE_IS_ALREADY_A+" default outside zone with a non-default name: " + outsideSecurityZone.getName());
		} else {
			logger.info(THERE_IS_ALREADY_A+" default outside zone: " + outsideSecurityZone.getName());
		}
        
	}
	/**
	 * Creates the DeploymentInfo record only when the lookup at its fixed UUID finds nothing.
	 * Unlike the other singletons, it is written through deploymentRepository.createDeploymentInfo
	 * and no UUID is set on it here.
	 */
	private void createDeploymentInfo() throws NGFWApplicationException {
	    ServiceParam serviceParam = new ServiceParam()
        			.userName("")
				.fromClientRequest(false);
	    DeploymentInfo deploymentInfo = managementEntityService.getObjectByUuid(DeploymentInfo.class, "00000002-0000-0000-0000-000000000001", serviceParam);
        if(null != deploymentInfo) {
            logger.info(THERE_IS_ALREADY_A+" default DeploymentInfo.");
        }else {
            deploymentInfo = new DeploymentInfo();
            // A newly created DeploymentInfo starts with forceDeployment set to TRUE; an existing
            // record keeps its current flag.
            deploymentInfo.setForceDeployment(Boolean.TRUE);
            deploymentRepository.createDeploymentInfo(deploymentInfo);
            logger.info("Created DeploymentInfo:" + deploymentInfo);
        }
    }
    /**
     * Creates all the singleton ( only one object exist in DB )objects
     * @throws NGFWApplicationException
     */
    private void createSingletonPolicies() throws NGFWApplicationException {
        // Each block below follows the same pattern: look up by a fixed UUID, or for device log
        // settings by count, log if found, otherwise build and create the default. A failure in
        // any create propagates and stops the remaining blocks.
        logger.info("Starting createSingletonPolicies");
        ServiceParam serviceParam = new ServiceParam()
                    .userName("")
                    .fromClientRequest(false);
        //PolicyRuleIdInfo
        PolicyRuleIdInfo policyRuleIdInfo = managementEntityService.getObjectByUuid(PolicyRuleIdInfo.class,      "a90d1410-c9dd-11e5-9eea-b1b15ae3d187", serviceParam);
        if(null != policyRuleIdInfo) {
            logger.info(THERE_IS_ALREADY_A + " default policyRuleIdInfo.");
        }else {
            policyRuleIdInfo = new PolicyRuleIdInfo();
            policyRuleIdInfo.setUuid("a90d1410-c9dd-11e5-9eea-b1b15ae3d187");
            managementEntityService.create(PolicyRuleIdInfo.class, policyRuleIdInfo, serviceParam);
        }
        
        //AccessPolicy
        AccessPolicy accessPolicy = configurationEntityService.getObjectByUuid(AccessPolicy.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", serviceParam);
        if (null != accessPolicy) {
            logger.info("There is already a {}", "NGFW-Access-Policy");
        } else {
            accessPolicy = new AccessPolicy();
            accessPolicy.setName("NGFW-Access-Policy");
            accessPolicy.setUuid("c78e66bc-cb57-43fe-bcbf-96b79b3475b3");
            AccessDefaultAction defaultAction = new AccessDefaultAction();
            // A new access policy's default action denies traffic and logs nothing. An existing
            // policy's default action is not touched.
            defaultAction.setAction(AccessControlRuleBase.AcRuleAction.DENY);
            defaultAction.setEventLogAction(AccessControlRuleBase.EventLogAction.LOG_NONE);
            accessPolicy.setDefaultAction(defaultAction);
            configurationEntityService.create(AccessPolicy.class, accessPolicy, serviceParam);
        }
        
        //ManualNatRuleContainer
        ManualNatRuleContainer beforeAutoNatPolicy = configurationEntityService.getObjectByUuid(ManualNatRuleContainer.class, "a47cb8f5-fe55-11e4-8e99-21ddc284130f", serviceParam);
        if (null != beforeAutoNatPolicy) {
            logger.info("There is already a {}", "NGFW-Before-Auto-NAT-Policy");
        } else {
            beforeAutoNatPolicy = new ManualNatRuleContainer();
            beforeAutoNatPolicy.setName("NGFW-Before-Auto-NAT-Policy");
            // The two manual NAT containers differ only in afterAuto: false for the before-auto
            // container, true for the after-auto one.
            beforeAutoNatPolicy.setAfterAuto(false);
            beforeAutoNatPolicy.setUuid("a47cb8f5-fe55-11e4-8e99-21ddc284130f");
            configurationEntityService.create(ManualNatRuleContainer.class, beforeAutoNatPolicy, serviceParam);
        }
        
        ManualNatRuleContainer afterAutoNatPolicy = configurationEntityService.getObjectByUuid(ManualNatRuleContainer.class, "a47cb8f6-fe55-11e4-8e99-4bad715b45e7", serviceParam);
        if (null != afterAutoNatPolicy) {
            logger.info("There is already a {}", "NGFW-After-Auto-NAT-Policy");
        } else {
            afterAutoNatPolicy = new ManualNatRuleContainer();
            afterAutoNatPolicy.setName("NGFW-After-Auto-NAT-Policy");
            afterAutoNatPolicy.setAfterAuto(true);
            afterAutoNatPolicy.setUuid("a47cb8f6-fe55-11e4-8e99-4bad715b45e7");
            configurationEntityService.create(ManualNatRuleContainer.class, afterAutoNatPolicy, serviceParam);
        }
        
      //ObjectNatRuleContainer
        ObjectNatRuleContainer objectNatRuleContainer = configurationEntityService.getObjectByUuid(ObjectNatRuleContainer.class, "a47ce008-fe55-11e4-8e99-4dd96c3782ed", serviceParam);
        if (null != objectNatRuleContainer) {
            logger.info("There is already a {}", "NGFW-Auto-NAT-Policy");
        } else {
            objectNatRuleContainer = new ObjectNatRuleContainer();
            objectNatRuleContainer.setName("NGFW-Auto-NAT-Policy");
            objectNatRuleContainer.setUuid("a47ce008-fe55-11e4-8e99-4dd96c3782ed");
            configurationEntityService.create(ObjectNatRuleContainer.class, objectNatRuleContainer, serviceParam);
        }
        
        //DeviceLogSetting
        EntityList<DeviceLogSettings> settingsList = configurationEntityService.getAll(DeviceLogSettings.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        // Device log settings have no fixed UUID, so their existence is judged by count. With one
        // or more stored, they are only patched for a missing buffered-logging section, and no new
        // object is created.
        if(null!=settingsList && 0<settingsList.getCount()) {
            setDefaultDeviceLogSettingsIfNeeded(settingsList, serviceParam);
        } else {
            logger.info("Creating default device log settings");
            DeviceLogSettings  deviceLogSettings = new DeviceLogSettings();
            deviceLogSettings.setSyslogServerLogFilter(new SyslogServerLogFilter(false));
            // The cast reads a JVM system property. equalsIgnoreCase returns false for a null
            // argument, so when the property is unset the platform log level keeps the
            // SyslogServerLogFilter default.
            if ("ssp-platform".equalsIgnoreCase((String)System.getProperties().get("application.hwprofile"))) {
                deviceLogSettings.getSyslogServerLogFilter().getDataLogging().setPlatformLogLevel(SeverityLogLevelType.EMERGENCY);
            }
            deviceLogSettings.setConsoleLogFilter(new ConsoleLogFilter(false));
            deviceLogSettings.setBufferedLogging(new BufferedLogging(false));
            deviceLogSettings.setName("Device-Log-Settings");
            configurationEntityService.create(DeviceLogSettings.class, deviceLogSettings, serviceParam);
        }
        
        //IdentityPolicy
        IdentityPolicy identityPolicy = configurationEntityService.getObjectByUuid(IdentityPolicy.class, "a47ce009-fe55-11e4-8e99-63572aa3b97d", serviceParam);
        if (null != identityPolicy) {
            logger.info("There is already a default identity Policy:NGFW-Default-Identity-Policy");
        } else {
            logger.info("Starting Default Identity Rule bootstrap");
            DefaultIdentityRule defaultIdentityRule = new DefaultIdentityRule();
            // The default identity rule is built in memory and saved only as part of the identity
            // policy below; it has no separate create call.
            defaultIdentityRule.setAuthAction(AuthAction.PASSIVE);
            logger.info("Done Default Identity Rule bootstrap");
            logger.info("Starting Default Identity Policy bootstrap");
            identityPolicy = new IdentityPolicy();
            identityPolicy.setName("NGFW-Default-Identity-Policy");
            // Fixed port value set only on a newly created identity policy. The certificate is
            // left null, and an existing policy keeps its own values.
            identityPolicy.setActiveAuthPort(885);
            identityPolicy.setActiveAuthCertificate(null);
            identityPolicy.setUuid("a47ce009-fe55-11e4-8e99-63572aa3b97d");
            identityPolicy.setDefaultIdentityRule(defaultIdentityRule);
            configurationEntityService.create(IdentityPolicy.class, identityPolicy, serviceParam);
            logger.info("Done Default Identity Policy bootstrap");
        }        
        
        //StaticRouteEntryContainer
        StaticRouteEntryContainer staticRouteEntryContainer = configurationEntityService.getObjectByUuid(StaticRouteEntryContainer.class, "a47ce00b-fe55-11e4-8e99-2742f8625c8f", serviceParam);
        // This singleton and the DHCP server container below are created empty, with only a fixed
        // UUID and a name.
        if (null != staticRouteEntryContainer) {            
            logger.info(THERE_IS_ALREADY_A+" StaticRouteEntryContainer.");
        } else {
            staticRouteEntryContainer = new StaticRouteEntryContainer();
            staticRouteEntryContainer.setUuid("a47ce00b-fe55-11e4-8e99-2742f8625c8f");
            staticRouteEntryContainer.setName("Static-Route-Entry-Container");
            configurationEntityService.create(StaticRouteEntryContainer.class, staticRouteEntryContainer, serviceParam);
        }
        
        
        //DHCPServerContainer
        DHCPServerContainer dhcpServerContainer = configurationEntityService.getObjectByUuid(DHCPServerContainer.class, "a47ce00c-fe55-11e4-8e99-f73968181bfd", serviceParam);
        
        if (null != dhcpServerContainer) {            
            logger.info(THERE_IS_ALREADY_A + " dhcpServerContainer.");
        } else {
            dhcpServerContainer = new DHCPServerContainer();
            dhcpServerContainer.setUuid("a47ce00c-fe55-11e4-8e99-f73968181bfd");
            dhcpServerContainer.setName("DHCP-Server-Container");
            configurationEntityService.create(DHCPServerContainer.class, dhcpServerContainer, serviceParam);
        }
    }

    /**
     * Backfills the buffered-logging section on existing device log settings. Each entity whose
     * BufferedLogging is null gets a new BufferedLogging(false) and is saved with its own update
     * call. Entities that already have one are not written, and their other sections are left as
     * they are.
     */
    private void setDefaultDeviceLogSettingsIfNeeded(EntityList<DeviceLogSettings> settingsList,
            ServiceParam serviceParam) throws NGFWApplicationException {
        for (DeviceLogSettings logSettings : settingsList.getEntities()) {
            if (logSettings.getBufferedLogging() == null) {
                logger.info("Creating default device log settings");
                logSettings.setBufferedLogging(new BufferedLogging(false));
                configurationEntityService.update(DeviceLogSettings.class, logSettings, serviceParam);
            }
        }
    }

    /**
     * Creates the canned file policies locally and then registers four of them on the remote side.
     * The whole step, remote call included, is skipped when any FilePolicy already exists, so the
     * remote call happens only on the run that creates the local ones.
     */
    private void createFilePolicies() throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);
        EntityList<FilePolicy> el = configurationEntityService.getAll(
                FilePolicy.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        if (null != el && 0 < el.getCount()) {
            logger.info(THERE_IS_ALREADY_A + " FilePolicy.");
        } else {
            logger.info("Starting to create File policies");
            // One FilePolicy per CannedFilePolicy enum constant. The constructor takes its data
            // from the constant, and the log line prints that constant's UUID.
            for(CannedFilePolicy entry: CannedFilePolicy.values()) {
                FilePolicy filePolicy = new FilePolicy(entry);
                logger.info("Creating file policy with uuid " + entry.getUuid());
                configurationEntityService.create(FilePolicy.class, filePolicy, serviceParam);
            }
            logger.info("Done creating File policies in Neo4J");
            //create file policy in Perl side
            logger.info("Starting creation of FilePolicies on Perl side");
            try {
                ObjectMapper mapper = new ObjectMapper();
                ObjectWriter ow = mapper.writerWithDefaultPrettyPrinter();
                // The remote list is built separately from the loop above and holds exactly these
                // four constants, in this order, whatever the number of enum constants.
                CannedFilePolicyData[] filePolicies = new CannedFilePolicyData[4];
                //Now create the CannedFilePolicies
                filePolicies[0] = new CannedFilePolicyData(CannedFilePolicy.BLOCK_MALWARE_ALL);
                filePolicies[1] = new CannedFilePolicyData(CannedFilePolicy.CLOUD_LOOKUP_ALL);
                filePolicies[2] = new CannedFilePolicyData(CannedFilePolicy.BLOCK_OFFICE_DOCUMENTS_PDF_UPLOAD_BLOCK_MALWARE_OTHERS);
                filePolicies[3] = new CannedFilePolicyData(CannedFilePolicy.BLOCK_OFFICE_DOCUMENTS_UPLOAD_BLOCK_MALWARE_OTHERS);
                // Jackson serialises the array as a pretty-printed JSON array, which is posted as
                // the request body.
                String parameters = ow.writeValueAsString(filePolicies);
                logger.debug(parameters);
                String response = pjbCommunicator.post("SF::Files::FilePolicy::createCannedFilePolicies", parameters);
                // A null or empty reply is accepted silently. A non-empty reply must parse as
                // JSON, or readTree throws and the catch below reports the failure.
                if(response != null && response.length() > 0){
                    JsonNode node = mapper.readTree(response);
                    logger.info("received response from PJB for creation of file policies " + node.toString());
                }
            } catch (Exception ex) {
                // Any exception from serialising, posting or parsing is logged and rethrown
                // wrapped in ApplicationException and then NGFWApplicationException, which stops
                // bootstrapEntities at this step.
                logger.error("Exception occurred while creating file policies on Perl", ex);
                MessageData msg = new MessageData("Exception occured while creating file policies on Perl", new String[0]);
                ApplicationException appEx = new ApplicationException(msg, ex);
                throw new NGFWApplicationException(appEx);
            }
        }
    }
    
    /**
     * Creates the GeolocationVersion singleton at its fixed UUID and one
     * SecurityIntelligenceFeedsInfo object if none is stored; existing objects are left unchanged.
     */
    private void createDefaultManagementEntity() throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam()
        			.userName("")
				.fromClientRequest(false);
        
        GeolocationVersion geolocation = configurationEntityService.getObjectByUuid(GeolocationVersion.class,"e2822936-b3ff-11e5-b2b0-75809939b187", serviceParam);
        if(null != geolocation) {
            logger.info(THERE_IS_ALREADY_A+" GeolocationVersion.");
        }else {
            logger.info("Starting creating geolocation db");
            geolocation = new GeolocationVersion();
            geolocation.setUuid("e2822936-b3ff-11e5-b2b0-75809939b187");            
            configurationEntityService.create(GeolocationVersion.class, geolocation, serviceParam);
        }
        
        // The feeds-info object has no fixed UUID here, so its presence is judged by count through
        // managementEntityService.
        EntityList<SecurityIntelligenceFeedsInfo> siLastUpdateList = managementEntityService.getAll(SecurityIntelligenceFeedsInfo.class, serviceParam);
        // Creates only when the count is below 1. With one or more stored, nothing is added, so at
        // most one object is created per run.
        if (1 > siLastUpdateList.getCount()) {
            logger.info("Creating a Security Intelligence Feeds Info object.");
            SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = new SecurityIntelligenceFeedsInfo();
            managementEntityService.create(SecurityIntelligenceFeedsInfo.class, securityIntelligenceFeedsInfo, serviceParam);
            logger.info("Created Security Intelligence Feeds Info Object " + securityIntelligenceFeedsInfo);
        } else {
            logger.info(THERE_IS_ALREADY_A+" Security Intelligence Feeds Info Object.");
        }
    }

   /**
    * Static and passed its communicator, so it uses no instance state. It makes two remote calls
    * in sequence, and a failure in the first throws before the second is attempted.
    */
   private static void createSystemPolicy(PJBCommunicator pjbCommunicator) throws NGFWApplicationException {
        logger.info("Starting to create Default System policy on Perl Side");
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Posted on every bootstrap with an empty body; there is no local check for an
            // existing policy.
            String response = pjbCommunicator.post("SF::SystemPolicy::getDefaultPolicy", "");
            // The reply is parsed only to log it. An empty reply is skipped, and a non-JSON reply
            // makes readTree throw, which is wrapped and rethrown.
            if(response != null && response.length() > 0) {
                JsonNode node = mapper.readTree(response);
                logger.debug("Received response from PJB for creation of Default System policy " + node.toString());
            }
        }catch (Exception ex) {
            logger.error("Exception occured while creating default System policy on Perl",ex);
            MessageData msg = new MessageData("Exception occured while creating Default System Policy on Perl",
                    new String[0]);
            ApplicationException appEx = new ApplicationException(msg, ex);
            throw new NGFWApplicationException(appEx);
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Second remote call, made only if the first succeeded; it follows the same
            // empty-body, parse-to-log and wrap-on-failure handling.
            String response = pjbCommunicator.post("SF::SystemPolicy::saveHTTPAccessListToEO", "");
            if (response != null && response.length() > 0) {
                JsonNode node = mapper.readTree(response);
                logger.debug("Received response from PJB for saving HTTP Access List to EO " + node.toString());
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while saving HTTP Access List to EO on Perl", ex);
            MessageData msg = new MessageData("Exception occurred while saving HTTP Access List to EO on Perl on Perl",
                    new String[0]);
            ApplicationException appEx = new ApplicationException(msg, ex);
            throw new NGFWApplicationException(appEx);
        }
    }

    /**
     * Ensures the two catch-all network objects exist. Unlike most singletons here, they are
     * matched by name, not UUID.
     */
    private void createNetworkObjects() throws NGFWApplicationException {
    	ServiceParam serviceParam = new ServiceParam()
				.userName("")
				.fromClientRequest(false);

    	// Any existing NetworkObject named "any-ipv4", including a user-created one, counts as
    	// present and blocks creation of the system-defined default.
    	NetworkObject newNetworkv4 = configurationEntityService.getObjectByName(NetworkObject.class, "any-ipv4", serviceParam);
        if(null != newNetworkv4) {
            logger.info("There is already a {} instance", "any-ipv4");
        }else {
            newNetworkv4 = new NetworkObject();
            newNetworkv4.setSubType(NetworkObjectType.NETWORK);
            // A /0 prefix matches every IPv4 address. The IPv6 object below uses "::/0" for every
            // IPv6 address.
            newNetworkv4.setValue("0.0.0.0/0");
            newNetworkv4.setName("any-ipv4");
            newNetworkv4.setIsSystemDefined(Boolean.TRUE);
            
            configurationEntityService.create(NetworkObject.class, newNetworkv4, serviceParam);
        }

        NetworkObject newNetworkv6 = configurationEntityService.getObjectByName(NetworkObject.class, "any-ipv6", serviceParam);
        if(null != newNetworkv6) {
            logger.info("There is already a {} instance", "any-ipv6");
        } else {
        	newNetworkv6 = new NetworkObject();
            newNetworkv6.setSubType(NetworkObjectType.NETWORK);
            newNetworkv6.setValue("::/0");
            newNetworkv6.setName("any-ipv6");
            newNetworkv6.setIsSystemDefined(Boolean.TRUE);
        	configurationEntityService.create(NetworkObject.class, newNetworkv6, serviceParam);
        }
    }

    /**
     * Creates the Rule Update (SRU) version singleton if it does not exist yet.
     */
    private void createSRUVersionObject()
            throws NGFWApplicationException {

        // Both the lookup and the create use this ServiceParam, so the existence check and the
        // write go through configurationEntityService in the same way.
        ServiceParam serviceParam = new ServiceParam()
    			.userName("")
			.fromClientRequest(false);
        // Only existence is checked. An existing Rule Update version object is not refreshed,
        // unlike VDBVersion.
        SRUVersion sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", serviceParam);
        if (null != sruVersionObj) {
            logger.info("There is already a Rule Update Version.");
        } else {
            sruVersionObj = new SRUVersion();
            sruVersionObj.setUuid("00000003-0000-0000-0000-000000000001");
            configurationEntityService.create(SRUVersion.class, sruVersionObj, serviceParam);
            logger.info("Created Rule Update Version object " + sruVersionObj);
        }
    }
  /**
   * Fills the given VDBVersion in place and returns that same object. The version, build and
   * release date come from the remote LOAD_VDB_VERSION reply, and the AppId and NAVL revisions
   * come from the conf file. Each source is handled on its own, so a failed remote call still lets
   * the file values be set, and the reverse.
   */
  public VDBVersion updateVDBVersionObject(VDBVersion vdbVersion){


          // Posted with an empty body; the reply is expected to be JSON with a "data" object.
          String returncode = pjbCommunicator.post(LOAD_VDB_VERSION, "");


          logger.info(LOAD_VDB_VERSION + " Returned value: " + returncode);

          // When the reply is null or empty, the three version fields are left as they were. A new
          // object keeps its defaults, and an existing one keeps its stored values.
          if (returncode != null && returncode.length() > 0) {
              // Each field is read with its own JsonPath.parse of the same reply string.
              Object obj = JsonPath.parse(returncode).read("$.data.dev_version");
              // A null value becomes the string "0". Any other value is turned into text by
              // concatenation, so a numeric 300 becomes "300".
              String vdbCurrentVersion = null == obj ? "0" : obj + "";

              obj = JsonPath.parse(returncode).read("$.data.dev_build");
              String vdbCurrentBuild = null == obj ? "0" : obj + "";

              obj = JsonPath.parse(returncode).read("$.data.date");
              String vdbReleaseDate = null == obj ? "0" : obj + "";


              vdbVersion.setVdbCurrentVersion(vdbCurrentVersion);
              vdbVersion.setVdbCurrentBuild(vdbCurrentBuild);
              vdbVersion.setVdbReleaseDate(vdbReleaseDate);
          } else {
              logger.error("PJB call to fetch the VDB Version info was not successful.");
          }

          // Starts as EMPTY so that, when the file is missing, the revisions are still written as
          // empty strings rather than left at their old values.
          String vdbAppIDRevision = EMPTY;
          String vdbNavlRevision = EMPTY;
          File file = new File(vdbConfFile);
          // isFile is false both for a missing path and for a directory, and either case takes the
          // error branch.
          if(file.isFile()) {
              logger.info("Updating VDB AppId/NAVL versions from: " + vdbConfFile);
              // The file is opened twice, once per pattern, and each read returns capture group 1
              // of the matching line.
              vdbAppIDRevision = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(vdbConfFile, true), VDB_APP_ID_PATTERN, 1);
              vdbNavlRevision = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(vdbConfFile, true), VDB_NAVL_PATTERN, 1);
          } else {
              logger.error("Unable to find the vdb.conf file: " + vdbConfFile);
          }
          // A null result from readText, such as when no line matches, is stored as EMPTY, so
          // these two fields are never set to null here.
          vdbVersion.setAppIDRevision(null==vdbAppIDRevision ? EMPTY : vdbAppIDRevision);
          vdbVersion.setNavlRevision(null==vdbNavlRevision ? EMPTY : vdbNavlRevision);
          return vdbVersion;

  }
  /**
   * Unlike most bootstrap steps, this one refreshes an existing VDBVersion from the remote reply
   * and the conf file on every run. It creates the record at its fixed UUID only when absent.
   */
  private void createVDBVersionObject() throws NGFWApplicationException {
      ServiceParam serviceParam = new ServiceParam()
    			.userName("")
			.fromClientRequest(false);
      VDBVersion vdbVersion = configurationEntityService.getObjectByUuid(VDBVersion.class, "00000003-0000-0000-0000-000000000002", serviceParam);

      if(null != vdbVersion){
          logger.info( THERE_IS_ALREADY_A+" VDBVersion.");

          // The refreshed object is written back with update. Fields that updateVDBVersionObject
          // leaves untouched, such as the version fields after a failed remote call, keep their
          // stored values.
          vdbVersion=updateVDBVersionObject(vdbVersion);
          configurationEntityService.update(VDBVersion.class, vdbVersion, serviceParam);
          logger.info("Updated VDBVersion from package: " + vdbVersion.getVdbCurrentVersion() + "-" + vdbVersion.getVdbCurrentBuild() + " Rel Date:" + vdbVersion.getVdbReleaseDate());
      }
      else {
          // The UUID is set before the refresh so the object created below carries the fixed
          // identifier that the lookup above uses.
          vdbVersion =new VDBVersion();
          vdbVersion.setUuid("00000003-0000-0000-0000-000000000002");
          vdbVersion=updateVDBVersionObject(vdbVersion);
          configurationEntityService.create(VDBVersion.class, vdbVersion, serviceParam);
          logger.info("Initialized VDBVersion from package: " + vdbVersion.getVdbCurrentVersion() + "-" + vdbVersion.getVdbCurrentBuild() + " Rel Date:" + vdbVersion.getVdbReleaseDate());
      }

  }
    /**
     * Creates the HA configuration and failover-criteria singletons at their fixed UUIDs. Both
     * lookups go through configurationEntityService, but the creates bypass it and go to two
     * different repositories.
     */
    private  void createHAConfigurations() throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam()
    			.userName("")
			.fromClientRequest(false);
       
        HAConfiguration haConfiguration = configurationEntityService.getObjectByUuid(HAConfiguration.class,  "76ha83ga-c872-11f2-8be8-8e45bb1943c0" , serviceParam);
        if(null == haConfiguration) {
       	 haConfiguration = new HAConfiguration();
      	 haConfiguration.setName("HA");
      	 haConfiguration.setUuid("76ha83ga-c872-11f2-8be8-8e45bb1943c0");
      	 // Written through systemDefinedConfigEntityRepository with a fresh RepositoryParam, not
      	 // through the serviceParam used for the lookup.
      	 systemDefinedConfigEntityRepository.create(HAConfiguration.class, haConfiguration, new RepositoryParam());
      	 logger.info("Created HAConfiguration object " + haConfiguration);
         } else {
       	 logger.info("HAConfiguration object already exists");
         }
        // Handled independently of the HAConfiguration above, so either object can be created on a
        // run where the other already exists.
        HAFailoverConfiguration haFailoverConfiguration = configurationEntityService.getObjectByUuid(HAFailoverConfiguration.class,  "c3751de1-d7f7-11e6-a1b7-91f07978d342" , serviceParam);
        if(null == haFailoverConfiguration) {
            haFailoverConfiguration = new HAFailoverConfiguration();
            haFailoverConfiguration.setUuid("c3751de1-d7f7-11e6-a1b7-91f07978d342");			
	   // All four timers are stored as millisecond values: peer poll 1000, peer hold 15000,
	   // interface poll 5000 and interface hold 25000.
	   Time polltime= new Time();
	   polltime.setValue(1000L);
	   polltime.setTimeUnit(TimeUnit.MILLISECONDS);
    	   haFailoverConfiguration.setPeerPollTime(polltime);
    	   Time holdTime=new Time();
    	   // The peer hold time is 15 times the peer poll time (15000 / 1000). The interface hold
    	   // time below is 5 times the interface poll time (25000 / 5000).
    	   holdTime.setValue(15000L);
    	   holdTime.setTimeUnit(TimeUnit.MILLISECONDS);
    	   haFailoverConfiguration.setPeerHoldTime(holdTime);
    	   Time interfacePollTime =new Time();
    	   interfacePollTime.setValue(5000L);
    	   interfacePollTime.setTimeUnit(TimeUnit.MILLISECONDS);
    	   haFailoverConfiguration.setInterfacePollTime(interfacePollTime);
    	   Time interfaceHoldTime=new Time();
    	   interfaceHoldTime.setValue(25000L);
    	   interfaceHoldTime.setTimeUnit(TimeUnit.MILLISECONDS);
    	   haFailoverConfiguration.setInterfaceHoldTime(interfaceHoldTime);
    	   // The threshold of 1 is read together with the NUMBER unit set on the next line.
    	   haFailoverConfiguration.setInterfaceFailureThreshold(1);
    	   haFailoverConfiguration.setInterfaceFailureUnit(HAFailoverConfiguration.InterfaceFailureUnits.NUMBER);
            // Created directly in configurationEntityRepository, unlike the HAConfiguration, which
            // goes to the system-defined repository.
            configurationEntityRepository.create(HAFailoverConfiguration.class, haFailoverConfiguration, new RepositoryParam());
            logger.info("Created HAFailoverCriteria object " + haFailoverConfiguration);
    	   
        } else {
       	 logger.info("HAFailoverCriteria object already exists");
         }

   }
    /**
     * Creates or updates the singleton object that tracks the installed Snort version and package.
     * @throws NGFWApplicationException
     * 
     */
    private void createSnortVersionObject() throws NGFWApplicationException{
        // Read the installed version of Snort 
        RepositoryParam param = new RepositoryParam().userName("").fromClientRequest(false);
        // Defaults used when the disk read fails. If only getSnortPackage throws, the version
        // already read is kept and only the package stays EMPTY.
        String installedSnortVersion = EMPTY;
        String snortPackage = EMPTY;
        // Read failures are logged and not rethrown, so the comparison below still runs with
        // whatever values were obtained.
        try {
            installedSnortVersion = snortRepository.getInstalledSnortVersion(param);
            snortPackage = snortRepository.getSnortPackage();
            logger.info("Retrieved Snort Version from disk: " + installedSnortVersion);
        } catch (ApplicationException ex) {
            logger.error("Unable to retrieve installed Snort Version from disk: " + ex.getMessage());
        }
        // -- Check for changes
        try {
            // Repository failures in this block are also logged and swallowed, so this step never
            // stops bootstrapEntities.
            SnortVersion snortVersion = snortRepository.getSnortVersion(param);
            // Writes when no record is stored, or when either installed value is non-null and
            // differs from the stored one. For example, stored version "X" with installed "Y"
            // triggers setCurrentSnortVersion. A null installed value never counts as a difference
            // for its own field.
            if (null == snortVersion || 
                ( null != installedSnortVersion && !installedSnortVersion.equals(snortVersion.getSnortVersion())) ||
                ( null != snortPackage && !snortPackage.equals(snortVersion.getSnortPackage()))) 
                {
                    snortRepository.setCurrentSnortVersion(installedSnortVersion, snortPackage, param);
                    logger.info("Updated Snort Version in DB");
            }
        } catch (ApplicationException ex) {
            logger.error("Unable to set current Snort Version:" + installedSnortVersion + " " + ex.getMessage());
        }
    }

    /**
     * Creates the DeployedConfigChecksum singleton without seeding any checksum values.
     * @throws NGFWApplicationException 
     */
    private void createDeployedConfigChecksum() throws NGFWApplicationException {
        // Unlike the other steps, this ServiceParam sets no user name; it is used for both the
        // lookup and the create.
        ServiceParam param = new ServiceParam().fromClientRequest(false);
        // Existence is checked only by the fixed UUID. An existing checksum object is left as it
        // is, and no fields are reset.
        if( null == configurationEntityService.getObjectByUuid(DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param) )
        {
            logger.info( "Creating DeployedConfigChecksum object" );
            
            DeployedConfigChecksum checksum = new DeployedConfigChecksum();
            checksum.setUpdatedFrom( null );
            checksum.setUuid( "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6" );
            configurationEntityService.create( DeployedConfigChecksum.class, checksum, param );
        }
        else
        {
            logger.info( "Existing DepoyedConfigChecksum object was found" );
        }
    }

    /**
     * Delegates to modelGraphRepository on every call, with no existence check; it is reached only
     * through createFQDNIdObject.
     */
    private void createModelClassDependencyObj(){
        modelGraphRepository.storeModelClassDependencyOrder();
        logger.info("Created model class dependency object");
    }
    /**
     * Runs a recursive ownership change on the package directory under deployDirectory on every
     * bootstrap. A non-zero exit is only logged and does not stop the bootstrap.
     */
    private void restorePermissionsOnReqPackages(){
        final String CHOWN = "/bin/chown";
        final String SUDO = "/usr/bin/sudo";
        final String RECURSIVE = "-R";
        final String WWW_WWW = "www:www";
        final String PKG_DIR = "pkg/";
        // The command is passed as an argument array, so deployDirectory + "/pkg/" is handed to
        // chown as one argument even if the path contains spaces.
        String[] chownCmd = {SUDO, CHOWN, RECURSIVE, WWW_WWW, deployDirectory + "/" + PKG_DIR};
        // Waits at most CMD_TIMEOUT_MSECS (60000 ms) for the command.
        ProcessResponse response = processTaskHelper.executeWithTimeout(chownCmd, CMD_TIMEOUT_MSECS, true);
        // On a non-zero exit code, each collected output line is logged as a separate error entry,
        // and nothing is rethrown.
        if(response.getExitCode() != 0) {
            logger.error("Failed to chown for the required packages directory");
            for(String line: response.getResult()){
                logger.error("Failure output: " + line);
            }
        }
    }
}
