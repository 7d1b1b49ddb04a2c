/*
 * Lazily created, process-wide registry of the services the deployment workflow shares. These are
 * a two-thread deployment executor, a one-thread scheduler for node auto rejoin, the workflow
 * helper built from the workflow config file, a request/response message map and a Linux command
 * wrapper. It tracks one scheduled rejoin job: scheduling first cancels the pending one and then
 * stores the new future. Cancelling clears the future and can also delete the saved rejoin state.
 */
package com.cisco.ngfw.cd.workflow;

import com.cisco.ngfw.configdispatcher.communicators.RequestResponseMessageMap;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.external.utils.DeploymentLinuxSystemCommand;
import com.cisco.ngfw.utils.CustomExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RegistryUtil {
    private static Logger logger = Logger.getLogger(RegistryUtil.class);
    private static RegistryUtil instance = null;
    private ExecutorService cdExecutor = null;
    private ScheduledExecutorService nodeAutoRejoinExecutor=null;
    /**
     * Future of the latest scheduled rejoin job. It is null when nothing is scheduled or after a
     * cancel, and cancelNodeAutoRejoin tests this null to decide whether there is anything to
     * cancel.
     */
    private Future nodeAutoRejoinFutObj=null;
    private WorkflowHelperImpl workflowHelper = null;
    private DeploymentLinuxSystemCommand deploymentLinuxCmd=null;
    private RequestResponseMessageMap requestResponseMessageMap=null;
    
    public WorkflowHelperImpl getWorkflowHelper() {
        return workflowHelper;
    }
    
    public ExecutorService getCDExecutor() {
        return cdExecutor;
    }
    
    private RegistryUtil() { 
        // A fixed pool of two threads, so at most two submitted deployment tasks run at once and
        // any further tasks wait in the queue.
        cdExecutor = Executors.newFixedThreadPool(2,CustomExecutors.customThreadFactory("CDExec"));
        nodeAutoRejoinExecutor=Executors.newScheduledThreadPool(1, CustomExecutors.customThreadFactory("NodeAutoRejoin"));
        workflowHelper = new WorkflowHelperImpl(getWorkflowConfigFile());
        requestResponseMessageMap=new RequestResponseMessageMap();
        setDeploymentLinuxCmd(new DeploymentLinuxSystemCommand());
    }

    private String getWorkflowConfigFile() {
        return Constants.WORKFLOW_CONFIG_FILE;
    }

    public RequestResponseMessageMap getRequestResponseMessageMap() {
        return requestResponseMessageMap;
    }

    public void setRequestResponseMessageMap(
            RequestResponseMessageMap requestResponseMessageMap) {
        this.requestResponseMessageMap = requestResponseMessageMap;
    }
    
    /**
     * Builds the instance on the first call, and every later call gets that same object with its
     * executors and helper.
     */
    public static RegistryUtil getInstance() {
        if (null == instance) {         
            instance = new RegistryUtil();
        }
        return instance;
    }

    public DeploymentLinuxSystemCommand getDeploymentLinuxCmd() {
        return deploymentLinuxCmd;
    }

    public void setDeploymentLinuxCmd(
            DeploymentLinuxSystemCommand deploymentLinuxCmd) {
        this.deploymentLinuxCmd = deploymentLinuxCmd;
    }
    
    public void scheduleNodeAutoRejoin(int slaveNodeRejoinRetryCount,int slaveNodeRejoinRetryWaitTime, int currentRetry,
                            boolean isRestart, boolean isClusterEnabled){
        // Cancels any pending job without deleting the saved state, so rescheduling replaces the
        // tracked job. When there is no job, this only logs an error and carries on.
        cancelNodeAutoRejoin(false);
        SlaveNodeRejoinTaskExecutor slaveRejoinJob= 
                SlaveNodeRejoinTaskExecutor.getInstance(slaveNodeRejoinRetryCount,slaveNodeRejoinRetryWaitTime,
                        currentRetry, isRestart,isClusterEnabled);
        // Runs once after the wait time in seconds; for example, 30 starts the job thirty seconds
        // from now, and this call does not repeat it.
        nodeAutoRejoinFutObj = nodeAutoRejoinExecutor.schedule(slaveRejoinJob, slaveNodeRejoinRetryWaitTime, TimeUnit.SECONDS);
    }
    
    /**
     * This method is used to cancel the node AutoRejoin task and, if requested, delete the node auto rejoin state
     * @param deleteNodeAutoRejoinState
     */
    public void cancelNodeAutoRejoin(boolean deleteNodeAutoRejoinState){
        if (nodeAutoRejoinFutObj!=null) {
            // Passing true interrupts the job if it is already running, not only if it is still
            // waiting.
            nodeAutoRejoinFutObj.cancel(true);
            logger.info("Successfully cancelled existing NodeAutoRejoinJob");
            cleanNodeAutoRejoin();
        }else{
            logger.error("NodeAutoRejoinJob is not found");
        }
        // Deleting the state does not depend on whether a job was found, so it also happens when
        // no future is held.
        if(deleteNodeAutoRejoinState){
            StateStore.getStateStoreInstance().deleteNodeAutoRejoinState();
        }
    }
    
    public void cleanNodeAutoRejoin(){
        nodeAutoRejoinFutObj=null;
    }

}
