package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SyslogServerProtocolType;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionObjectExporter {
    
    private static Logger logger = LoggerFactory.getLogger(IntrusionObjectExporter.class);
    
    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepository;
    
    @Autowired
    SRUObjectMapper sruObjectMapper;
    
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    
    /**
     * INSERT OR REPLACE means exporting the same uuid again overwrites the earlier row instead of
     * failing.
     */
    protected static final String OBJECT_INSERT_STATEMENT = "INSERT OR REPLACE INTO objects (uuid, last_changed, name, description, type, data, modified, md5sum, authority) VALUES(?,?,?,?,?,?,?,?,?)";
    
    private RepositoryParam param = new RepositoryParam().userName("system-user");
    
    protected static final String ADVANCED_CONFIGS_STR = ",\"advanced_configs\":";
    
    public static final String INTRUSIONPDL_TYPE = "IntrusionPDL";
    public static final String INTRUSIONLAYER_TYPE = "IntrusionLayer";
    
    private static final String PDL_STR = "PDL";
    private static final String LAYER_STR = "Layer";
    
    private static final String EMPTY_CURLYBRACKETSET = "{}";
   
    public static final char COMMA_CHAR = ',';
    
    /**
     * This is a syslog JSON string template that contains the proper template escape characters
     * in order for us to insert the syslog host, protocol, port, and state(enable/disable)
     */
    public static final String SYSLOG_JSON_TEMPLATE = "{\"source_id\":\"%s\",\"data\":"
            + "{\"syslog_host\":\"%s\","
            + "\"protocol\":\"%s\","
            + "\"port\":\"%s\","
            + "\"severity\":\"DEBUG\",\"facility\":\"ALERT\"},"
            + "\"state\":%d,"
            + "\"MAGIC\":\"newData\"}";
    private static final String ALERTING_SYSLOG = "alerting_syslog";
    
    /**
     * Generate the advanced configs and syslog settings for an intrusion Policy and return a populated advanced
     * configs section for the intrusion policy
     * @param intrusionPolicy intrusion Policy which is to be deployed
     * @param deployRuntime the deploy runtime 
     * @return advanced configs as a JSON string
     */
    protected String getAdvancedConfig(IntrusionPolicy intrusionPolicy, DeployRuntime deployRuntime) {
        
        // Get the advanced config 
        String advConfig = intrusionPolicy.getSRUIntrusionPolicy().getAdvancedConfig();
        
        // When the policy holds no advanced config, the stored one is looked up by node id; if
        // that is also blank, "{}" is returned and syslog is not added.
        if (StringUtils.isBlank(advConfig)) {
           advConfig = sruIntrusionPolicyRepository.getSruPolicyAdvancedConfig(intrusionPolicy.getSRUIntrusionPolicy().getNodeId(), param);
           if (StringUtils.isBlank(advConfig)) {
               return EMPTY_CURLYBRACKETSET;
           }
        }
        
        // Convert the advanced config into jsonNode tree
        JsonNode advTree = sruObjectMapper.stringToJsonNode(advConfig);
        /* Resolve the first level references so the intrusion settings are available */
        intrusionPolicy = (IntrusionPolicy) deployRuntime.resolveFirstLevelReferences(intrusionPolicy, true);
        
        IntrusionSettings intrusionSettings = intrusionPolicy.getIntrusionSettings();
        // Deployment cannot go on without intrusion settings, so the export is aborted.
        if (intrusionSettings == null) {
            logger.error("Missing intrusion settings, can't deploy");
            throw new ApplicationException("DEPLOY.generalError", new String[] {});
        }
        
        //Retrieve and resolve the syslog server (if there is one)
        SyslogServer ipsSyslog = intrusionSettings.getSyslogServer();

        if(intrusionSettings.getSyslogServer() != null) {
            // The settings are resolved again so the syslog server reference is filled in before
            // its fields are read.
            intrusionSettings = (IntrusionSettings) deployRuntime.resolveFirstLevelReferences(intrusionSettings, true);
            ipsSyslog = intrusionSettings.getSyslogServer();
        }
        String policyLayerUuid = intrusionPolicy.getLayerUuid();
        String syslogHost = StringUtils.EMPTY;
        Integer syslogEnabled = 0;
        // Defaults used when no syslog server is set: empty host, port 514, UDP, and state 0
        // meaning disabled.
        String syslogPort = "514";
        SyslogServerProtocolType syslogProtocol = SyslogServerProtocolType.UDP;
        //defaults for non-existent syslog config (enabled is false); host is empty, port is 514, protocol is UDP
        if(ipsSyslog != null) {
            syslogHost = ipsSyslog.getSyslogServerIpAddress();
            syslogPort = ipsSyslog.getPortNumber();
            syslogProtocol = ipsSyslog.getProtocol();
            syslogEnabled = 1;
        }
        // Arguments follow the template's order: source_id, host, protocol, port, then state as
        // %d. The protocol is formatted through its toString.
        String finalSyslogConfig = String.format(SYSLOG_JSON_TEMPLATE, policyLayerUuid, syslogHost, syslogProtocol, syslogPort, syslogEnabled);
        ((ObjectNode)advTree).replace(ALERTING_SYSLOG, sruObjectMapper.stringToJsonNode(finalSyslogConfig));
        return advTree.toString();
    }
    
    /**
     * Insert the JSON into the SQLite database for Intrusion Policy
     * @param intrusionPolicy the intrusion policy the JSON was generated from
     * @param jsonData the data to be inserted
     * @param insertObjectStatement PreparedStatement which has the objects table operations needed for SQLite
     * @param objectType label to differentiate between layout types
     * @throws SQLException from SQL
     */
    protected void insertJsonIntoDatabase(IntrusionPolicy intrusionPolicy, StringBuilder jsonData, PreparedStatement insertObjectStatement, String objectType) throws SQLException {

        PreparedStatement statement = insertObjectStatement;
        // The object type decides which uuid the row gets; any type containing "PDL" takes the PDL
        // uuid and every other type takes the layer uuid.
        if (objectType.contains(PDL_STR)) {
            // pdl uuid
            statement.setString(1, UUIDUtils.toStringForSqliteExport(intrusionPolicy.getPdlUuid()));  
            statement.setString(4,  new StringBuilder().append(intrusionPolicy.getName() + " ").
                    append(PDL_STR).toString()); // description
        } else {
            // layer uuid
            statement.setString(1, UUIDUtils.toStringForSqliteExport(intrusionPolicy.getLayerUuid()));
            statement.setString(4,  new StringBuilder().append(intrusionPolicy.getName() + " ").
                    append(LAYER_STR).toString()); // description
        }
        
        statement.setLong(2, DateTime.now().getMillis());   // last changed
        statement.setString(3,  intrusionPolicy.getName()); // name
        statement.setString(5,  objectType);  // type, IntrusionPDL or IntrusionLayer
        statement.setString(6,  jsonData.toString());
        statement.setString(7,  getModified(intrusionPolicy)); 
        // The md5sum column holds the policy version and not a computed hash.
        statement.setString(8,  getMd5Sum(intrusionPolicy));    // md5sum (version of module)
        statement.setString(9, "63e0799a-9aeb-11d9-90c8-000d56c722b0");     // authority
        
        statement.execute();
    }

    /**
     * Remove the last comma if it exists
     * @param jsonData input json string
     */
    protected void removeTrailingComma(StringBuilder jsonData) {
        int lastCharIndex = jsonData.length() - 1;
        // The length check keeps an empty builder from being indexed at -1.
        if (lastCharIndex >= 0 && jsonData.charAt(lastCharIndex) == COMMA_CHAR) {
            jsonData.deleteCharAt(lastCharIndex);
        }
    }

    /**
     * Returns whether the JSON files is modified
     *
     * @param intrusionPolicy intrusion Policy which is to be deployed
     * @return indicates whether the configuration has been modified from the defaults
     */
    private String getModified(IntrusionPolicy intrusionPolicy) {
        // Every exported intrusion object is always marked as modified.
        return "true";
    }
    
    /**
     * Get md5 sum 
     * @param intrusionPolicy IntrusionPolicy which is to be deployed
     * @return version of the module
     */
    private String getMd5Sum(IntrusionPolicy intrusionPolicy) {
        return intrusionPolicy.getVersion();
    }
    
}
