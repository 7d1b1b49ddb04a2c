/*
 * Cleans up a unit after an HA break. It first resets the HA configuration. It then checks the
 * transaction's SQLite deployment database for a stored lina standby config. Next it disables data
 * interfaces except those that must stay up, forces the next deployment, and stops the HA
 * messaging server, client, publisher and subscriber. The SQLite check decides one branch: only
 * when the config is read and found absent are the interface groups not computed and the
 * interfaces not moved to standby addresses. An id of 0, a read error or a stored config all lead
 * to the migration path.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HASubscriberRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.HaBreakUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.LinaInterfaceCommunicatorUtils;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.HaBreakCleanupImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryHaBreakCleanup;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HaBreakCleanupImmediateJob extends NgfwJob<HaBreakCleanupImmediate, JobHistoryHaBreakCleanup> {

    private static Logger logger = LoggerFactory.getLogger(HaBreakCleanupImmediateJob.class);

    /**
     * Written at the start of each run and read only within that run; as a field of the component
     * it keeps the last execution between runs.
     */
    private HaBreakCleanupImmediate haBreakCleanupImmediate;

    private static final String TABLE_NAME = "lina_standby_config";
    private static final String COLUMN_NAME = "lina_cli";
    private static final String SQLITE_FILENAME = "policy_deployment.db";

    /**
     * Falls back to the path after the colon when the property is not set.
     */
    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    public String deployDbDir;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    InterfaceBaseService interfaceBaseService;

    @Autowired
    HAMessagingServerRepository haMessagingServerRepository;

    @Autowired
    HAMessagingClientRepository haMessagingClientRepository;

    @Autowired
    HAPublisherRepository haPublisherRepository;

    @Autowired
    HASubscriberRepository haSubscriberRepository;

    @Autowired
    LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils;

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ContainerEntityRepository containerEntityRepository;

    @Override
    public boolean run(HaBreakCleanupImmediate jobExecution, JobHistoryHaBreakCleanup jobHistory,
            JobExecutionContext context) {

        logger.info("begin HA standby break cleanup");
        haBreakCleanupImmediate = jobExecution;

        deploymentRepository.resetHAConfiguration();

        logger.debug("haBreakCleanupImmediate.getTransactionId(): {}", haBreakCleanupImmediate.getTransactionId());

        // true only when the lina standby config was read and found absent
        boolean isBreakTransactionSuccessful = false;

        // A valid transaction id is needed to locate the deployment database
        if (haBreakCleanupImmediate.getTransactionId() == 0) {
            // With id 0 the flag stays false, so the migration branch below still runs.
            logger.error("invalid haBreakCleanupImmediate.transactionId");
        } else {
            // The path joins the directory, the id and the file name, so
            // "/ngfw/var/cisco/deploy/db/" with id 42 gives
            // "/ngfw/var/cisco/deploy/db//42/policy_deployment.db". A SQLException from opening
            // the database leaves the flag false.
            try {
                // Form the location of SQLITE db for the policy deployment
                final String pathToSQLite = String.join(File.separator, deployDbDir, "" + haBreakCleanupImmediate.getTransactionId(), SQLITE_FILENAME);

                // Query the SQLITE to find if the lina standby config is stored for the policy
                // deployment
                isBreakTransactionSuccessful = isLinaStandbyConfigPresent(pathToSQLite, sqliteConnectionHandler);

                logger.info("isLinaStandbyConfigPresent: {}", isBreakTransactionSuccessful);

                // Inverted so the flag means "no standby config stored"; from here on, false
                // selects the group lookup and address migration.
                isBreakTransactionSuccessful = !isBreakTransactionSuccessful;
            } catch (SQLException e) {
                logger.error("encountered error when trying to query SQLite", e);
            }
        }

        // Create RepositoryParam object with no model and pending args; we want
        // to fetch all deployed AddressableNetworkInterface objects
        RepositoryParam param = new RepositoryParam();

        // the below sets store IDs that need to be determined in order to then use
        // determineGroupIds() from HaBreakUtils
        Set<String> ecMemberIds = new TreeSet<>();
        Set<String> bgiMemberIds = new TreeSet<>();
        Set<String> subInterfaceIds = new TreeSet<>();
        Set<String> requiredForStandbyIds = new TreeSet<>();
        // When the branch below is skipped, these sets and the list stay empty.
        // requiredForStandbyIds is then empty when the hardware names to keep enabled are
        // computed.
        List<AddressableNetworkInterface> interfaces = new ArrayList<>();

        // Fills the interface list and the member id sets that both the hardware-name lookup and
        // the migration below read.
        if (!isBreakTransactionSuccessful) {
            interfaces.addAll(
                    configurationEntityRepository.getAllDeployedObjectsOfType(AddressableNetworkInterface.class, param));

            // Find all groups that are configured
            HaBreakUtils.determineGroupIds(configurationEntityRepository, containerEntityRepository, param, interfaces,
                    ecMemberIds, bgiMemberIds, subInterfaceIds, requiredForStandbyIds);
        }

        // Retrieve the interfaces that must remain enabled & specified on standby during break
        Set<String> hardwareNamesToStayEnabled = HaBreakUtils.getStandbyHardwareNamesToStayEnabled(
                requiredForStandbyIds, configurationEntityRepository, containerEntityRepository,
                new RepositoryParam());

        // Disable all data interfaces except those that must stay enabled
        deploymentRepository.disableInterfaces(hardwareNamesToStayEnabled);

        String hwProfile = (String) System.getProperties().get("application.hwprofile");

        // On a profile containing "ssp-platform", the same hardware names are also passed to
        // interfaceBaseService, in addition to the deployment repository call above.
        if (hwProfile.contains("ssp-platform")) {
            interfaceBaseService.disableInterfaces(hardwareNamesToStayEnabled);
        }

        // Uses the interface list and group sets filled by the earlier branch under the same
        // condition.
        if (!isBreakTransactionSuccessful) {
            // Move the interfaces to their standby addresses
            deploymentRepository.migrateToStandbyAddresses(interfaces, bgiMemberIds, ecMemberIds,
                    requiredForStandbyIds, param);
        }

        // Clear the lastDeployedConfigChecksum and force the next deployment
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // Clearing the checksum and setting the force flag, then saving, makes the next deployment
        // go ahead even if the config is unchanged.
        deploymentInfo.setLastDeployedConfigChecksum(null);
        deploymentInfo.setForceDeployment(Boolean.TRUE);
        deploymentRepository.updateDeploymentInfo(deploymentInfo);

        // Stop the HA messaging server and client, publisher and subscriber
        haMessagingServerRepository.stopMessagingServer();
        haMessagingClientRepository.stopMessagingClient();
        haPublisherRepository.stopPublisher();
        haSubscriberRepository.stopSubscriber();

        logger.info("finish HA standby break cleanup");
        // Returns true in every path; the SQLite outcome only changes which steps ran.
        return true;
    }

    /**
     * Looks only at the first row's lina_cli value. A non-null, non-empty value gives true, while
     * no rows or an empty value gives false. Any exception while querying gives true, which makes
     * the caller take the migration path. Failures from opening the connection or turning off
     * auto-commit are thrown to the caller instead.
     */
    private static boolean isLinaStandbyConfigPresent(String pathToSQLite, SqliteConnectionHandler sqliteConnectionHandler)
            throws SQLException {
        boolean result = false;

        logger.info("querying {} table at the following location: {}", TABLE_NAME, pathToSQLite);
        Connection connection = sqliteConnectionHandler.connectAndCreate(pathToSQLite);
        connection.setAutoCommit(false);

        try {
            // The query reads "SELECT lina_cli FROM lina_standby_config" with no parameters.
            String q = String.format("SELECT %s FROM %s", COLUMN_NAME, TABLE_NAME);
            PreparedStatement stmt = connection.prepareStatement(q);
            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                // no rows in the table
                return false;
            }

            String value = rs.getString(1);

            if ((value != null) && !value.equals("")) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("encountered exception when reading lina standby config from SQLite; assuming config present",
                    e);
            result = true;
        } finally {
            // Runs on every exit from the try, including the early return when the table has no
            // rows.
            connection.close();
            logger.info("connection closed");
        }

        return result;
    }
}
