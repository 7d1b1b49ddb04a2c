package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.utils.Util;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This phase initializes the deployment of HA workflows by retrieving the deployment type from DeploymentDB.
 * It also updates the HAState in haState File.
 */
public class HAInit extends AbstractDeploymentPhase {

    /**
     * This logger is registered under AppConfigPrepare, so messages from this phase appear under
     * that class name.
     */
    private static Logger logger = Logger.getLogger(AppConfigPrepare.class);

    @Override
    public boolean phaseExecute() {
        return createHAStateFile(getDeploymentContext());
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    /**
     * This method checks if a deployment is part of an HA workflow such as become HA primary
     * or become HA secondary. If so the method updates the HAState and saves it in a file.
     *
     * @param context DeploymentContext
     * @return status whether the HAState File has been created or not.
     */

    private boolean createHAStateFile(DeploymentContext context) {
        boolean status = true;
        EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
        String pairedDeviceInfo = "";
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        // The policy DB path goes through Util.relocate before the connection is made.
        String dbName = Util.relocate(context.getPolicyDbPath());
        try {
            if (ddb.connect(dbName)) {
                // valueOf throws on an unknown or null type; it is caught below and deployType
                // stays NORMAL_DEPLOYMENT.
                deployType = EnumeratedDeploymentTypes.valueOf(StringUtils.sanitize(ddb.getDeploymentTypeFromMultiDeviceDeployTable()));
                pairedDeviceInfo = StringUtils.sanitize(ddb.getPairedDeviceInfoFromMultiDeviceDeployTable());
            } else {
                throw new SQLException();
            }
        } catch (Exception e) {
            // A DB failure marks the deployment failed, but the HA state below is still updated
            // and saved; only the return value reports the failure.
            logger.error("DB Path/Connection Failure due to " + e.getMessage(), e);
            status = false;
            DeploymentHelper.updateDeploymentAsFailed(context);
        } finally {
            ddb.disconnect();
        }

        logger.info("DeploymentType for this new Deployment is: " + deployType + "  Paired Device Info:" + pairedDeviceInfo);

        // No stored state means a fresh node, so it starts with HA disabled in single device mode.
        if (haState == null) {
            haState = new HaState();
            haState.setLinaFsmState(HaNodeState.HA_STATE_DISABLED);
            haState.setRuntimeCdMode(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE);
        }

        haState.setPairName(pairedDeviceInfo);
        // Bootstrap state is set to PAIRING on every run, even for a normal deployment, which
        // leaves role and node id as they were.
        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRING);
        if (deployType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY) {
            haState.setNodeRole(HaState.HA_NODE_ROLE.PRIMARY);
            // Primary always gets node id 0 and secondary gets node id 1.
            haState.setNodeId(0);
        } else if (deployType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY) {
            haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
            haState.setNodeId(1);
        }
        stateStore.saveHaState(haState);
        return status;
    }
}
