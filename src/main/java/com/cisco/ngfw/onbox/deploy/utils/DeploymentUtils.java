/*
 * Provides the helpers that the deployment flow shares. They read and persist deployment status,
 * messages and the last deployed Lina config checksum, using Spring transactions. They ask
 * config-dispatcher for checksums and readiness, resolve LDAP realm hostnames, and prune old
 * package, HA sync, lsp and fdm directories on disk. Instance methods depend on injected
 * repositories and @Value paths, while the static helpers need no injection.
 * getDeployFrameworkVersion loads the deploy config YAML into deployConfigMap, and
 * getLinaOnlyDeploymentFlag and getSnortDeltaDeploymentFlag read that cached map, so both return
 * their defaults until the file has been loaded.
 */
package com.cisco.ngfw.onbox.deploy.utils;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.ha.HaNeo4jToSqliteExportService;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.constants.MultiDeviceDeployType;
import com.cisco.ngfw.onbox.deploy.ApplyerVersionInfoTableExporter;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.LinaDbTablePopulator;
import com.cisco.ngfw.onbox.deploy.RequiredPackagesDeployExporter;
import com.cisco.ngfw.onbox.deploy.RsyncUtils;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.JoinHAStatus;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HANodeRole;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherCommunicatorUtil;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.yaml.snakeyaml.Yaml;

public class DeploymentUtils {

    /**
     * Name of the SQLite file inside each per-transaction directory under deployDbDir;
     * checkForHABreakStandby opens <deployDbDir>/<transactionId>/policy_deployment.db.
     */
    public static final String POLICY_DEPLOYMENT_DB = "policy_deployment.db";

    /**
     * getDeployFrameworkVersion accepts only these two exact strings from the YAML file; any other
     * value falls back to DEFAULT_DEPLOY_FRAMEWORK.
     */
    public static final String DEPLOY_FRAMEWORK_1_0 = "1.0";
    public static final String DEPLOY_FRAMEWORK_2_0 = "2.0";
    public static final String DEFAULT_DEPLOY_FRAMEWORK = "2.0";
    /**
     * Key looked up in the YAML map; its value is cast to String, so it has to load from YAML as a
     * string.
     */
    public static final String DC_CONFIG_FILE_DEPLOY_FRAMEWORK_KEY = "deployment_framework_version";
    /**
     * Read by getLinaOnlyDeploymentFlag and cast to String before Boolean.parseBoolean, so the
     * YAML value has to load as a string such as "true".
     */
    public static final String ENABLE_LINA_ONLY_DEPLOYMENT = "enable_lina_only_deployment";
    /**
     * Read by getSnortDeltaDeploymentFlag and cast to Integer; only the value 1 enables delta
     * apply once the key is present.
     */
    public static final String ENABLE_SNORT_DELTA_DEPLOYMENT = "ngfw_delta_snort_apply";
    /**
     * Kept by cleanupOldVdbAndSruPackages even though it sits among the prunable packages.
     */
    private static final String GEO_DB_UPDATE_FILE = "GeoDB_Update.sh.REL.tar";

    /* SRU version pattern. e.g. lsp-rel-20170818-1558.tar */
    private static Pattern SRU_VERSION_INFO = Pattern.compile("\\S*-\\S*-(\\d*-\\d*).\\S*.tar");

    /**
     * Directory whose lsp tar packages cleanUpOldLspAndSymlinks thins down to the newest one; it
     * is relocated with Util.relocate before use.
     */
    @Value("${sru.packageDir}")
    String SRUPackageDir;

    /**
     * Root that cleanUpFdmDirectory uses to build both the fdm directory path and the
     * current-policy-bundle.tgz path; it is used without relocation there.
     */
    @Value("${cisco.deploy.archive.location}")
    public String deployDirectory;

    /**
     * Parent of the per-transaction directories, each named by its transaction id and holding
     * policy_deployment.db.
     */
    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    public String deployDbDir;

    /**
     * Directory scanned by cleanupOldVdbAndSruPackages after Utils.relocateFile; every entry in it
     * is either kept by name or deleted.
     */
    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;
    
    /**
     * Landing directory for HA sync packages; cleanUpHaFilesOnDeploymentSuccess keeps only the
     * subdirectory of the transaction just deployed.
     */
    @Value("${haSync.filesToBundle.rsyncTarget:/ngfw/var/cisco/deploy/fdm}")
    public String fdmRsyncTargetDir;

    @Value("${DiskFileObject.location}")
    String diskFileRootDir;

    @Value("${DiskFileObject.deploy.relativeLocation}")
    String relativeDiskfileDeployDir;

    /**
     * YAML file read by getDeployFrameworkVersion after Utils.relocateFile; if it is absent, the
     * defaults apply.
     */
    @Value("${cisco.deploy.config.location:/etc/sf/deploy_config.yaml}")
    public String deployConfigFileName;

    /**
     * Sent ahead of "show checksum" on full deployments, so the checksum returned reflects the
     * configuration after the RSA keys are gone.
     */
    public static final String CLEAR_ALL_RSA_KEYS = "crypto key zeroize rsa noconfirm";

    public static final String NGFW_PATH = "/ngfw";

    /**
     * Appended to deployDirectory, so with deployDirectory "/d" the fdm directory is "/d/fdm".
     */
    public static final String RELATIVE_PATH_TO_FDM_DIRECTORY = "/fdm";

    /**
     * Timeout in milliseconds (20 s) for the tar listing in cleanUpFdmDirectory and for the Lina
     * ping in pingOverLinaHA.
     */
    private static final Long TIME_OUT = 20000L;

    /**
     * Maps SRU configuration keys to the property names used for them; the static block below
     * fills it once when the class loads.
     */
    protected static Properties SRUCONF_PROPERTY_MAPPING = new Properties();

    private static Logger logger;

    static {
        // Left side is the key as it appears in the SRU configuration and right side is the
        // property name, e.g. POLICY maps to policy_version.
        SRUCONF_PROPERTY_MAPPING.setProperty("POLICY", "policy_version");
        SRUCONF_PROPERTY_MAPPING.setProperty("MODULE", "modpack_version");
        SRUCONF_PROPERTY_MAPPING.setProperty("CURRENT_BUILD", "sru_build");
        SRUCONF_PROPERTY_MAPPING.setProperty("CURRENT_VERSION", "sru_version_only");
        SRUCONF_PROPERTY_MAPPING.setProperty("RULES", "rulepack_version");
        SRUCONF_PROPERTY_MAPPING.setProperty("DECODER", "decoder_version");
        SRUCONF_PROPERTY_MAPPING.setProperty("SRU_MD5SUM", "sru_md5sum");
        // The logger is assigned in the same static block, after the mapping, so it is set before
        // any static method can run.
        logger = LoggerFactory.getLogger(DeploymentUtils.class);
    }


    /**
     * Gets current time in milli seconds. And this method should be used
     * only to calculate time difference. can be used to set timeout for further operations.
     * @return long current time in milli seconds.
     */
    public static long getCurrentTimeInMilliseconds() {
        // System.nanoTime has an arbitrary origin, so the converted value is only meaningful as a
        // difference: a start of 5,000 ms plus a 60,000 ms budget gives an expiry of 65,000 on the
        // same clock.
        return TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    /**
     * Loads the singleton DatabaseInfo by its fixed UUID; any restore state other than
     * BackupStateType.NONE returns true so that the caller forces a full deployment.
     */
    public static boolean isRestoredFromBackup(ManagementEntityRepository managementEntityRepository) {
        DatabaseInfo databaseInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new RepositoryParam());
        if (databaseInfo.getRestoredFromBackup() != BackupStateType.NONE) {
            logger.info("Deployment after restore, forcing full deployment");
            return true ;
        }
        return false ;
    }

    /**
     * Method to check whether config dispatcher is ready or not
     *
     * @return boolean
     */
    public static boolean waitForConfigDispatcher(ConfigDispatcherCommunicator configDispatcherCommunicator,
                                                  long totalTimeOut) {
        // Stays false unless config-dispatcher actually returns a checksum, so a null reply also
        // reports not ready.
        boolean cdReady = false;
        // Each probe may wait up to 10 s; with totalTimeOut 30,000 and every probe timing out,
        // about three probes run, and the last one can run past the expiry because the check
        // happens only before each probe.
        long CMD_TIMEOUT = 10000L;
        // The deadline is an absolute value on the nanoTime-based clock and is compared again
        // before every probe.
        long timeoutExpiry = getCurrentTimeInMilliseconds() + totalTimeOut;

        while (getCurrentTimeInMilliseconds() < timeoutExpiry) {
            logger.debug("Sending checksum request to CD.");
            try {
                // A non-null checksum marks the dispatcher ready; a null reply skips this and
                // reaches the break below, ending the wait as not ready.
                if (null != ConfigDispatcherCommunicatorUtil.getConfigChecksumFromLina(configDispatcherCommunicator, CMD_TIMEOUT)) {
                    // A successful response from CD indicate that is up and running.
                    logger.debug("Received response from CD");
                    cdReady = true;
                }
            } catch (TimeoutException e) {
                logger.debug("Request timeout out");
                continue;
            }
            // Only a timeout is retried; any answer ends the wait.
            break;
        }

        // Logs "CD  ready" or "CD NOT ready", depending on cdReady.
        logger.info("CD {} ready", (cdReady ? "" : "NOT"));
        return cdReady;

    }

    /**
     * Returns early only when objectTypes is non-null, shouldSkip is false and LDAPRealm is not
     * among the types; a null set or shouldSkip true always goes on to resolve. Each AnyConnect
     * profile whose identity source is a realm has its LDAP directory hostnames resolved, and the
     * realm is saved only if a resolved IP changed.
     */
    public void resolveHostnameForRealmDeployment(DeploymentStatus deploymentStatus, Set<Class<? extends ConfigEntity>> objectTypes, boolean shouldSkip) {
        if (null != objectTypes && !shouldSkip && !objectTypes.contains(LDAPRealm.class)) {
            logger.info("Not reoslving hostname as the deploying set of objects do not contain LDAPRealm entity");
            return;
        }
        // The empty user name is used for both the getAll read and the later realm update.
        ServiceParam param = new ServiceParam().userName("");

        EntityList<AnyConnectProfile> ravpnProfiles =
                configurationEntityRepository.getAll(AnyConnectProfile.class, param);

        logger.debug(" number of AnyConnectProfiles : expected 0 or 1, found {}", ravpnProfiles.getCount());

        for (AnyConnectProfile ravpnProfile : ravpnProfiles.getEntities()) {

            // The instanceof test is against IdentityRealmBase, while the next line casts the
            // source to LDAPRealm.
            if (ravpnProfile.getAuthenticationIdentitySource() instanceof IdentityRealmBase) {

                LDAPRealm realm = (LDAPRealm) ravpnProfile.getAuthenticationIdentitySource();
                if (realm == null) {
                    continue;
                }
                List<DirectoryConfiguration> directoryConfigurations = ((LDAPRealm) ravpnProfile.getAuthenticationIdentitySource()).getDirectoryConfigurations();
                List<DirectoryConfiguration> directoryConfigurationsAfterUpdates = new ArrayList<>();
                Boolean DNSIPHasChanged = false;
                for (DirectoryConfiguration directoryConfiguration : directoryConfigurations) {
                    try {
                        String hostname = directoryConfiguration.getHostname();
                        // Only names that are not literal IP addresses go through DNS; literal IPs
                        // are kept as they are but still added to the updated list, so the list
                        // saved later keeps every entry.
                        if (!IPAddress.isLegalIPAddress(hostname)) {
                            String resolvedIP = resolveHostnameToIP(hostname);
                            if (resolvedIP != null) {
                                logger.debug("DNS has resolved IP for " + hostname + " as " + resolvedIP);
                            } else {
                                logger.debug("resolvedIP is null");
                            }
                            if (resolvedIP != null && !resolvedIP.equals(directoryConfiguration.getResolvedIP())) {
                                directoryConfiguration.setResolvedIP(resolvedIP);
                                DNSIPHasChanged = true;
                            } else
                            {
                                logger.debug("DNS for " + hostname + " has not changed");
                            }
                        }
                        directoryConfigurationsAfterUpdates.add(directoryConfiguration);
                    } catch (Exception ex) {
                        logger.error("DEPLOY.failedUnableToResolveHostname", directoryConfiguration.getHostname(), ex.getMessage());
                        throw new DeploymentException("DEPLOY.failedUnableToResolveHostname", directoryConfiguration.getHostname(), ex.getMessage());
                    }
                }

                // Checked once every directory configuration has resolved, so the realm is saved
                // a single time with its whole list.
                if (DNSIPHasChanged) {
                    realm.setDirectoryConfigurations(directoryConfigurationsAfterUpdates);
                    // The update is passed a fresh EncryptedString built from the decrypted
                    // password rather than the stored encrypted value.
                    EncryptedString passwd = realm.getDirPassword();
                    String decryptedPasswd = EncryptionUtil.decrypt(passwd.getEncryptedString());
                    realm.setDirPassword(new EncryptedString(decryptedPasswd));
                    configurationEntityRepository.update(LDAPRealm.class, realm, param);
                }
            }


        }
    }

    /**
     * Instance wrapper around the static resolver, so resolveHostnameForRealmDeployment reaches
     * DNS through a method that a subclass can override.
     */
    public String resolveHostnameToIP(String hostname) throws Exception {
       return IPAddressRangeAndPoolUtils.resolveHostnameToIP(hostname);
    }


    /**
     * Used for the programmatic transactions in addDeploymentMessage, getDeploymentStatus and
     * addMessagesFromException, each of which commits or rolls back on its own.
     */
    @Autowired
    private PlatformTransactionManager txManager;

    @Autowired
    private DeploymentRepository deploymentRepository;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    HAStatusRepository haStatusRepository;


    /**
     * Shared read parameter with an empty user name, used by getDeploymentStatus and
     * pingOverLinaHA.
     */
    private final RepositoryParam param = new RepositoryParam().userName("");

    @Autowired
    public PJBCommunicator pjbCommunicator;

    @Autowired
    protected LinaDbTablePopulator linaDbTablePopulator;

    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    HaNeo4jToSqliteExportService haNeo4jToSqliteExportService;

    @Autowired
    RequiredPackagesDeployExporter requiredPackagesDeployExporter;

    @Autowired
    RsyncUtils rsyncUtils;

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    @Autowired
    ApplyerVersionInfoTableExporter applyerVersionInfoTableExporter;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;


    /**
     * Add a deployment message to the given deployment status object and persist it
     * in its own transaction.
     */
    public void addDeploymentMessage(DeploymentStatus deploymentStatus,
                                     String messageTemplate, String...expressionVariables) {
        // A new transaction is started for each call and committed after the status update; on any
        // failure it is rolled back and the same exception is rethrown, but the message already
        // added to the in-memory status object stays there.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            deploymentStatus.addMessage(messageTemplate, expressionVariables);
            deploymentRepository.updateDeploymentStatus(deploymentStatus);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }
    }

    /**
     * Helper method to get checksum from config-dispatcher for a given list of configs. This will
     * be useful in getting the checksum after pushing the current config to Lina for verification
     * @param commands
     * @return
     * @throws DeploymentException
     */
    public String getConfigChecksumFromConfigDispatcher(List<String> commands) {
        // Uses a default request timeout of 30,000 ms.
        return getConfigChecksumFromConfigDispatcher(commands, 30000L);
    }

    /**
     * Returns the checksum or throws DeploymentException "DEPLOY.checksumTimeoutError"; a
     * TimeoutException is logged and then handled like a null reply, so callers never receive
     * null.
     */
    public String getConfigChecksumFromConfigDispatcher(List<String> commands, long requestTimeout) {
        String checksumFromConfigDispatcher = null ;
        try {
            checksumFromConfigDispatcher = ConfigDispatcherCommunicatorUtil.getConfigChecksumFromLina(configDispatcherCommunicator, commands, requestTimeout);
        } catch (TimeoutException e) {
            logger.error("Failed to get config checksum from config-dispatcher", e);

        }
        if (checksumFromConfigDispatcher == null) {
            logger.error("Failed to get config checksum from config-dispatcher, timeout is {}", requestTimeout);
            throw new DeploymentException("DEPLOY.checksumTimeoutError");
        } else {
            return checksumFromConfigDispatcher ;
        }
    }

    /**
     * Runs inside a Spring-managed transaction when called through the bean proxy; if no
     * DeploymentInfo exists, the error is logged and nothing is written.
     */
    @Transactional
    public void updateLastDeploymentChecksum(String linaChecksum) {
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        if (null != deploymentInfo) {
            logger.info("Going to update deployed config checksum to " + linaChecksum);
            deploymentInfo.setLastDeployedConfigChecksum(linaChecksum);
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
            logger.info("Successfully updated the deployed config checksum (lina checksum) in DeploymentInfo object");

        } else {
            logger.error("Unable to find DeploymentInfo object in DB");
        }
    }

    /**
     * This method will return the checksum string.
     * If rsa keys have to be cleared then it will return the renewed checksum string
     * otherwise will return the current checksum string.
     * @return
     */
    public String clearRsaKeysAndUpdateCheckSum(FTDDeploymentContext deploymentContext) {
        //Clearing RSA keys before sending configuration
        String checksum = deploymentContext.getLinaChecksumBeforeDeployment();
        // Delta deployments keep the checksum recorded before deployment; only full deployments
        // send commands and replace it.
        boolean isDeltaDeployment = deploymentContext.isDeltaDeployment();
        logger.debug("clear all rsa keys incase of full deployment " + isDeltaDeployment);
        if (!isDeltaDeployment) {
            // Both commands go in one request, in this order, so the checksum returned is taken
            // after the RSA keys are zeroized.
            List<String> commands = new ArrayList<>(2);
            commands.add(CLEAR_ALL_RSA_KEYS);
            commands.add("show checksum");
            checksum = getConfigChecksumFromConfigDispatcher(commands);
        }
        return checksum;
    }

    public DeploymentStatus getDeploymentStatus(String uuid) {
        // The read runs in its own short transaction that is committed before the entity is
        // returned; any failure rolls it back and rethrows.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            logger.debug("Starting a transaction before setting deployment status");
            DeploymentStatus deploymentStatus = managementEntityRepository.getObjectByUuid(DeploymentStatus.class, uuid, param);
            txManager.commit(txStatus);
            return deploymentStatus;
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }
    }

    /**
     * synchronized serializes concurrent calls on this bean; when the exception carries no
     * messages, no transaction is opened and nothing is persisted.
     */
    public synchronized void addMessagesFromException(DeploymentStatus deploymentStatus,
                                                      DeploymentException dex) {
        List<MessageData> msgs = dex.getAllMessages();
        if (msgs != null && !msgs.isEmpty()) {
            TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            try {
                for (MessageData msg : msgs) {
                    deploymentStatus.addMessage(msg.getMessageTemplate(), msg.getExpressionVariables());
                }
                deploymentRepository.updateDeploymentStatus(deploymentStatus);
                txManager.commit(txStatus);
            } catch (Exception e) {
                txManager.rollback(txStatus);
                throw e;
            }
        }
    }

    /**
     * Opens <deployDbDir>/<transactionId>/policy_deployment.db (for transaction 42 that is
     * .../42/policy_deployment.db) and returns true if it records a break or break-force
     * multi-device deploy type; a missing file or an SQL error yields false.
     */
    public boolean checkForHABreakStandby(Long transactionId) {
        boolean isHABreakStandby = false ;
        logger.debug("enter checkForHABreakStandby");
        File previousDbDir = new File(deployDbDir, transactionId.toString());
        File previousDbFile = new File(previousDbDir, POLICY_DEPLOYMENT_DB);
        if (!previousDbFile.exists()) {
            logger.error("db file at " + previousDbFile.getPath() + "does not exist. cannot do ha break check");
            return isHABreakStandby;
        }

        // The connection is closed in the finally block below on every path past this point.
        Connection connection = sqliteConnectionHandler.connect(previousDbFile.getAbsolutePath());

        try  {
            Statement statement = connection.createStatement();
            // The two enum values are formatted into the IN clause, so a row of either break type
            // matches.
            String query = String.format("SELECT * FROM multi_device_deploy_type WHERE deployment_type IN ('%s', '%s')",
                    MultiDeviceDeployType.HA_DEPLOY_TYPE_BREAK.value(),
                    MultiDeviceDeployType.HA_DEPLOY_TYPE_BREAK_FORCE.value());
            ResultSet rs = statement.executeQuery(query);
            // Only the existence of a first row matters; column values are not read.
            boolean rowStatus = rs.next();
            //if any rows in multi_device_deploy_type table is having value as HA_BREAK or HA_BREAK_FORCE,
            // then it is break/standby situation
            if (rowStatus) {
                isHABreakStandby = true ;
            }
        } catch (SQLException e) {
            logger.error("could not read deployment_metadata from sqlite db");
            logger.error(e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (SQLException ex) {
                logger.error("error when closing connection to previous db");
                logger.error(ex.getMessage());
            }
        }
        logger.debug("exit checkForHABreakStandby");
        return isHABreakStandby ;
    }

    /**
     * True only for a Lina-only deployment that carries no Snort objects.
     */
    public static boolean linaOnlyWithoutSnortObjects(FTDDeploymentContext context) {
        return context.isLinaOnlyDeployment() && !context.isHasSnortObject();
    }

    /**
     * Collects the DEPLOYING and QUEUED statuses and returns true as soon as one of them is a
     * BreakHAStatus or JoinHAStatus; addAll adds the QUEUED statuses to the collection returned
     * for DEPLOYING.
     */
    public boolean isHADeploymentInProgress(){
        Collection<DeploymentStatus> deploymentStatusCollection = deploymentRepository.getAllDeploymentStatuses(DeploymentStatus.DeploymentState.DEPLOYING);
        deploymentStatusCollection.addAll(deploymentRepository.getAllDeploymentStatuses(DeploymentStatus.DeploymentState.QUEUED));

        for(DeploymentStatus ds : deploymentStatusCollection){
            if( ds instanceof BreakHAStatus){
                return true ;
            }
            if( ds instanceof JoinHAStatus){
                return true ;
            }
        }
        return false ;
    }

    /**
     * The transaction id to keep is the name of the database file's parent directory, e.g.
     * .../db/42/policy_deployment.db keeps "42". Every other subdirectory of the relocated
     * fdmRsyncTargetDir is deleted, plain files are left alone, and a failed delete is logged
     * without stopping the loop.
     */
    public void cleanUpHaFilesOnDeploymentSuccess(String deployDBLocation) {
        File deployDBFile = new File(deployDBLocation);
        String transactionId = deployDBFile.getParentFile().getName();
        File targetDir = new File(Utils.relocateFile(fdmRsyncTargetDir));
        if (!targetDir.exists()) {
            logger.info("landing dir for ha sync packages " + targetDir.getAbsolutePath() + " does not exist, no cleanup needed");
            return ;
        }
        logger.info("transaction id to retain is " + transactionId);
        for(File haPkgDir: targetDir.listFiles()) {
            if (haPkgDir.isDirectory() && ! haPkgDir.getName().equals(transactionId)) {
                logger.info("purging old ha sync directory " + haPkgDir.getName());
                try {
                    FileUtils.deleteDirectory(haPkgDir);
                } catch (IOException e) {
                    logger.error("failed to purge directory " + haPkgDir.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Uses a default config-dispatcher timeout of 30,000 ms.
     */
    public void updateDeployedLinaChecksumInDB(DeploymentInfo deploymentInfo) {
        updateDeployedLinaChecksumInDB(deploymentInfo, 30000L);
    }

    /**
     * Failures are only logged: a DeploymentException from the checksum request or a blank
     * checksum leaves DeploymentInfo unchanged, as the log notes this may force the next
     * deployment to be full.
     */
    public void updateDeployedLinaChecksumInDB(DeploymentInfo deploymentInfo, long requestTimeout) {
        try{
            // A null command list is passed, so config-dispatcher is asked for the current
            // checksum without sending any commands first.
            String checksumFromLina = getConfigChecksumFromConfigDispatcher(null, requestTimeout);
            // The blank check catches whitespace-only replies, since the call above throws rather
            // than returning null.
            if(null != checksumFromLina && checksumFromLina.trim().length() != 0) {
                logger.info("Updating the deployedLinaChecksum with latest LinaChecksum value:"+checksumFromLina);
                deploymentInfo.setLastDeployedConfigChecksum(checksumFromLina);
                deploymentRepository.updateDeploymentInfo(deploymentInfo);
                logger.info("Updated the deployedLinaChecksum with the latest LinaChecksum value:"+checksumFromLina);
            }else {
                logger.warn("Error fetching latest checksum from Lina.... ignoring to update deployedLinaChecksum on FDM");
            }
        }catch (DeploymentException e){
            logger.error("Could not fetch latest lina checksum.. reason: "+ e.getMessage());
            logger.error("This could mandate next deployment to be a forced full deployment");
        }
    }

    public void cleanUpOldLspAndSymlinks(){
        logger.info("Clean up lsp package under SRU dir");
        cleanupStep(SRUPackageDir);
    }

    /**
     * Keeps only the newest lsp*.tar package in the directory, going by the date-time part that
     * SRU_VERSION_INFO captures. For example, lsp-rel-20170818-1558.tar yields "20170818-1558"; if
     * lsp-rel-20180101-0100.tar comes later and compares newer, the first file is deleted. Names
     * that match the prefix and suffix but not the pattern, and all other files, are left in
     * place.
     */
    public void cleanupStep(String targetDir) {
        File newestSRUPackage = null ;
        String newestSRUPackageVersion = null ;
        // The configured path is relocated before use, so the directory actually scanned may
        // differ from the raw property value.
        File deploymentDir = new File(Util.relocate(targetDir));
        // A missing directory or an unreadable listing makes the method a no-op.
        if(!deploymentDir.exists() || deploymentDir.listFiles() == null) {
            logger.info("folder is empty or has already cleaned up.");
        }
        else {
            for (File sruPackageCandidate : Objects.requireNonNull(deploymentDir.listFiles())) {

                if (sruPackageCandidate.getName().endsWith(".tar") && sruPackageCandidate.getName().startsWith("lsp")) {
                    Matcher sruVersionMatcher = SRU_VERSION_INFO.matcher(sruPackageCandidate.getName());

                    if (!sruVersionMatcher.matches()) {
                        logger.trace("File was not a Rule Update package " + sruPackageCandidate.getName());
                    } else {
                        String candidateVersionString = sruVersionMatcher.group(1);
                        // newestSRUPackage always holds the best package seen so far; when a newer
                        // one turns up, the previous best is deleted here, and a candidate that
                        // does not compare newer is deleted in the else branch instead.
                        if (Utils.versionCompare(newestSRUPackageVersion, candidateVersionString) < 0) {
                            if (newestSRUPackage != null) {
                                FileUtils.deleteQuietly(newestSRUPackage);
                            }
                            newestSRUPackage = sruPackageCandidate;
                            newestSRUPackageVersion = candidateVersionString;
                        } else {
                            logger.info("delete: " + sruPackageCandidate.getName());
                            FileUtils.deleteQuietly(sruPackageCandidate);
                        }

                    }
                } else {
                    logger.info("skip: " + sruPackageCandidate.getName());
                }
            }
        }
    }

    /**
     * Reads the deployed SRU and VDB versions by fixed UUIDs as an internal request, then deletes
     * each entry of the deploy packages directory unless it is a VDB file at or above the deployed
     * version, a modules file of the deployed modules version, an lsp tar, or the Geo DB update
     * file.
     */
    public void cleanupOldVdbAndSruPackages(){
        ServiceParam serviceParam = new ServiceParam().userName("");
        RepositoryParam repoParam = serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        SRUVersion deployedSruVersion = configurationEntityRepository.getDeployedObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", repoParam);
        VDBVersion deployedVdbVersion = configurationEntityRepository.getDeployedObjectByUuid(VDBVersion.class, "00000003-0000-0000-0000-000000000002", repoParam);

        File deployPackagesDirectoryFile = new File(Utils.relocateFile(deployPackagesDirectory));
        for(File candidateFile: deployPackagesDirectoryFile.listFiles()){
            boolean keepVDBFile = false;
            String filename = candidateFile.getName();
            // Names like vdb-350.tgz split on "-" to "350.tgz"; removing the extension gives 350,
            // which is kept when the deployed VDB version is 340 or lower.
            if(filename.startsWith("vdb-") && filename.split("-").length > 1) {
                try {
                    int vdbVersion = Integer.parseInt(FilenameUtils.removeExtension(filename.split("-")[1]));
                    if (vdbVersion >= Integer.parseInt(deployedVdbVersion.getVdbCurrentVersion())) {
                        keepVDBFile = true;
                        logger.info("Keeping vdb file: " + filename);
                    }
                } catch(NumberFormatException e){
                    logger.info("There was an error parsing the vdb filename.");
                }
            }
            if(!keepVDBFile && !filename.startsWith("modules-" + deployedSruVersion.getModulesVersion()) &&
                    (!candidateFile.isDirectory() || deployedSruVersion != null) &&
                    !(candidateFile.getName().startsWith("lsp") && candidateFile.getName().endsWith(".tar")) &&
                    !candidateFile.getName().equals(GEO_DB_UPDATE_FILE)
            ) {
                logger.info("Pruning old vdb or Rule Update file: " + candidateFile.getName());
                // deleteQuietly does not throw; its false return is only logged.
                boolean wasDeleted = FileUtils.deleteQuietly(candidateFile);
                logger.info("The file " + candidateFile.getName() + " delete returned: " + wasDeleted);
            }
        }
    }

    /**
     * Lists the contents of current-policy-bundle.tgz with tar under a 20 s timeout, then deletes
     * each subdirectory of the fdm directory whose name does not appear in that listing. A
     * non-zero exit or an empty result skips the whole cleanup.
     */
    public void cleanUpFdmDirectory(){
        String deployFdmDirectoryName = deployDirectory + RELATIVE_PATH_TO_FDM_DIRECTORY;
        String currentPolicyBundle = deployDirectory + "/current-policy-bundle.tgz";
        File deployFdmDirectory = new File(deployFdmDirectoryName);

        if(!deployFdmDirectory.exists() || !deployFdmDirectory.isDirectory()) {
            logger.info("fdm directory not found, skip fdm directory clean up");
            return;
        }
        logger.info("fdm directory exists, start clean up");

        ProcessResponse response = processTaskHelper.executeWithTimeout(new String[]{"tar", "-tf", currentPolicyBundle}, TIME_OUT, true);
        if(response.getExitCode() != 0 || response.getResult().isEmpty()) {
            logger.error("Unable to read current-policy-bundle.tgz, skip clean up.");
            return;
        }
        // The whole listing becomes one string, so the check below is a substring match: a
        // directory is kept if its name appears anywhere in any listed path.
        String deployedDbVersion = response.getResult().toString();
        logger.info("File list in current-policy-bundle: " + deployedDbVersion);

        for(File f: Objects.requireNonNull(deployFdmDirectory.listFiles())) {
            // Plain files always take the else branch and are kept; only directories can be
            // deleted.
            if(!deployedDbVersion.contains(f.getName()) && f.isDirectory()){
                try {
                    logger.info("Deleted directory: " + f.getName());
                    FileUtils.deleteDirectory(f);
                } catch (IOException e) {
                    logger.error("Failed to delete directory: " + e.toString());
                }
            } else {
                logger.info("Preserved directory: " + f.getName());
            }
        }

    }

    public static String getLinaPingCommand(String interfaceName, String ipaddress) {
        String command = null;
        if(null == ipaddress) { //if null, will return null.
            return command;
        } else {
            if(ipaddress.contains("/")) {
                ipaddress = ipaddress.split("/")[0];
            }
            if(null == interfaceName) {//if null, will be overwritten with "".
                interfaceName = "";
            }

            command = "ping " + interfaceName + " " + ipaddress;
            return command;
        }
    }

    /**
     * Loads the HA configuration by a fixed UUID and pings the peer over the failover link: the
     * primary pings the secondary's failover address and any other role pings the primary's,
     * preferring IPv4 and falling back to IPv6. It returns the lines of the first response, or
     * null when HA is not configured, no address is found, the reply is empty or the command times
     * out.
     */
    public String pingOverLinaHA() {
        logger.debug("Start pingOverLinaHA");
        String pingOutput = null;
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);
        List<LinaCommandResponse> responseList = null;
        List<String> cliCommands = new ArrayList<String>();
        if(null != haConfig && null != haConfig.getNodeRole() && null != haConfig.getFailoverName()){
            String ipToPing = null;

            if (haConfig.getNodeRole() == HANodeRole.HA_PRIMARY) {
                IPv4Address secIPv4 = haConfig.getSecondaryFailoverIPv4();
                ipToPing = secIPv4 != null ? secIPv4.getIpAddress() : haConfig.getSecondaryFailoverIPv6().getIpAddress();
            } else {
                IPv4Address priIPv4 = haConfig.getPrimaryFailoverIPv4();
                ipToPing = priIPv4 != null ? priIPv4.getIpAddress() : haConfig.getPrimaryFailoverIPv6().getIpAddress();
            }

            if(null == ipToPing) {
                logger.info("Cannot calculate IPAddress to test FailoverLink Ping stats in HA");
                return null;
            }

            String command = getLinaPingCommand(haConfig.getFailoverName(), ipToPing);
            if (null == command) {
                logger.error("Cannot calculate ping stats, ipaddress to ping is empty/null");
                return null;
            }
            cliCommands.add(command);
            logger.info("Sending command to ASA: " + command);
            try {
                // Runs as a SHOW command with errors set to CONTINUE and the 20 s TIME_OUT; a
                // TimeoutException is caught below, leaving pingOutput null.
                responseList = configDispatcherCommunicator.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                                ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                                ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE,
                                cliCommands, TIME_OUT);

                if(null == responseList || responseList.size() == 0){
                    logger.info("ASA returned empty response, ping stats cannot be calculated");
                    return null;
                }
                List<String> linaOutput = new ArrayList<>();
                LinaCommandResponse linaResponse = responseList.get(0);
                // Only the first response is read, since a single command was sent.
                Scanner scanner = new Scanner(linaResponse.getResponse());
                while (scanner.hasNext()) {
                    linaOutput.add(scanner.nextLine());
                }
                // Arrays.toString joins the lines as "[line1, line2]", which is the string
                // returned to the caller.
                pingOutput = Arrays.toString(linaOutput.toArray());
                logger.info("\n----------------------------------------" +
                        "Ping output" +
                        "----------------------------------------\n" + pingOutput + "\n");
            } catch (TimeoutException e) {
                logger.error("Timeout error while executing command on lina --> " + command, e);
            }
            logger.debug("End pingOverLinaHA");
            return pingOutput;

        }else{
            logger.error("HA does not exist, cannot calculate ping stats");
            return null;
        }
    }
    
    /**
     * Fetch the deployment Framework Version to be used from deploy_config.yaml file.
     * @return deployFrameworkVersion
     */
    public String getDeployFrameworkVersion() {
        //Logic to get value from YAML file.
        String deployFrameworkVersion = DEFAULT_DEPLOY_FRAMEWORK;
        // The configured path is relocated before the existence check, so the file actually read
        // may differ from the raw property value.
        String relocatedFileName = Utils.relocateFile(deployConfigFileName);
        File deployConfigFile = new File(relocatedFileName);
        
        if (deployConfigFile.exists()) {
            try (InputStream fileInputStream = new FileInputStream(deployConfigFile)) {
                Yaml yaml = new Yaml();
                // The parsed map is cached in deployConfigMap before the version is validated, so
                // the flag getters can use it even when this method falls back to the default.
                deployConfigMap = (Map<String, Object>) yaml.load(fileInputStream);
                // Casting to String means the value must load from YAML as a string; any other
                // type raises ClassCastException, which the catch below turns into the default.
                deployFrameworkVersion = (String) deployConfigMap.get(DC_CONFIG_FILE_DEPLOY_FRAMEWORK_KEY);
                // Only the exact strings "1.0" and "2.0" pass; a missing key or a value such as
                // "3.0" returns DEFAULT_DEPLOY_FRAMEWORK.
                if(deployFrameworkVersion == null || (!deployFrameworkVersion.equals(DEPLOY_FRAMEWORK_1_0)
                        && !deployFrameworkVersion.equals(DEPLOY_FRAMEWORK_2_0)))
                    {
                    logger.error("Missing key or invalid Deploy Framework Value. Using default deploy framework version:" + DEFAULT_DEPLOY_FRAMEWORK);
                    return DEFAULT_DEPLOY_FRAMEWORK;
                }
                logger.error("Using deploy framework version:" + deployFrameworkVersion);
            }  catch (Exception exp) {
                logger.error("Unable to read file. Using default deploy framework version:" + DEFAULT_DEPLOY_FRAMEWORK, exp);
                return DEFAULT_DEPLOY_FRAMEWORK;
            }
        }  else {
            logger.info("Deploy config file not present. Using default deploy framework version:" + DEFAULT_DEPLOY_FRAMEWORK);
        }
            return deployFrameworkVersion;
    }

    /**
     * Cache of the parsed deploy config YAML; it stays null until getDeployFrameworkVersion loads
     * the file successfully.
     */
    private Map<String, Object> deployConfigMap = null;

    /**
     * With no cached map the result is true; with a map, Boolean.parseBoolean decides, so "true"
     * in any case gives true, while a missing key (null) or "yes" gives false.
     */
    public boolean getLinaOnlyDeploymentFlag() {
        if (deployConfigMap != null) {
            String enableLinaOnlyDeploymentStr = (String) deployConfigMap.get(ENABLE_LINA_ONLY_DEPLOYMENT);
            logger.info("enable_lina_only_deployment is set as " + enableLinaOnlyDeploymentStr);
            Boolean enableLinaOnlyDeployment = Boolean.parseBoolean(enableLinaOnlyDeploymentStr);
            return enableLinaOnlyDeployment;
        }
        return true;
    }

    /**
     * True if any deployment status is DEPLOYING or QUEUED, of any type; the QUEUED statuses are
     * added to the collection returned for DEPLOYING.
     */
    public boolean deploymentInProgress(){
        Collection<DeploymentStatus> deploymentStatusCollection = deploymentRepository.getAllDeploymentStatuses(DeploymentStatus.DeploymentState.DEPLOYING);
        deploymentStatusCollection.addAll(deploymentRepository.getAllDeploymentStatuses(DeploymentStatus.DeploymentState.QUEUED));
        if (deploymentStatusCollection.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the parent directory of the given path with everything in it, but only if the path
     * itself exists, e.g. .../lina/123/deploy.txt removes .../lina/123. Delete errors are logged
     * and not rethrown.
     */
    public void purgeLinaDeployDir(String linaDeployDir) {
        if (linaDeployDir == null) {
            logger.error("Null value provided for purging lina only deploy directory");
            return;
        }
        File inputFile = new File(linaDeployDir);
        if (inputFile.exists()) {
            File dirToDelete = inputFile.getParentFile();
            if (dirToDelete.exists()) {
                logger.info("Purging lina only deployment directory : {}", dirToDelete.getAbsolutePath());
                try {
                    FileUtils.deleteDirectory(dirToDelete);
                } catch (IOException e) {
                    logger.error("Error purging lina only deploy directory " + dirToDelete.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Delta deploy is enabled by default.
     * In order to disable this feature, user needs to set the flag ngfw_delta_snort_apply to 0 in deploy_config.yaml file
     * @return true or false
     */
    public boolean getSnortDeltaDeploymentFlag() {
        // Returns true when no map is cached or the key is absent; when present, only an Integer 1
        // enables delta apply, so 0 or 2 disables it.
        if (deployConfigMap != null) {
            Integer enableSnortDeltaDeployment = (Integer) deployConfigMap.get(ENABLE_SNORT_DELTA_DEPLOYMENT);
            if (enableSnortDeltaDeployment != null) {
                logger.info("ngfw_delta_snort_apply is set as " + enableSnortDeltaDeployment);
                return enableSnortDeltaDeployment == 1;
            }
        }
        return true;
    }

    /*
     * In LinaOnly Deployment cases, we need to check if deployment file for config-dispatcher contains anything else than just Delimeter line.
     * isDeploymentFileEmpty returns true only if the file is empty or if it has the Delimeter (EOF)
     * If there are any other config String, it returns false.
     */
    public boolean isDeploymentFileEmpty(LinaFileDeploymentTableEntry entry) throws IOException{
        //deploymentFilePath gives the path to Config-Dispatcher file input
        File deploymentFile = new File(entry.getDeploymentFilePath());
        // The first line that is not a delimiter returns false; an empty file or one with only
        // delimiter lines returns true, and a missing file throws FileNotFoundException to the
        // caller.
        try(BufferedReader br = new BufferedReader(new FileReader(deploymentFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!LinaCliDelimiterUtils.isDelimiterLine(line)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * DB will have entry of DeploymentStatus for every deployment in progress. Hence checking if any DS has the refresh flag set to torn.
     * Optional will hide NULL checks. Instead we can use isPresent to know whether Optional has DS object.
     */
    public boolean isForceRefreshDeploymentData() {
        // findAny takes one in-progress status, so when several are in progress only the
        // force-refresh flag of that one is checked; with none in progress the result is false.
        Collection<DeploymentStatus> allDeploymentStatuses = deploymentRepository.getAllDeploymentStatuses();
        Optional<DeploymentStatus> deploymentInProgress = allDeploymentStatuses.stream()
                .filter(DeploymentStatus::isDeploymentInProgress)
                .findAny();
        return deploymentInProgress.isPresent() && deploymentInProgress.get().isForceRefreshDeploymentData();
    }
}
