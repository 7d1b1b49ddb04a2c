package com.cisco.ngfw.onbox.deploy.utils;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Mock of DeploymentUtils returning fixed values instead of talking to the device.
 */
public class DeploymentUtilsMock extends DeploymentUtils {

    /**
     * Logs under this class's own name, so mock calls are easy to tell apart from real ones.
     */
    private static Logger logger = LoggerFactory.getLogger(DeploymentUtilsMock.class);

    @Value("${cisco.deploy.db.location}")
    public String deployDbPath;

    private static final String LINA_CONFIG_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS lina_config(delta_cli TEXT, full_cli TEXT, delta_cli_checksum TEXT)";

    private static final String LINA_DIR_PURGE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS LINA_DIR_PURGE (LINA_DIR_PATH TEXT, DELETE_FLAG INTEGER(0,1))";

    private static final String LINA_FILE_DEPLOY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS LINA_FILE_DEPLOYMENT (NAME TEXT, DEPLOYMENT_FILE_PATH TEXT, LINA_FILE_PATH TEXT, md5sum TEXT)";

    protected static final String LINA_CONFIG_CHECKSUM_HARD_CODED = "bde04d8119dc7c2698afedaae7878f8c";

    private static final String  DNS_RESOLVED_IP = "1.1.1.1";

    private String linaChecksumToReturn = null;

    /**
     * Only logs the call; no RSA keys are cleared in the mock.
     *
     * @param deploymentContext
     *            updated deployment context
     * @return return checksum that is available before deployment
     */
    @Override
    public String clearRsaKeysAndUpdateCheckSum(FTDDeploymentContext deploymentContext) {
        logger.info("clearRsaKeysAndUpdateCheckSum() - mock Called");

        // The checksum passes straight through from the context, so callers see the same value
        // before and after this call.
        return deploymentContext.getLinaChecksumBeforeDeployment();
    }

    /**
     * Runs one DDL statement and always closes the statement, even when execute throws; the
     * SQLException still propagates to the caller.
     */
    private void createTable(Connection connection, String sql) throws SQLException {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            statement.execute();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns a fixed IP address for any hostname.
     *
     * @param hostname host to resolve (ignored)
     * @return resolved ip address.
     */
    @Override
    public String resolveHostnameToIP(String hostname) throws Exception {
        // Every hostname, including null or empty, resolves to the same address, and nothing is
        // thrown.
        return DNS_RESOLVED_IP;
    }

    @Override
    /**
     * Get the lina checksum
     * @param commands List of CLI commands to pass to LINA
     * @param requestTimeout RequestTimeout in milliseconds
     * @return The lina checksum
     */
    public String getConfigChecksumFromConfigDispatcher(List<String> commands, long requestTimeout) {
        // With no checksum set, this fixed value is returned for every call, whatever the commands
        // or timeout.
        if (null == linaChecksumToReturn) {
            return "521e475415b95cf31a53e1fbeee563c8";
        } else {
            return linaChecksumToReturn;
        }
    }

    /**
     * Overrides the value returned by getConfigChecksumFromConfigDispatcher; passing null restores
     * the fixed default.
     */
    public void setConfigChecksumFromConfigDispatcher(String checksum) {
        this.linaChecksumToReturn = checksum;
    }

    /**
     * Does nothing in the mock.
     */
    @Override
    public void cleanupOldVdbAndSruPackages() {

    }

}
