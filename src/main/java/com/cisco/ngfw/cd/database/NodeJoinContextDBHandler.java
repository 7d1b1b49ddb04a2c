/*
 * Persists NodeJoinContext objects as NodeJoinContextRecord rows through one shared handler and
 * rebuilds them on read. The record's contextMapData JSON string is parsed back into a map with
 * Jackson. Read and save failures are logged and swallowed, so callers always get an object back
 * from a fetch.
 */
package com.cisco.ngfw.cd.database;

import com.cisco.ngfw.cd.utility.NodeJoinContext;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.log4j.Logger;

public class NodeJoinContextDBHandler {

    private static Logger logger = Logger.getLogger(NodeJoinContextDBHandler.class);

    private static NodeJoinContextDBHandler instance = new NodeJoinContextDBHandler();
    public static NodeJoinContextDBHandler getInstance()
    {
        return instance;
    }

    ObjectMapper mapper = new ObjectMapper();

    public void saveNodeJoinContext(NodeJoinContext NodeJoinContext) {
        try {
            NodeJoinContextRecord record = new NodeJoinContextRecord(NodeJoinContext);
            record.save();
        }
        catch (Exception ex) {
            logger.error("Error while persisting NodeJoin context object", ex);
        }
    }

    /**
     * Never returns null. An unknown or null deployment mode fails at valueOf before any field is
     * set, so the caller gets an empty context. A malformed JSON map fails after all the scalar
     * fields have already been copied.
     */
    public NodeJoinContext fetchNodeJoinContextById(long id) {
        NodeJoinContext context = new NodeJoinContext();

        try {
            NodeJoinContextRecord record = NodeJoinContextRecord.getRecordById(id);

            if (null != record) {
                    context.setDeploymentMode(EnumeratedDeploymentModes.valueOf(record.getDeploymentMode()));
                    context.setDeploymentStatus(record.getDeploymentStatus());
                    context.setDbFilePathName(record.getDbFilePathName());
                    context.setPolicyDbPath(record.getPolicyDbPath());
                    context.setTransactionId(record.getTransactionId());
                    context.setId(record.getId());
                    context.setMasterNodeId(record.getMasterNodeId());
                    context.setSlaveNodeId(record.getSlaveNodeId());
                    context.setMasterSerialNum(record.getMasterSerialNum());
                    context.setSlaveSerialNum(record.getSlaveSerialNum());
                    context.setClusterName(record.getClusterName());
                    context.setReason(record.getReason());
                    context.setTimestamp(record.getTimestamp());

                    // The context map is set only when JSON was stored; otherwise it keeps
                    // whatever value the new context started with.
                    if (record.getContextMapData() != null) {
                        Map<String, Object> contextMap = mapper.readValue(record.getContextMapData(), new TypeReference<Map<String, Object>>() {});
                        context.setContextMap(contextMap);
                    }
            }

        }
        catch (Exception ex) {
            logger.error("Error while reading NodeJoin Context", ex);
        }
        return context;
    }

    /**
     * Returns the record itself without converting it to a NodeJoinContext, and does not catch
     * exceptions.
     */
    public NodeJoinContextRecord fetchLatestNodeJoinContext() {
        return NodeJoinContextRecord.getLatestDeployment();
    }
}
