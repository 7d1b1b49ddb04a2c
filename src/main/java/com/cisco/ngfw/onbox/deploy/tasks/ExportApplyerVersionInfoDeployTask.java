/*
 * Fills the applyer_version_info table of the staged deploy database. Each ApplyerVersionInfo bean
 * supplies a Properties set, and each non-empty set is written with one exporter call. After that,
 * two fixed entries are added: the deploy framework version taken from the context, and the snort
 * delta deployment flag stored as "1" or "0". Lina-only deployments without snort objects skip the
 * task entirely, and so does a run with no ApplyerVersionInfo beans, in which case neither fixed
 * entry is written either.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.ApplyerVersionInfoTableExporter;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.packages.ApplyerVersionInfo;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This task writes the applyer_version_info table entries of the deploy db, collected from all
 * ApplyerVersionInfo beans, together with the deploy framework version and the snort delta
 * deployment flag.
 */
@Component
public class ExportApplyerVersionInfoDeployTask extends FTDDeploymentTask {

    private static Logger logger = LoggerFactory.getLogger(ExportApplyerVersionInfoDeployTask.class);

    private static final String APPLYER_DEPLOY_FRAMEWORK_KEY = "deploy_framework_version";
    private static final String APPLYER_SNORT_DELTA_DEPLOYMENT_KEY = "ngfw_delta_snort_apply";

    @Autowired
    private ApplyerVersionInfoTableExporter applyerVersionInfoTableExporter;

    @Autowired
    private DeploymentUtils deploymentUtils;

    // the beans are optional; the list stays empty when none are injected
    private List<ApplyerVersionInfo> applyerVersionInfoList = new ArrayList<>(0);

    /**
     * Spring calls this private method through autowiring and passes every ApplyerVersionInfo bean
     * in the context as one list.
     */
    @Autowired (required = false)
    private void getApplyerVersionInfoList(List<ApplyerVersionInfo> applyerVersionInfoList){
        this.applyerVersionInfoList = applyerVersionInfoList;
    }

    @Override
    protected void execute() {
        if(DeploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            logger.info("Skipping execution as isLinaOnlyDeployment is true and there is no snort objects.");
            return;
        }
        // Returning here also skips the framework version and delta flag entries below, so those
        // are only written when at least one bean is present.
        if (null == applyerVersionInfoList || applyerVersionInfoList.isEmpty()) {
            logger.info("no ApplyerVersionInfo beans found, no applyer_version_info entries to write");
            return;
        }
        for (ApplyerVersionInfo applyerVersionInfo : applyerVersionInfoList) {
            Properties propertiesToWrite = applyerVersionInfo.retrieveApplyerVersionInfoEntries();
            // A bean with null or empty entries is skipped, and the loop moves on to the remaining
            // beans.
            if (null == propertiesToWrite || propertiesToWrite.isEmpty()) {
                logger.info(applyerVersionInfo.getClass().getSimpleName() + " returned no entries to write");
                continue;
            }
            try {
                applyerVersionInfoTableExporter.exportMultipleApplyerVersionInfoToSqliteFile(
                    deployDBLocation,
                        propertiesToWrite);
            } catch (SQLException e) {
                // The loop stops at the first bean whose write fails, so later beans are not
                // written. Every property it tried to write is logged before the SQLException is
                // wrapped in a DeploymentException.
                logger.error(
                    "hit a SQLException when setting applyer version info table entries from " + applyerVersionInfo.getClass().getSimpleName());
                logger.error("last set of properties to attempt to write");
                for (String property : propertiesToWrite.stringPropertyNames()) {
                    logger.error(property + " -- " + propertiesToWrite.getProperty(property));
                }
                throw new DeploymentException("SQLException when setting applyer version info table entries",
                    e);
            }
        }
        // These two fixed entries are written only after every bean's entries have been written
        // without error.
        try {
            insertDeploymentFrameworkVersion(deployDBLocation,
                    context.getDeployFrameworkVersion());
            insertSnortDeltaDeployment(deployDBLocation);

        } catch (SQLException e) {
            throw new DeploymentException("SQLException when setting applyer version info table entries",
                e);
        }

        logger.info("Exported applyer_version_info table entries to SqliteFile : {}", getDeployDBLocation());
    }

    public void insertDeploymentFrameworkVersion(final String deployDBLocation,
            final String deploymentFrameworkVersion) throws SQLException {
        // A null version throws IllegalStateException. This is not a SQLException, so the catch in
        // execute does not wrap it and it propagates unchanged.
        if (deploymentFrameworkVersion != null) {
            applyerVersionInfoTableExporter.exportApplyerVersionInfoToSqliteFile(deployDBLocation, APPLYER_DEPLOY_FRAMEWORK_KEY,
                    deploymentFrameworkVersion);
        } else {
            logger.error("Deployment Framework Version cannot be null");
            throw new IllegalStateException("Deployment Framework Version cannot be null");
        }
    }

    public void insertSnortDeltaDeployment(final String deployDBLocation) throws SQLException{
        // The boolean flag is stored as text, so true is written as "1" and false as "0".
        final String snortDeltaDeploymentStr = deploymentUtils.getSnortDeltaDeploymentFlag() ? "1" : "0";
        applyerVersionInfoTableExporter.exportApplyerVersionInfoToSqliteFile(
                deployDBLocation, APPLYER_SNORT_DELTA_DEPLOYMENT_KEY, snortDeltaDeploymentStr);
    }
}
