/*
 * Turns one access-control rule, received as nested JSON model objects, into a flat record that
 * holds mostly UUID strings, numeric flags and entry objects. The JSON creator passes every
 * property to initAttrs. initAttrs hands the shared fields to an inherited overload, maps the
 * action enum to a word, and reduces networks, zones, ports, VLANs and time ranges through
 * EntryUtilities. It builds application, URL and logging data with private helpers. The getters
 * and setters then expose this flat form for reading and overriding.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.DynamicObject;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.cisco.ngfw.onbox.models.EmbeddedURLFilter;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficIdentity;
import com.cisco.ngfw.onbox.models.URLObject;
import com.cisco.ngfw.onbox.models.URLObjectBase;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.cisco.ngfw.onbox.models.VlanTagBase;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries rule-specific fields on top of BaseRuleEOData; the apps and urls fields written in
 * initAttrs are inherited, not declared here.
 */
public class AccessRuleEOData extends BaseRuleEOData implements SqliteObjectData, SnortDeployConsts {

    /**
     * Holds only the intrusion policy's UUID, set when one was supplied; otherwise null.
     */
    private String ipsPolicy;
    private String filePolicy;
    /**
     * Starts at this fixed identifier for every rule and changes only through setVarset.
     */
    private String varset = "76fa83ea-c972-11e2-8be8-8e45bb1343c0";
    private NetworksEntry sourceNetworks;
    private NetworksEntry destNetworks;
    private List<String> sourceZones = new ArrayList<>();
    private List<String> destZones = new ArrayList<>();
    private VlanEntry vlanTags;
    private ServicesEntry services;
    private ServicesEntry sourcePorts;
    /**
     * Created eagerly because initAttrs writes both security-group-tag lists into it without a
     * null check.
     */
    private ISEMetaDataEntry ise = new ISEMetaDataEntry();
    /**
     * Defaults to 0; nothing in this class's constructors changes it.
     */
    private Integer safe_search = 0;
    private String safe_search_action;
    private String http_hdr_name;
    private String http_hdr_val;
    private String http_hdr_inject;
    private Logging logging;
    /**
     * Starts empty but is replaced wholesale by whatever EntryUtilities builds from the time-range
     * objects.
     */
    private List<String> timeRange = new ArrayList<>();

    /**
     * Leaves every field at its initializer, so all reduced rule data stays unset until the
     * setters are called.
     */
    public AccessRuleEOData(){}

    /**
     * Jackson matches each parameter to the JSON key named in its annotation, so the Java
     * parameter names need not match the keys.
     */
    @JsonCreator
    public AccessRuleEOData(@JsonProperty("ruleId") Long _id,
                            @JsonProperty("name") String _name,
                            @JsonProperty("ruleAction") AccessControlRuleBase.AcRuleAction _action,
                            @JsonProperty("intrusionPolicy")IntrusionPolicy _intrusionPolicy,
                            @JsonProperty("filePolicy")FilePolicy _filePolicy,
                            @JsonProperty("sourceNetworks") ArrayList<Network> _sourceNetworks,
                            @JsonProperty("destinationNetworks") ArrayList<Network> _destNetworks,
                            @JsonProperty("sourceZones") ArrayList<ZoneBase> _sourceZones,
                            @JsonProperty("destinationZones") ArrayList<ZoneBase> _destZones,
                            @JsonProperty("sourcePorts")ArrayList<PortObjectBase> _sourcePorts,
                            @JsonProperty("destinationPorts") ArrayList<PortObjectBase> _services,
                            @JsonProperty("vlanTags") ArrayList<VlanTagBase> _vlanTags,
                            @JsonProperty("eventLogAction") AccessControlRuleBase.EventLogAction _logging,
                            @JsonProperty("logFiles")Boolean _logFiles,
                            @JsonProperty("embeddedAppFilter") EmbeddedAppFilter _appFilter,
                            @JsonProperty("urlFilter") EmbeddedURLFilter _urlFilter,
                            @JsonProperty("identitySources") List<TrafficIdentity> identitySources,
                            @JsonProperty("syslogServer") SyslogServer syslogServer,
                            @JsonProperty("id") String uuid,
                            @JsonProperty("users") List<TrafficEntry> _users,
                            @JsonProperty("sourceDynamicObjects") List<DynamicObject> _sourceDynamicObjects,
                            @JsonProperty("destinationDynamicObjects") List<DynamicObject> _destinationDynamicObjects,
                            @JsonProperty("timeRangeObjects") List<TimeRangeObject> _timeRangeObjects) {
        // The users argument comes after the two dynamic-object lists here, matching initAttrs'
        // parameter order rather than the constructor's order.
        initAttrs(_id, _name, _action,_intrusionPolicy,_filePolicy,  _sourceNetworks, _destNetworks,
                _sourceZones, _destZones, _sourcePorts, _services, _vlanTags, _logging, _logFiles,
                _appFilter, _urlFilter, identitySources, syslogServer, uuid, _sourceDynamicObjects,_destinationDynamicObjects,
                _users,_timeRangeObjects);
    }

    /**
     * The action must be non-null, because a switch on a null enum throws NullPointerException.
     * The other inputs depend on their handlers: the policies, syslog server and log-files flag
     * are checked for null, and the logging enum is checked by buildLogging.
     */
    protected void initAttrs(Long _id, String _name, AccessControlRuleBase.AcRuleAction _action, IntrusionPolicy _intrusionPolicy, FilePolicy _filePolicy, ArrayList<Network> _sourceNetworks,
                             ArrayList<Network> _destNetworks, ArrayList<ZoneBase> _sourceZones,
                             ArrayList<ZoneBase> _destZones, ArrayList<PortObjectBase> _sourcePorts,
                             ArrayList<PortObjectBase> _services, ArrayList<VlanTagBase> _vlanTags,
                             AccessControlRuleBase.EventLogAction _logging, Boolean _logFiles, EmbeddedAppFilter _appFilter,
                             EmbeddedURLFilter _urlFilter, List<TrafficIdentity> identitySources,
                             SyslogServer syslogServer, String uuid, List<DynamicObject> _sourceDynamicObjects, List<DynamicObject> _destinationDynamicObjects,
                             List<TrafficEntry> _users,List<TimeRangeObject> _timeRangeObjects) {
        // Delegates id, name, UUID, identity sources and users to the inherited five-argument
        // overload before the rule-specific fields are filled.
        initAttrs(_id, _name,uuid, identitySources, _users);
        // Maps the enum to the action word stored for the rule, for example TRUST becomes
        // "fast-path".
        switch(_action) {
            case PERMIT:
                action = "allow";
                break;
            case TRUST:
                action = "fast-path";
                break;
            case DENY:
                action = "block";
                break;
            // Any action other than PERMIT, TRUST or DENY falls back to "block", the same result
            // as DENY.
            default:
                action = "block";
                break;
        }
        if (_intrusionPolicy!=null){
            this.ipsPolicy=_intrusionPolicy.getUuid();
        }
        // Goes through the setter rather than the field, unlike the intrusion policy above; both
        // store only the UUID.
        if (_filePolicy!=null){
            this.setFilePolicy(_filePolicy.getUuid());
        }
        // The rule's destination ports become services, while sourcePorts keeps the source ports;
        // both use the same service-entry builder.
        sourcePorts = EntryUtilities.buildServiceEntries(_sourcePorts);
        services = EntryUtilities.buildServiceEntries(_services);
        sourceZones = EntryUtilities.buildZoneEntries(_sourceZones);
        destZones = EntryUtilities.buildZoneEntries(_destZones);
        sourceNetworks = EntryUtilities.buildNetworkEntries(_sourceNetworks);
        destNetworks = EntryUtilities.buildNetworkEntries(_destNetworks);
        // Dynamic objects are reduced to security-group-tag entries inside the ISE metadata, not
        // to network entries.
        ise.setSource_security_group_tags(EntryUtilities.buildSGTDynamicObjectEntries(_sourceDynamicObjects));
        ise.setDestination_security_group_tags(EntryUtilities.buildSGTDynamicObjectEntries(_destinationDynamicObjects));
        vlanTags = EntryUtilities.buildVlanEntries(_vlanTags);
        // Both helpers return an empty container rather than null when their filter is absent.
        apps = buildApps(_appFilter);
        urls = buildUrls(_urlFilter);
        // Always yields a Logging object, so the setFiles and setSyslog calls below need no null
        // check.
        logging=buildLogging(_logging);
        // Converts the Boolean to 1 or 0; a null flag leaves the files setting at whatever Logging
        // starts with.
        if (_logFiles != null) {
            logging.setFiles(_logFiles ? 1 : 0);
        }
        if (_logFiles != null) {
            logging.setFiles(_logFiles ? 1 : 0);
        }
        // Only the syslog server's UUID is kept in the logging data.
        if ( syslogServer != null) {
            logging.setSyslog(syslogServer.getUuid());
        }
        // Assigns the builder's result directly, so it replaces the empty initial list.
        timeRange = EntryUtilities.buildTimeRangeObjectEntry(_timeRangeObjects);
    }

    /**
     * Applications and filter conditions come first through the inherited export helper. Then each
     * named application filter is added as an "object" entry carrying its UUID, so list order
     * follows that sequence.
     */
    private List<AppEntry> buildApps(EmbeddedAppFilter _appFilter){
        List<AppEntry> filterapps=new ArrayList<>();
        if(_appFilter!=null){
            // maps applications inside the rule
            filterapps.addAll(exportAppsAndFilterConditions(_appFilter.getApplications(),_appFilter.getApplicationFilterConditions()));
            for(ApplicationFilter appFilter:_appFilter.getApplicationFilters()){
                AppEntry entry=new AppEntry();
                entry.setType("object");
                entry.setValue(appFilter.getUuid());
                filterapps.add(entry);
            }
        }
        return filterapps;
    }

    /**
     * Splits URL objects by runtime type: group UUIDs go to groups, plain object UUIDs to objects,
     * and categories come from the inherited exporter.
     */
    private UrlEntry buildUrls(EmbeddedURLFilter _urlFilter){
        UrlEntry entry = new UrlEntry();
        if(_urlFilter!=null){
            for(URLObjectBase urlobj:_urlFilter.getUrlObjects()){
                // The group check comes first, and a URLObjectBase of neither type is skipped
                // silently.
                if(urlobj instanceof URLObjectGroup){
                    entry.getGroups().add(urlobj.getUuid());
                }else if (urlobj instanceof URLObject){
                    entry.getObjects().add(urlobj.getUuid());
                }
            }
            entry.getCategories().addAll(exportURLCategories(_urlFilter.getUrlCategories()));
        }
        return entry;
    }

    /**
     * A null action returns a fresh Logging with nothing set, dc included. Any non-null action
     * sets dc to 1, then sets the beginning and end flags. For example, LOG_BOTH gives beginning=1
     * and end=1.
     */
    private Logging buildLogging(AccessControlRuleBase.EventLogAction _logging){
        Logging logging = new Logging();
        if (_logging != null) {
            logging.setDc(1);
            switch(_logging) {
                case LOG_FLOW_START:
                    logging.setBeginning(1);
                    logging.setEnd(0);
                    break;
                case LOG_FLOW_END:
                    logging.setBeginning(0);
                    logging.setEnd(1);
                    break;
                case LOG_BOTH:
                    logging.setBeginning(1);
                    logging.setEnd(1);
                    break;
                // LOG_NONE still leaves dc at 1 from the line above the switch, even though both
                // flow flags are 0.
                case LOG_NONE:
                    logging.setBeginning(0);
                    logging.setEnd(0);
                    break;
            }
        }
        return logging;
    }

    public String getIpsPolicy() {
        return ipsPolicy;
    }
    public void setIpsPolicy(String ipsPolicy) {
        this.ipsPolicy = ipsPolicy;
    }

    public String getFilePolicy() {
        return filePolicy;
    }
    public void setFilePolicy(String filePolicy) {
        this.filePolicy = filePolicy;
    }

    public String getVarset() {
        return varset;
    }
    public void setVarset(String varset) {
        this.varset = varset;
    }


    /**
     * Returns the live metadata object, so changes through it alter this rule's tag lists.
     */
    public ISEMetaDataEntry getIse() {
        return ise;
    }
    public void setIse(ISEMetaDataEntry ise) {
        this.ise = ise;
    }

    public ServicesEntry getServices() {
        return services;
    }
    public void setServices(ServicesEntry services) {
        this.services = services;
    }


    public Integer getSafe_search() {
        return safe_search;
    }
    public void setSafe_search(Integer safe_search) {
        this.safe_search = safe_search;
    }


    public String getSafe_search_action() {
        return safe_search_action;
    }
    public void setSafe_search_action(String safe_search_action) {
        this.safe_search_action = safe_search_action;
    }

    public String getHttp_hdr_name() {
        return http_hdr_name;
    }
    public void setHttp_hdr_name(String http_hdr_name) {
        this.http_hdr_name = http_hdr_name;
    }


    public String getHttp_hdr_val() {
        return http_hdr_val;
    }
    public void setHttp_hdr_val(String http_hdr_val) {
        this.http_hdr_val = http_hdr_val;
    }

    public String getHttp_hdr_inject() {
        return http_hdr_inject;
    }
    public void setHttp_hdr_inject(String http_hdr_inject) {
        this.http_hdr_inject = http_hdr_inject;
    }


    public NetworksEntry getSourceNetworks() {
        return sourceNetworks;
    }
    public void setSourceNetworks(NetworksEntry sourceNetworks) {
        this.sourceNetworks = sourceNetworks;
    }

    public NetworksEntry getDestNetworks() {
        return destNetworks;
    }
    public void setDestNetworks(NetworksEntry destNetworks) {
        this.destNetworks = destNetworks;
    }

    public VlanEntry getVlanTags() {
        return vlanTags;
    }
    public void setVlanTags(VlanEntry vlanTags) {
        this.vlanTags = vlanTags;
    }

    public Logging getLogging() {
        return logging;
    }
    public void setLogging(Logging logging) {
        this.logging = logging;
    }

    /**
     * Returns the stored list itself, so a caller adding to it changes this record.
     */
    public List<String> getSourceZones() {
        return sourceZones;
    }
    public void setSourceZones(List<String> sourceZones) {
        this.sourceZones = sourceZones;
    }

    public List<String> getDestZones() {
        return destZones;
    }
    public void setDestZones(List<String> destZones) {
        this.destZones = destZones;
    }

    public ServicesEntry getSourcePorts() {
        return sourcePorts;
    }

    public void setSourcePorts(ServicesEntry sourcePorts) {
        this.sourcePorts = sourcePorts;
    }

    /**
     * Returns the stored list itself, not a copy, as with the zone getters.
     */
    public List<String> getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(List<String> timeRange) {
        this.timeRange = timeRange;
    }
}
