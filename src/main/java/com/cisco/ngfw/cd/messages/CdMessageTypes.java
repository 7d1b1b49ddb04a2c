/*
 * Maps each message type string the program receives to the handler class that processes it. A
 * caller turns the raw string into a constant with convert, then asks that constant for a handler
 * through getCdMessageHandler, which each constant overrides with its own body. The constant name
 * and its string need not agree: LINA_CONFIGURATION_REQ_MESSAGE is matched by
 * "CONFIG_XML_REQUEST". The strings mix upper snake case with camel case, so a new entry must
 * carry the exact string that callers pass to convert.
 */
package com.cisco.ngfw.cd.messages;

import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfApplyRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfApplyStatusHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfFinalizeRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfGenericRespHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfRollbackRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppSyncDoneHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterFileCopyRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterHeartBeatCommandHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterHoldReqCommandHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterRegistrationRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterSspDeployRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterSspRollbackRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.ConfigXmlRequestHandler;
import com.cisco.ngfw.cd.messagehandlers.EndConfigSequenceCommandHandler;
import com.cisco.ngfw.cd.messagehandlers.LinaShowCommandHelper;
import com.cisco.ngfw.cd.messagehandlers.SendClusterNodeDetailsResponse;
import com.cisco.ngfw.cd.messagehandlers.StartConfigSequenceCommandHandler;

public enum CdMessageTypes {
    LINA_SHOW_COMMAND("LINA_SHOW_COMMAND"){
        public CdMessageHandler getCdMessageHandler(){return new LinaShowCommandHelper();}
    },
    CLUSTER_REGISTER_REQUEST("CLUSTER_REGISTER_REQUEST"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterRegistrationRequestHandler();}
    },
    LINA_CONFIGURATION_REQ_MESSAGE("CONFIG_XML_REQUEST"){
        public CdMessageHandler getCdMessageHandler(){return new ConfigXmlRequestHandler();}
    },
    CLUSTER_HOLD_REQ_COMMAND("ClusterHoldReqCommand"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterHoldReqCommandHandler();}
    },
    CLUSTER_HEARTBEAT_REQ_COMMAND("ClusterHeartBeatReqCommand"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterHeartBeatCommandHandler();}
    },
    START_CONFIG_SEQUENCE_COMMAND("StartConfigSequencCommand"){
        public CdMessageHandler getCdMessageHandler(){return new StartConfigSequenceCommandHandler();}
    },
    END_CONFIG_SEQUENCE_COMMAND("EndConfigSequencCommand"){
        public CdMessageHandler getCdMessageHandler(){return new EndConfigSequenceCommandHandler();}
    },
    CLUSTER_APP_CONF_APPLY_REQUEST("ClusterAppConfApplyRequest"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterAppConfApplyRequestHandler();}
    },
    CLUSTER_APP_CONF_ROLLBACK_REQUEST("ClusterAppConfRollbackRequest"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterAppConfRollbackRequestHandler();}
    },

    CLUSTER_APP_CONF_APPLY_STATUS("ClusterAppConfApplyStatus"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterAppConfApplyStatusHandler();}
    },
    CLUSTER_GENERIC_RESPONSE("ClusterGenericResponse"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterAppConfGenericRespHandler();}
    },

    /**
     * CLUSTER_APP_CONF_APPLY_RESPONSE and CLUSTER_APP_UNARCHIVE_RESPONSE reuse the string of
     * CLUSTER_GENERIC_RESPONSE, so convert never returns them; they are reached only by naming the
     * constant, and all three build the same handler type.
     */
    CLUSTER_APP_CONF_APPLY_RESPONSE("ClusterGenericResponse"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterAppConfGenericRespHandler();}
    },
    CLUSTER_APP_UNARCHIVE_RESPONSE("ClusterGenericResponse"){
        public CdMessageHandler getCdMessageHandler() {
            return new ClusterAppConfGenericRespHandler();
        }
    },
    CLUSTER_APP_SYNC_DONE("ClusterAppSyncDone"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterAppSyncDoneHandler();}
    },

    CLUSTER_APP_CONF_FINALIZE_REQUEST("ClusterAppConfFinalizeRequest"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterAppConfFinalizeRequestHandler();}
    },
    CLUSTER_SSP_DEPLOY_REQUEST("ClusterSspDeployRequest"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterSspDeployRequestHandler();}
    },
    CLUSTER_SSP_ROLLBACK_REQUEST("ClusterSspRollbackRequest"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterSspRollbackRequestHandler();}
    },
    CLUSTER_NODE_INFO_RESPONSE("ClusterNodeInfoResponse") {
        @Override
        public CdMessageHandler getCdMessageHandler() {
            return new SendClusterNodeDetailsResponse();
        }
    },
    CLUSTER_FILE_COPY_REQUEST("ClusterFileCopyRequest"){
        public CdMessageHandler getCdMessageHandler(){return new ClusterFileCopyRequestHandler();}
    };
    /**
     * The string convert compares against; set once per constant and final.
     */
    private final String type;
    private CdMessageTypes(String type) {
        this.type = type;
    }

    /**
     * Scans constants in declaration order and returns the first whose string equals message
     * exactly, case included; for example convert("ClusterGenericResponse") yields
     * CLUSTER_GENERIC_RESPONSE because it is declared before the two constants sharing that
     * string, so reordering constants changes this result. Unknown strings and null both return
     * null, since String.equals(null) is false, so callers must check for null before calling
     * getCdMessageHandler.
     */
    public static CdMessageTypes convert(String message) {
        for (CdMessageTypes eachMsgType : values()) {
            if (eachMsgType.getTypeStr().equals(message)) {
                return eachMsgType;
            }
        }
        return null;
    }

    public String getTypeStr() {
        return type;
    }

    /**
     * Each constant returns a new handler instance on every call, so no handler object is shared
     * between calls through this enum.
     */
    public abstract CdMessageHandler getCdMessageHandler();
}
