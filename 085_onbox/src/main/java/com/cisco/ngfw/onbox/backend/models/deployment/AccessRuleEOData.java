/*
 * Converts one access rule from its JSON model form into the flat deployment form. The action
 * becomes a string, referenced policies and the syslog server become uuids, and networks, zones,
 * ports, VLANs, applications, URLs and logging become entry objects. The Jackson creator forwards
 * every property to initAttrs. initAttrs first sets the inherited id, name, uuid, identity and
 * user attributes, then fills this class's fields through EntryUtilities and the private build
 * helpers. The no-argument constructor keeps the field defaults; AccessPolicyEOData uses it to
 * assemble its default rule through setters.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.cisco.ngfw.onbox.models.EmbeddedURLFilter;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficIdentity;
import com.cisco.ngfw.onbox.models.URLObject;
import com.cisco.ngfw.onbox.models.URLObjectBase;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.cisco.ngfw.onbox.models.VlanTagBase;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class AccessRuleEOData extends BaseRuleEOData implements SqliteObjectData, SnortDeployConsts {
    private String ipsPolicy;
    private String filePolicy;
    /**
     * Same fixed varset id that AccessPolicyEOData assigns to its default rule; initAttrs does not
     * change it.
     */
    private String varset = "76fa83ea-c972-11e2-8be8-8e45bb1343c0";
    private NetworksEntry sourceNetworks;
    private NetworksEntry destNetworks;
    /**
     * Start as empty lists rather than null; initAttrs replaces both with lists from
     * EntryUtilities.
     */
    private List<String> sourceZones = new ArrayList<String>();
    private List<String> destZones = new ArrayList<String>();

    private VlanEntry vlanTags;
    private ServicesEntry services;
    private ServicesEntry sourcePorts;
    private ISEMetaDataEntry ise;
    /**
     * Defaults to 0 and is changed only through its setter.
     */
    private Integer safe_search = 0;
    private String safe_search_action;
    private String http_hdr_name;
    private String http_hdr_val;
    private String http_hdr_inject;
    private Logging logging;

    /**
     * Leaves every field at its declared default. AccessPolicyEOData calls this to build the
     * default rule field by field.
     */
    public AccessRuleEOData() {
    }

    /**
     * JSON "ruleId" is the numeric id, while "id" is the string uuid. "destinationPorts" feeds the
     * services field, not a field named after destination ports.
     */
    @JsonCreator
    public AccessRuleEOData(@JsonProperty("ruleId") Long _id, @JsonProperty("name") String _name,
            @JsonProperty("ruleAction") AccessControlRuleBase.AcRuleAction _action,
            @JsonProperty("intrusionPolicy") IntrusionPolicy _intrusionPolicy,
            @JsonProperty("filePolicy") FilePolicy _filePolicy,
            @JsonProperty("sourceNetworks") ArrayList<Network> _sourceNetworks,
            @JsonProperty("destinationNetworks") ArrayList<Network> _destNetworks,
            @JsonProperty("sourceZones") ArrayList<ZoneBase> _sourceZones,
            @JsonProperty("destinationZones") ArrayList<ZoneBase> _destZones,
            @JsonProperty("sourcePorts") ArrayList<PortObjectBase> _sourcePorts,
            @JsonProperty("destinationPorts") ArrayList<PortObjectBase> _services,
            @JsonProperty("vlanTags") ArrayList<VlanTagBase> _vlanTags,
            @JsonProperty("eventLogAction") AccessControlRuleBase.EventLogAction _logging,
            @JsonProperty("logFiles") Boolean _logFiles,
            @JsonProperty("embeddedAppFilter") EmbeddedAppFilter _appFilter,
            @JsonProperty("urlFilter") EmbeddedURLFilter _urlFilter,
            @JsonProperty("identitySources") List<TrafficIdentity> identitySources,
            @JsonProperty("syslogServer") SyslogServer syslogServer, 
            @JsonProperty("id") String uuid, @JsonProperty("users") List<TrafficEntry> _users) {
        initAttrs(_id, _name, _action, _intrusionPolicy, _filePolicy, _sourceNetworks, _destNetworks, _sourceZones,
                _destZones, _sourcePorts, _services, _vlanTags, _logging, _logFiles, _appFilter, _urlFilter,
                identitySources, syslogServer, uuid, _users);
    }

    protected void initAttrs(Long _id, String _name, AccessControlRuleBase.AcRuleAction _action,
            IntrusionPolicy _intrusionPolicy,
            FilePolicy _filePolicy, ArrayList<Network> _sourceNetworks, ArrayList<Network> _destNetworks,
            ArrayList<ZoneBase> _sourceZones, ArrayList<ZoneBase> _destZones,
            ArrayList<PortObjectBase> _sourcePorts, ArrayList<PortObjectBase> _services,
            ArrayList<VlanTagBase> _vlanTags, AccessControlRuleBase.EventLogAction _logging, Boolean _logFiles,
            EmbeddedAppFilter _appFilter, EmbeddedURLFilter _urlFilter, List<TrafficIdentity> identitySources,
            SyslogServer syslogServer, String uuid, List<TrafficEntry> _users) {
        // Runs the base overload first, so the inherited identity and user data exist before the
        // rule-specific fields are filled.
        initAttrs(_id, _name, uuid, identitySources, _users);
        // PERMIT maps to allow, TRUST to fast-path, and DENY and any other action to block. A null
        // action throws NullPointerException from the switch.
        switch (_action) {
        case PERMIT:
            action = "allow";
            break;
        case TRUST:
            action = "fast-path";
            break;
        case DENY:
            action = "block";
            break;
        default:
            action = "block";
            break;
        }
        // A null intrusion or file policy leaves the matching uuid field null.
        if (_intrusionPolicy != null) {
            ipsPolicy = _intrusionPolicy.getUuid();
        }
        if (_filePolicy != null) {
            this.setFilePolicy(_filePolicy.getUuid());
        }
        // Destination ports become services, while source ports keep their own entry.
        // EntryUtilities turns each model list into its deployment entry form.
        sourcePorts = EntryUtilities.buildServiceEntries(_sourcePorts);
        services = EntryUtilities.buildServiceEntries(_services);
        sourceZones = EntryUtilities.buildZoneEntries(_sourceZones);
        destZones = EntryUtilities.buildZoneEntries(_destZones);
        sourceNetworks = EntryUtilities.buildNetworkEntries(_sourceNetworks);
        destNetworks = EntryUtilities.buildNetworkEntries(_destNetworks);
        vlanTags = EntryUtilities.buildVlanEntries(_vlanTags);
        // apps and urls are inherited fields. Both helpers return an empty container, never null,
        // when the filter is absent.
        apps = buildApps(_appFilter);
        urls = buildUrls(_urlFilter);
        // Built before the file and syslog settings so that both can be written onto this same
        // Logging object.
        logging = buildLogging(_logging);
        // true becomes 1 and false becomes 0; null leaves the files flag as buildLogging produced
        // it.
        if (_logFiles != null) {
            logging.setFiles((_logFiles ? 1 : 0));
        }
        if (_logFiles != null) {
            logging.setFiles((_logFiles ? 1 : 0));
        }
        // The syslog server is recorded by uuid only.
        if (syslogServer != null) {
            logging.setSyslog(syslogServer.getUuid());
        }
    }

    /**
     * Result order is the individual applications and filter conditions first, then one object
     * entry per application filter. A null filter gives an empty list. When the filter exists,
     * getApplicationFilters must not return null, or the loop throws.
     */
    private List<AppEntry> buildApps(EmbeddedAppFilter _appFilter) {
        List<AppEntry> filterapps = new ArrayList<AppEntry>();
        if (_appFilter != null) {
            // first export apps
            filterapps.addAll(exportAppsAndFilterConditions(_appFilter.getApplications(), _appFilter
                    .getApplicationFilterConditions()));

            // then export application filters
            for (ApplicationFilter appFilter : _appFilter.getApplicationFilters()) {
                // An application filter is referenced by its uuid with type "object", not expanded
                // into the applications it matches.
                AppEntry entry = new AppEntry();
                entry.setType("object");
                entry.setValue(appFilter.getUuid());
                filterapps.add(entry);
            }
        }
        return filterapps;
    }

    /**
     * Sorts each URL object by runtime type into the groups or objects list, then adds the
     * exported categories. A null filter yields an UrlEntry with nothing added.
     */
    private UrlEntry buildUrls(EmbeddedURLFilter _urlFilter) {
        UrlEntry entry = new UrlEntry();
        if (_urlFilter != null) {
            for (URLObjectBase urlobj : _urlFilter.getUrlObjects()) {
                // URLObjectGroup is tested first. A URLObjectBase that is neither a group nor a
                // URLObject is left out of the entry.
                if (urlobj instanceof URLObjectGroup) {
                    entry.getGroups().add(urlobj.getUuid());
                } else if (urlobj instanceof URLObject) {
                    entry.getObjects().add(urlobj.getUuid());
                }
            }
            entry.getCategories().addAll(exportURLCategories(_urlFilter.getUrlCategories()));
        }
        return entry;
    }

    /**
     * A null event log action returns a Logging with no fields set, dc included. Any non-null
     * action sets dc to 1 and then the beginning and end flags.
     */
    private Logging buildLogging(AccessControlRuleBase.EventLogAction _logging) {
        Logging logging = new Logging();
        if (_logging != null) {
            logging.setDc(1);
            // Flags as beginning/end are 1/0 for LOG_FLOW_START, 0/1 for LOG_FLOW_END, 1/1 for
            // LOG_BOTH and 0/0 for LOG_NONE; other values leave both unset.
            switch (_logging) {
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

    /**
     * @return the vlanTags
     */
    public VlanEntry getVlanTags() {
        return vlanTags;
    }

    /**
     * @param vlanTags the vlanTags to set
     */
    public void setVlanTags(VlanEntry vlanTags) {
        this.vlanTags = vlanTags;
    }

    /**
     * @return the logging
     */
    public Logging getLogging() {
        return logging;
    }

    /**
     * @param logging the logging to set
     */
    public void setLogging(Logging logging) {
        this.logging = logging;
    }

    /**
     * @return the sourceZones
     */
    public List<String> getSourceZones() {
        return sourceZones;
    }

    /**
     * @param sourceZones the sourceZones to set
     */
    public void setSourceZones(List<String> sourceZones) {
        this.sourceZones = sourceZones;
    }

    /**
     * @return the destZones
     */
    public List<String> getDestZones() {
        return destZones;
    }

    /**
     * @param destZones the destZones to set
     */
    public void setDestZones(List<String> destZones) {
        this.destZones = destZones;
    }

    /**
     * @return the sourcePorts
     */
    public ServicesEntry getSourcePorts() {
        return sourcePorts;
    }

    /**
     * @param sourcePorts the sourcePorts to set
     */
    public void setSourcePorts(ServicesEntry sourcePorts) {
        this.sourcePorts = sourcePorts;
    }
}
