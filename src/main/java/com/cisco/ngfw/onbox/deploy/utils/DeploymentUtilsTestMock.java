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
public class DeploymentUtilsTestMock extends DeploymentUtils {

    private static Logger logger = LoggerFactory.getLogger(DeploymentUtilsTestMock.class);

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

        // Echoes the pre-deployment checksum from the context, so the checksum never changes
        // across this call.
        return deploymentContext.getLinaChecksumBeforeDeployment();
    }

    /**
     * Executes one DDL statement and closes it in finally, so a failing execute does not leak the
     * statement.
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
        // Any hostname maps to the same fixed address, so no lookup happens and no exception is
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
        // Returns the fixed checksum until a test sets one; the commands and timeout are ignored.
        if (null == linaChecksumToReturn) {
            return "521e475415b95cf31a53e1fbeee563c8";
        } else {
            return linaChecksumToReturn;
        }
    }

    /**
     * Lets a test choose the checksum returned by the dispatcher; null switches back to the fixed
     * default.
     */
    public void setConfigChecksumFromConfigDispatcher(String checksum) {
        this.linaChecksumToReturn = checksum;
    }
}
