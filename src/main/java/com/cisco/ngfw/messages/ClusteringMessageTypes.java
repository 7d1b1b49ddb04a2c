/*
 * Defines fixed hyphen-separated string labels, held as public static final String constants. The
 * labels cover cluster registration, state hold and release, configuration sequences, file copy,
 * and application configuration apply, finalize, rollback and sync. They also cover node info,
 * manager info, and Ssp deploy and rollback. Most labels come in request and response pairs, with
 * a few single events and timeouts. The class has no fields of its own and no methods, so it is
 * only read through its constants. Each constant is a compile-time String literal, so Java copies
 * its value into every class that references it, and changing a value means recompiling those
 * classes as well.
 */
package com.cisco.ngfw.messages;

public class ClusteringMessageTypes
{

    public static final String CLUSTER_REGISTER_HEARTBEAT =
            "Cluster-Register-Heartbeat";

    public static final String CLUSTER_REGISTER_REQUEST =
            "Cluster-Register-Request";

    public static final String CLUSTER_REGISTER_RESPONSE =
            "Cluster-Register-Response";

    /**
     * The value leaves out the word State that appears in the constant name, so the label is
     * Cluster-Hold-Request, not Cluster-State-Hold-Request.
     */
    public static final String CLUSTER_STATE_HOLD_REQUEST =
            "Cluster-Hold-Request";

    public static final String CLUSTER_STATE_RELEASE_REQUEST =
            "Cluster-Release-Request";

    /**
     * The hold and release responses follow the same pattern: their values leave out State, like
     * the requests above.
     */
    public static final String CLUSTER_STATE_HOLD_RESPONSE =
            "Cluster-Hold-Response";

    public static final String CLUSTER_STATE_RELEASE_RESPONSE =
            "Cluster-Release-Response";

    public static final String CLUSTER_HOLD_REQUEST_TIMEOUT =
            "Cluster-Hold-Request-Timeout";

    public static final String CLUSTER_HOLD_REQUEST_ABORT =
            "Cluster-Hold-Request-Abort";

    /**
     * Unlike most values here, this one and End-Config-Sequence have no Cluster- prefix; the
     * manager info and Node-Cert-Event labels also lack it.
     */
    public static final String CLUSTER_START_CONFIG_SEQUENCE =
            "Start-Config-Sequence";

    public static final String CLUSTER_MSG_DELIVERY_CONFIRMATION =
            "Cluster-Msg-Delivery-Confirmation";

    public static final String CLUSTER_NODE_STATE_EVENT =
            "Cluster-Node-State-Event";

    public static final String CLUSTER_APP_SYNC_TIMEOUT =
            "Cluster-App-Sync-Timeout";

    public static final String CLUSTER_FILE_COPY_REQUEST =
            "Cluster-File-Copy-Request";

    public static final String CLUSTER_FILE_COPY_RESPONSE =
            "Cluster-File-Copy-Response";

    /**
     * The value spells UnArchive with a capital A. String.equals is case-sensitive, so the casing
     * is part of the label.
     */
    public static final String CLUSTER_APP_UNARCHIVE_RESPONSE =
            "Cluster-App-UnArchive-Response";

    public static final String CLUSTER_APP_CONF_APPLY_REQUEST =
            "Cluster-App-Conf-Apply-Request";

    public static final String CLUSTER_APP_CONF_APPLY_RESPONSE =
            "Cluster-App-Conf-Apply-Response";

    public static final String CLUSTER_APP_CONF_FINALIZE_REQUEST =
            "Cluster-App-Conf-Finalize-Request";

    public static final String CLUSTER_APP_CONF_FINALIZE_RESPONSE =
            "Cluster-App-Conf-Finalize-Response";

    public static final String CLUSTER_APP_CONF_APPLY_STATUS =
            "Cluster-App-Conf-Apply-Status";

    public static final String CLUSTER_APP_SYNC_DONE =
            "Cluster-App-Sync-Done";

    public static final String CLUSTER_APP_SYNC_DONE_RESPONSE =
            "Cluster-App-Sync-Done-Response";

    public static final String CLUSTER_APP_CONF_ROLLBACK_REQUEST =
            "Cluster-App-Conf-Rollback-Request";

    public static final String CLUSTER_APP_CONF_ROLLBACK_RESPONSE =
            "Cluster-App-Conf-Rollback-Response";

    public static final String CLUSTER_END_CONFIG_SEQUENCE =
            "End-Config-Sequence";

    public static final String CLUSTER_NODE_INFO_REQUEST =
            "Cluster-Node-Info-Request";

    public static final String CLUSTER_NODE_INFO_RESPONSE =
            "Cluster-Node-Info-Response";

    public static final String CONFIGURE_MANAGER_INFO_REQUEST =
            "Configure-Manager-Info-Request";

    public static final String CONFIGURE_MANAGER_INFO_RESPONSE =
            "Configure-Manager-Info-Response";

    public static final String CLUSTER_SSP_DEPLOY_REQUEST =
            "Cluster-Ssp-Deploy-Request";

    public static final String CLUSTER_SSP_DEPLOY_RESPONSE =
            "Cluster-Ssp-Deploy-Response";

    public static final String CLUSTER_SSP_ROLLBACK_REQUEST =
            "Cluster-Ssp-Rollback-Request";

    public static final String CLUSTER_SSP_ROLLBACK_RESPONSE =
            "Cluster-Ssp-Rollback-Response";

    public static final String NODE_CERT_EVENT =
            "Node-Cert-Event";
}
