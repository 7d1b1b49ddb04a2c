/*
 * Shared base for building intrusion PDL and layer JSON and storing it as a row in
 * DEPLOYING_objects. getAdvancedConfig takes the policy's advanced config, falling back to a
 * repository lookup by node ID. It parses that config and replaces its alerting_syslog entry with
 * one built from the syslog servers of the single IntrusionSettings entity. Subclasses assemble
 * their JSON in a StringBuilder and use removeTrailingComma to close comma-separated lists. They
 * then call insertJsonIntoDatabase, which writes one row keyed by the PDL or layer UUID, depending
 * on the object type string.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The base class which translates SRU IntrusionPolicyDTO, PDL and Layer to JSON data
 * for exporting to SNORTDB.
 */
@Component
public class IntrusionObjectSnortExporter {
    /**
     * Stored in the type column; insertJsonIntoDatabase takes the PDL branch for any type
     * containing "PDL".
     */
    public static final String INTRUSIONPDL_TYPE = "IntrusionPDL";
    public static final String INTRUSIONLAYER_TYPE = "IntrusionLayer";
    public static final char COMMA_CHAR = ',';
    /**
     * The format arguments are, in order: source_id, host, protocol, port, and an integer state.
     * Severity and facility are fixed.
     */
    public static final String SYSLOG_JSON_TEMPLATE = "{\"source_id\":\"%s\",\"data\":{\"syslog_host\":\"%s\",\"protocol\":\"%s\",\"port\":\"%s\",\"severity\":\"INFO\",\"facility\":\"ALERT\"},\"state\":%d,\"MAGIC\":\"newData\"}";
    protected static final String ADVANCED_CONFIGS_STR = ",\"advanced_configs\":";
    private static final String PDL_STR = "PDL";
    private static final String LAYER_STR = "Layer";
    private static final String EMPTY_CURLYBRACKETSET = "{}";
    private static final String ALERTING_SYSLOG = "alerting_syslog";
    /**
     * INSERT OR REPLACE means that re-exporting the same PDL or layer UUID overwrites the earlier
     * row rather than adding one.
     */
    private static final String INSERT_PDL_LAYER_DATA_INTO_DEPLOYING_OBJECT_TABLE = "INSERT OR REPLACE INTO DEPLOYING_objects (uuid, last_changed, name, description, type, data, modified, md5sum, authority) VALUES (?,?,?,?,?,?,?,?,?)";
    private static Logger logger = LoggerFactory.getLogger(IntrusionObjectSnortExporter.class);
    private final SRUIntrusionPolicyRepository sruIntrusionPolicyRepository;
    private final SRUObjectMapper sruObjectMapper;

    /**
     * Injected by field rather than through the constructor, so getAdvancedConfig relies on Spring
     * having set it.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    public IntrusionObjectSnortExporter(final SRUIntrusionPolicyRepository sruIntrusionPolicyRepository,
                                        final SRUObjectMapper sruObjectMapper) {
        this.sruIntrusionPolicyRepository = sruIntrusionPolicyRepository;
        this.sruObjectMapper = sruObjectMapper;
    }

    // Repository lookups are made as the system user.
    private RepositoryParam param = new RepositoryParam().userName("system-user");

    /**
     * Get Advanced Config from SRUPolicy for the given Policy
     * @param intrusionPolicy IntrusionPolicy object to be deployed
     * @return advConfig value for the given policy
     */
    protected String getAdvancedConfig(final IntrusionPolicy intrusionPolicy) {
        // The policy's own value is preferred; a null, empty or whitespace-only value triggers the
        // repository lookup.
        String advConfig = intrusionPolicy.getSRUIntrusionPolicy().getAdvancedConfig();
        if (StringUtils.isBlank(advConfig)) {
            advConfig = sruIntrusionPolicyRepository.getSruPolicyAdvancedConfig(
                    intrusionPolicy.getSRUIntrusionPolicy().getNodeId(), param);
            if (StringUtils.isBlank(advConfig)) {
                // With no config from either source, "{}" is returned as is: no alerting_syslog
                // entry is added and IntrusionSettings is not read.
                return EMPTY_CURLYBRACKETSET;
            }
        }
        JsonNode advTree = sruObjectMapper.stringToJsonNode(advConfig);
        EntityList<IntrusionSettings> intrusionSettingsList = configurationEntityRepository.getAll(IntrusionSettings.class, param);
        // Exactly one IntrusionSettings entity must exist; zero or several abort the export with
        // ApplicationException.
        if(intrusionSettingsList.getCount()!=1) {
            logger.error("Unable to find intrusion settings in database " + intrusionSettingsList.getCount());
            throw new ApplicationException("DEPLOY.error");
        }
        IntrusionSettings intrusionSettings = intrusionSettingsList.getEntities().iterator().next();
        if(intrusionSettings==null){
            logger.error("Missing intrusion settings, can't deploy");
            throw new ApplicationException("DEPLOY.error");
        }
        final SortedSet<SyslogServer> ipsSyslogs = intrusionSettings.getSyslogServers();
        final String policyLayerUuid = intrusionPolicy.getLayerUuid();
        String syslogHost = "";
        String syslogPort = "";
        String syslogProtocol = "";
        // Stays 0, with empty host, port and protocol strings, when no syslog servers are
        // configured.
        Integer syslogEnabled = 0;
        // Join all configured syslog servers into comma-separated host, port and protocol fields.
        if(ipsSyslogs!=null && ipsSyslogs.size()>0) {
            // Values are joined in the sorted set's order, so the same position in each field
            // belongs to the same server; for servers h1:514/UDP and h2:601/TCP this gives host
            // "h1,h2", port "514,601" and protocol "UDP,TCP".
            Iterator<SyslogServer> iterator = ipsSyslogs.iterator();
            while (iterator.hasNext()) {
                SyslogServer syslogServer = iterator.next();
                syslogHost = syslogHost.concat(syslogServer.getSyslogServerIpAddress());
                syslogPort = syslogPort.concat(syslogServer.getPortNumber());
                syslogProtocol = syslogProtocol.concat(syslogServer.getProtocol().toString());
                if (iterator.hasNext()) {
                    syslogHost = syslogHost.concat(",");
                    syslogPort = syslogPort.concat(",");
                    syslogProtocol = syslogProtocol.concat(",");
                }
            }
            // Set to 1 once at least one server has been joined.
            syslogEnabled = 1;
        }
        // The policy's layer UUID becomes source_id in the syslog JSON.
        String finalSyslogConfig = String.format(SYSLOG_JSON_TEMPLATE, policyLayerUuid, syslogHost, syslogProtocol, syslogPort, syslogEnabled);
        ((ObjectNode) advTree).replace(ALERTING_SYSLOG, sruObjectMapper.stringToJsonNode(finalSyslogConfig));
        // Returns the whole modified tree serialized back to a JSON string.
        return advTree.toString();

    }

    /**
     * Inserts a Json string into SNORTDB database.
     * @param intrusionPolicy The {@link IntrusionPolicy} object that needs to be converted
     * @param jsonData Json object to be inserted as a string into SNORTDB database
     * @param objectType To differentiate between a PDL or a Layer
     * @param dbOperations Database to write the object into
     */
    protected void insertJsonIntoDatabase(final IntrusionPolicy intrusionPolicy, final StringBuilder jsonData,
                                          final String objectType, final BaseDbOperations dbOperations) {
        final JdbcTemplate jdbcTemplate = dbOperations.getTemplate();

        jdbcTemplate.update(INSERT_PDL_LAYER_DATA_INTO_DEPLOYING_OBJECT_TABLE, ps -> {
            // INTRUSIONPDL_TYPE selects the PDL UUID; any other type, including
            // INTRUSIONLAYER_TYPE, takes the layer UUID, and the description is the name followed
            // by " PDL" or " Layer".
            if (objectType.contains(PDL_STR)) {
                ps.setString(1, UUIDUtils.toStringForSqliteExport(intrusionPolicy.getPdlUuid()));
                ps.setString(4, new StringBuilder().append(intrusionPolicy.getName()).append(" ").append(PDL_STR).toString());
            } else {
                ps.setString(1, UUIDUtils.toStringForSqliteExport(intrusionPolicy.getLayerUuid()));
                ps.setString(4, new StringBuilder().append(intrusionPolicy.getName()).append(" ").append(LAYER_STR).toString());
            }
            // last_changed records the export time in epoch milliseconds, so it differs on every
            // call.
            ps.setLong(2, DateTime.now().getMillis());
            ps.setString(3, intrusionPolicy.getName());
            ps.setString(5, objectType);
            ps.setString(6, jsonData.toString());
            ps.setString(7, getModified(intrusionPolicy));
            ps.setString(8, getMd5Sum(intrusionPolicy));
            // A fixed authority value that is the same for every exported row.
            ps.setString(9, "63e0799a-9aeb-11d9-90c8-000d56c722b0");
            ps.execute();
        });
    }

    /**
     * Removes a trailing comma in a json object string
     * @param jsonData Json object as a string
     */
    protected void removeTrailingComma(final StringBuilder jsonData) {
        final int lastCharIndex = jsonData.length() - 1;
        // An empty builder gives index -1 and is left alone; only one trailing comma is removed
        // per call.
        if (lastCharIndex >= 0 && jsonData.charAt(lastCharIndex) == COMMA_CHAR) {
            jsonData.deleteCharAt(lastCharIndex);
        }
    }

    private String getModified(final IntrusionPolicy intrusionPolicy) {
        // Objects are always exported as modified.
        return "true";
    }

    private String getMd5Sum(final IntrusionPolicy intrusionPolicy) {
        // The policy version is stored in the md5sum column.
        return intrusionPolicy.getVersion();
    }
}
