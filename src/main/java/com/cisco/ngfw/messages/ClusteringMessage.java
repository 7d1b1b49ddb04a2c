/*
 * Carries clustering control messages as JiBX-bound XML. Each message holds a message type,
 * status, node identity, timeouts, a file path, a JSON payload, transaction and session ids, and
 * optional timing and retry values. marshal and unmarshal hand the work to the marshaller and
 * unmarshaller registered under this class's name, and JiBX_bindingList tells the runtime which
 * binding factory supplies them. The node id has a validity flag kept beside it: the constructor
 * sets nodeId to DEFAULT_NODE_ID with the flag false, setNodeId raises the flag, and getNodeId
 * reads both. Most other members are plain accessors, so null handling for the boxed Long, Integer
 * and Boolean fields is left to callers.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

public class ClusteringMessage implements IUnmarshallable, IMarshallable {

    private String fromLinaChannelName;
    private String eventChannel;
    /**
     * Both timeouts are plain ints that default to 0; this class fixes no unit and checks no
     * range.
     */
    private int timeout;
    private int appSyncTimeout;
    /**
     * type, status and state are raw int codes; nothing here checks or interprets their values.
     */
    private int type;
    private int clientId;
    private int status;
    private String statusReason;
    private int nodeCount;
    private int nodeId;
    private String filePathName;
    private String failureNodeId;
    private int state;
    /**
     * Opaque JSON text; this class neither parses nor validates it.
     */
    private String jsonData;
    /**
     * Within this class only setNodeId sets this flag; getNodeId uses it to tell an id that was
     * never set from one explicitly set to DEFAULT_NODE_ID.
     */
    private boolean hasValidNodeId;
    private int interNodeMsgId;
    /**
     * Boxed, so it is null until set, and unboxing it without a check throws NullPointerException.
     */
    private Long transactionId;
    /**
     * Placed in nodeId by the constructor; getNodeId compares against the value this field holds
     * at call time.
     */
    public static int DEFAULT_NODE_ID = -9;
    /**
     * The value getNodeId returns when the id was explicitly set to DEFAULT_NODE_ID.
     */
    public static int NODE_ID_ZERO = 0;
    private long messageReceivedTimestampOnCD;  // used to record the timestamp on CD
    private String cclTapNLPIP;
    
    /**
     * Each timing value is null until set, and no order between a start value and its end value is
     * enforced.
     */
    private Long snortPrepareStartTime;
    private Long snortPrepareEndTime;
    private Long snortSignalStartTime;
    private Long snortSignalEndTime;
    private Long rsyncFileCopyStartTime;
    private Long rsyncFileCopyEndTime;
    
    /**
     * Returns null when the flag was never set, because isAbortFlow has no default value.
     */
    public Boolean getAbortFlow() {
        return isAbortFlow;
    }

    public void setAbortFlow(Boolean abortFlow) {
        isAbortFlow = abortFlow;
    }

    public Long getSnortPrepareStartTime() {
        return snortPrepareStartTime;
    }

    public void setSnortPrepareStartTime(Long snortPrepareStartTime) {
        this.snortPrepareStartTime = snortPrepareStartTime;
    }

    public Long getSnortPrepareEndTime() {
        return snortPrepareEndTime;
    }

    public void setSnortPrepareEndTime(Long snortPrepareEndTime) {
        this.snortPrepareEndTime = snortPrepareEndTime;
    }

    public Long getSnortSignalStartTime() {
        return snortSignalStartTime;
    }

    public void setSnortSignalStartTime(Long snortSignalStartTime) {
        this.snortSignalStartTime = snortSignalStartTime;
    }

    public Long getSnortSignalEndTime() {
        return snortSignalEndTime;
    }

    public void setSnortSignalEndTime(Long snortSignalEndTime) {
        this.snortSignalEndTime = snortSignalEndTime;
    }

    public Long getRsyncFileCopyStartTime() {
        return rsyncFileCopyStartTime;
    }

    public void setRsyncFileCopyStartTime(Long rsyncFileCopyStartTime) {
        this.rsyncFileCopyStartTime = rsyncFileCopyStartTime;
    }

    public Long getRsyncFileCopyEndTime() {
        return rsyncFileCopyEndTime;
    }

    public void setRsyncFileCopyEndTime(Long rsyncFileCopyEndTime) {
        this.rsyncFileCopyEndTime = rsyncFileCopyEndTime;
    }

    public long getMessageReceivedTimestampOnCD() {
        return messageReceivedTimestampOnCD;
    }

    public void setMessageReceivedTimestampOnCD(long mrtime) {
        this.messageReceivedTimestampOnCD = mrtime;
    }

    /**
     * Every new message starts with sequence id 0.
     */
    private int sequenceId=0;

    private Boolean isAbortFlow;

    /**
     * Defaults to false, so didNgfwManagerRestart returns false for any message where it was never
     * set.
     */
    private Boolean ngfwManagerRestarted= false;

    /**
     * Both retry values are null until set, so callers must check them before unboxing.
     */
    private Integer slaveNodeRejoinRetryWaitTime;
    private Integer slaveNodeRejoinRetryCount;
    private Long sessionId;

    private String deploymentTypeFromUM;

    private String deviceSoftwareVersion;

    private String eventReason;

    private HealthFaultList healthFaultList;

    /**
     * A new message reports hasNodeId() as false and getNodeId() as -9 until setNodeId is called.
     */
    public ClusteringMessage() {
        nodeId = DEFAULT_NODE_ID;
        hasValidNodeId = false;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public String getFromLinaChannelName() {
        return fromLinaChannelName;
    }

    public void setFromLinaChannelName(String channelName) {
        fromLinaChannelName = channelName;
    }

    public String getEventChannel() {
        return eventChannel;
    }

    public void setEventChannel(String eventChannel) {
        this.eventChannel = eventChannel;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    /**
     * There are three cases. If the id was never set, the final return gives -9. After
     * setNodeId(-9) the flag is true and the value equals DEFAULT_NODE_ID, so the result is 0.
     * After setNodeId(3) the result is 3. returnRawNodeId shows the stored value without this
     * mapping.
     */
    public int getNodeId() {

        if ( hasNodeId() ) {
            if ( nodeId == DEFAULT_NODE_ID ) {
                return NODE_ID_ZERO; //treat as if nodeId is zero
            } else
                return nodeId;
        }
            return nodeId;

    }

    /**
     * Marks the id as valid for any value passed, including DEFAULT_NODE_ID, which getNodeId then
     * reports as 0.
     */
    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
        hasValidNodeId = true;
    }

    public String getFilePathName() {
        return filePathName;
    }

    public void setFilePathName(String filePathName) {
        this.filePathName = filePathName;
    }

    public String getFailureNodeId() {
        return failureNodeId;
    }

    public void setFailureNodeId(String failureNodeId) {
        this.failureNodeId = failureNodeId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setJsonData(String linaInterfaceJsonData) {
        jsonData = linaInterfaceJsonData;
    }

    public String getJsonData() {
        return jsonData;
    }

    public boolean hasNodeId() {
        return hasValidNodeId;
    }

    /**
     * Skips the mapping in getNodeId, so an explicitly set DEFAULT_NODE_ID comes back as -9 here.
     */
    public int returnRawNodeId() {
        return nodeId;
    }

    public int getInterNodeMsgId() {
        return interNodeMsgId;
    }

    public void setInterNodeMsgId(int InterNodeMsgId) {
        this.interNodeMsgId = InterNodeMsgId;
    }

    public String getDeploymentTypeFromUM() {
        return deploymentTypeFromUM;
    }

    public void setDeploymentTypeFromUM(String deploymentTypeFromUM) {
        this.deploymentTypeFromUM = deploymentTypeFromUM;
    }

    public String getDeviceSoftwareVersion()
    {
        return deviceSoftwareVersion;
    }

    public void setDeviceSoftwareVersion( String deviceSoftwareVersion )
    {
        this.deviceSoftwareVersion = deviceSoftwareVersion;
    }

    public HealthFaultList getHealthFaultList() {
        return healthFaultList;
    }

    public void setHealthFaultList(HealthFaultList healthFaultList) {
        this.healthFaultList = healthFaultList;
    }

    public String getEventReason() {
        return eventReason;
    }

    public void setEventReason(String eventReason) {
        this.eventReason = eventReason;
    }
    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    public String getCclTapNLPIP() {
        return cclTapNLPIP;
    }

    public void setCclTapNLPIP(String cclTapNLPIP) {
        this.cclTapNLPIP = cclTapNLPIP;
    }

    public int getAppSyncTimeout() {
        return appSyncTimeout;
    }

    public void setAppSyncTimeout(int appsynchTimeout) {
        this.appSyncTimeout = appsynchTimeout;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * Unboxes the Boolean field, which holds false unless setNgfwManagerRestarted changed it.
     */
    public boolean didNgfwManagerRestart() {
        return ngfwManagerRestarted;
    }

    public void setNgfwManagerRestarted(boolean ngfwManagerRestarted) {
        this.ngfwManagerRestarted = ngfwManagerRestarted;
    }

    public void setSlaveNodeRejoinRetryWaitTime(Integer retryWaitTime) {
        this.slaveNodeRejoinRetryWaitTime = retryWaitTime;
    }

    public Integer getSlaveNodeRejoinRetryWaitTime() {
        return this.slaveNodeRejoinRetryWaitTime;
    }

    public void setSlaveNodeRejoinRetryCount(Integer retryCount) {
        this.slaveNodeRejoinRetryCount = retryCount;
    }

    public Integer getSlaveNodeRejoinRetryCount() {
        return this.slaveNodeRejoinRetryCount;
    }
    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getSessionId() {
        return this.sessionId;
    }

    /**
     * Looks up the unmarshaller registered in the context under the class name and lets it fill
     * this instance; binding errors surface as JiBXException.
     */
    public void unmarshal(IUnmarshallingContext unmarshallingcontext)
            throws JiBXException {
        unmarshallingcontext.getUnmarshaller(
                "com.cisco.ngfw.messages.ClusteringMessage").unmarshal(this,
                unmarshallingcontext);

    }

    /**
     * Both name methods return the same fully qualified class name string that marshal and
     * unmarshal use as the lookup key.
     */
    public String JiBX_getName() {
        return "com.cisco.ngfw.messages.ClusteringMessage";

    }

    public String JiBX_className() {
        return "com.cisco.ngfw.messages.ClusteringMessage";
    }

    /**
     * Counterpart of unmarshal: the marshaller registered under the class name writes this
     * instance.
     */
    public void marshal(IMarshallingContext imarshallingcontext)
            throws JiBXException {
        imarshallingcontext.getMarshaller(
                "com.cisco.ngfw.messages.ClusteringMessage").marshal(this,
                imarshallingcontext);

    }
    /**
     * The JiBX runtime reads this value to find the binding factory named between the pipe
     * characters.
     */
    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_clustering_msg_bindingFactory|";

}
