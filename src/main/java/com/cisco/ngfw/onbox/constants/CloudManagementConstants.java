package com.cisco.ngfw.onbox.constants;

/**
 * Several fields here are mutable statics, so their values are process-wide and can change after
 * startup.
 */
public class CloudManagementConstants {

    public static final String KEY_REGISTRATION_INTVL = "registration_interval";

    /**
     * The port number used by our NGFW-SSE Connector
     **/
    public static final String KEY_CONNECTOR_PORT = "connector_port";

    /**
     * The FQDN of our NGFW-SSE Connector
     **/
    public static final String KEY_CONNECTOR_FQDN = "connector_fqdn";

    /**
     * The context ID used to talk to the SSE cloud
     **/
    public static final String KEY_CONTEXT_ID = "context_id";

    /**
     * The NGFW-SSE connector actions
     **/
    public static final String CONNECTOR_ACTION_CREATION = "create";
    /**
     * These action names are sent as plain strings, so their spelling must stay as written.
     */
    public static final String CONNECTOR_ACTION_ACTIVATION = "activate";
    public static final String CONNECTOR_ACTION_STATUS = "status";
    public static final String CONNECTOR_ACTION_DELETION = "delete";

    /**
     * Maximum number of times to check the status of a context before giving up
     **/
    public static final int MAX_CONTEXT_STATUS_CHECK = 17;

    /**
     * Upper bound on token length checked by callers; raising it changes what input is accepted.
     */
    public static final int MAX_TOKEN_LENGTH = 32;

    /**
     * Empty until set at runtime; readers must handle the empty string before assignment.
     */
    public static String USER_AGENT = "";

    public static String FQDN = "";

    public static String CONNECTOR_PORT = "";
    /**
     * Fixed placeholder value, not a generated token.
     */
    public static final String CSRF_TOKEN = "YOUR_CSRF_TOKEN";

    /**
     * Mutable and boxed, so it can be reassigned and could in principle be set to null.
     */
    public static Boolean PRODUCTION_MODE = true;

    /**
     * Refresh interval in seconds by its use as a registration interval; mutable so it can be
     * overridden at runtime.
     */
    public static int INTERVAL_REGISTRATION_REFRESH = 300;

    /**
     * Mutable default port for the connector, distinct from the string CONNECTOR_PORT above.
     */
    public static int SSE_CONNECTOR_PORT = 8989;

    /**
     * Only the two most recent jobs are kept in history.
     */
    public static final int MAX_NUM_JOB_HISTORY = 2;

    // A mapKey used to store the Context Id with Cisco Security Connector
    public static final String MAPKEY_CONTEXT_ID = "contextId";

    // A mapKey used to store the Context Status with Cisco Security Connector
    public static final String MAPKEY_CONTEXT_STATUS = "status";

    // A mapKey used to store the Status Description (when receiving errors) with Cisco Security Connector
    public static final String MAPKEY_CONTEXT_STATUS_DESCRIPTION = "statusDescription";

    // The default value of the Status Description when Context Not Found
    public static final String NOT_FOUND_DESCRIPTION = "Context not found";

    // Initialization Process
    public static final String INITIALIZATION = "Initialization";

    // Registration Process
    public static final String REGISTRATION = "Registration";

    // Unregistration Process
    public static final String UN_REGISTRATION = "Unregistration";

    // A status of a context which is not found yet
    public static final String STATUS_NOT_FOUND = "NOT FOUND";

    // A status of a context which is enrolled
    public static final String STATUS_ENROLLED = "ENROLLED";

    // A status of a context which has been registered
    public static final String STATUS_REGISTERED = "REGISTERED";

    // A status of a context which is in unregistering process
    public static final String STATUS_UNREGISTERING = "UNREGISTERING";

    // A status of a context which has been unregistered
    public static final String STATUS_UNREGISTERED = "UNREGISTERED";

    // A status of a context which is failed in registering or unregistering process
    public static final String STATUS_FAILED = "FAILED";

    //Name of http endpoint
    public static final String HTTP_NAME = "telemetry";

    //Topic of http endpoint
    public static final String HTTP_TOPIC = "fdm.telemetry";

    //Port of http endpoint
    public static final int HTTP_PORT = 0;
    
    //Tls of http endpoint
    public static final boolean HTTP_TLS = false;
    
    //Connector version
    public static final String CONNECTOR_VERSION = "1.0";
    
    //Connector Message Topic
    public static final String CONNECTOR_MSG_TOPIC = "fdm.telemetry";
    
    //Connector Content Type
    public static final String CONNECTOR_CONTENT_TYPE = "application/json";

}
