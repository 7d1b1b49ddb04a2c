/*
 * Builds one access-control rule record in two ways and carries it as a bean whose fields Jackson
 * writes under snake_case keys such as src_zones and ips_policy. The Jackson creator takes model
 * objects (zones, networks, ports, a URL filter, an app filter, file and intrusion policies, and
 * log settings), turns each into its policy-rule counterpart through ObjectMapper.convertValue and
 * fills fixed defaults. The map constructor reads the same rule from a loosely typed key/value
 * map, parsing numbers from their string form and rebuilding the apps list from typed entries. The
 * JSON path starts every list field as a new empty list; the map path leaves tags, users, urls,
 * ise and comments null.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access;

import com.cisco.ngfw.onbox.backend.pjb.ObjectMapperFactory;
import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.backend.pjb.models.access.networks.BaseNetwork;
import com.cisco.ngfw.onbox.backend.pjb.models.access.networks.PolicyRuleContinent;
import com.cisco.ngfw.onbox.backend.pjb.models.access.networks.PolicyRuleCountry;
import com.cisco.ngfw.onbox.backend.pjb.models.access.networks.PolicyRuleGeoLocation;
import com.cisco.ngfw.onbox.backend.pjb.models.access.networks.PolicyRuleNetworkObject;
import com.cisco.ngfw.onbox.backend.pjb.models.access.networks.PolicyRuleNetworkObjectGroup;
import com.cisco.ngfw.onbox.backend.pjb.models.access.ports.BasePortData;
import com.cisco.ngfw.onbox.backend.pjb.models.access.ports.PolicyRuleICMPv4Port;
import com.cisco.ngfw.onbox.backend.pjb.models.access.ports.PolicyRuleICMPv6Port;
import com.cisco.ngfw.onbox.backend.pjb.models.access.ports.PolicyRulePortGroup;
import com.cisco.ngfw.onbox.backend.pjb.models.access.ports.PolicyRuleProtocol;
import com.cisco.ngfw.onbox.backend.pjb.models.access.ports.PolicyRuleTCPPort;
import com.cisco.ngfw.onbox.backend.pjb.models.access.ports.PolicyRuleUDPPort;
import com.cisco.ngfw.onbox.backend.pjb.models.access.urls.BaseURLData;
import com.cisco.ngfw.onbox.backend.pjb.models.access.urls.PolicyRuleURLGroup;
import com.cisco.ngfw.onbox.backend.pjb.models.access.urls.PolicyRuleURLMatcher;
import com.cisco.ngfw.onbox.backend.pjb.models.access.urls.PolicyRuleURLObject;
import com.cisco.ngfw.onbox.backend.pjb.models.access.zones.BaseZone;
import com.cisco.ngfw.onbox.backend.pjb.models.access.zones.PolicyRuleSecurityZone;
import com.cisco.ngfw.onbox.backend.pjb.syncers.CloudConfigSyncer;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.cisco.ngfw.onbox.models.EmbeddedURLFilter;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.GeoLocation;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.TunnelZone;
import com.cisco.ngfw.onbox.models.TypeCondition;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;
import com.cisco.ngfw.onbox.models.URLObject;
import com.cisco.ngfw.onbox.models.URLObjectBase;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACRuleData implements PerlObjectData {
    /**
     * Log lines from this class are filed under the CloudConfigSyncer logger name, not under this
     * class's own name.
     */
    private static Logger logger = LoggerFactory.getLogger(CloudConfigSyncer.class);

    /**
     * Argument for the SuppressWarnings annotations on the raw casts of list and map values in the
     * map constructor.
     */
    private static final String UNCHECKED = "unchecked";
    /**
     * Key read for the rule name, and for the name of each app entry, in the map constructor.
     */
    private static final String STR_NAME = "name";

    /**
     * The JSON creator always sets this to 1; the map constructor reads idx and leaves it null
     * when the key is absent.
     */
    private Integer idx;
    private String name;
    @JsonProperty("src_zones")
    private List<BaseZone> srcZones;
    @JsonProperty("dst_zones")
    private List<BaseZone> destZones;
    @JsonProperty("src_networks")
    private List<BaseNetwork> srcNetworks;
    @JsonProperty("dst_networks")
    private List<BaseNetwork> destNetworks;
    /**
     * Neither constructor adds anything here: the JSON creator sets an empty list, and the map
     * constructor does not set it, so it stays null.
     */
    private List<Object> tags;
    private List<Object> users;
    /**
     * Holds mixed element types, namely ApplicationFilter, ApplicationFilterCondition and
     * Application, which is why the element type is Object.
     */
    private List<Object> apps;
    /**
     * Destination ports; the JSON creator fills it from the destinationPorts argument.
     */
    private List<BasePortData> services;
    private List<BasePortData> sourcePorts;
    private List<BaseURLData> urls;
    private List<Object> ise;
    private List<Object> comments;
    /**
     * Holds only the intrusion policy's UUID, not the policy object; the accessors below map it to
     * the ips_policy key.
     */
    private String ipsPolicy;
    /**
     * Holds only the file policy's UUID, mapped to the file_policy key by the accessors below.
     */
    private String filePolicy;
    @JsonProperty("file_name")
    private Object fileName;
    private Object varset;
    @JsonProperty("varset_name")
    private Object varsetName;
    private Logging logging;
    private String action;
    /**
     * Integer flag; the JSON creator sets 0, and the map constructor parses disabled or leaves
     * null.
     */
    private Integer disabled;
    @JsonProperty("http_hdr_inject")
    private String httpHeaderInject;
    @JsonProperty("http_hdr_name")
    private Object httpHeaderName;
    @JsonProperty("http_hdr_val")
    private Object httpHeaderValue;
    @JsonProperty("safe_search")
    private Integer safeSearch;
    @JsonProperty("safe_search_action")
    private String safeSearchAction;
    private String uuid;
    /**
     * Neither constructor sets this, so it keeps whatever a setter stores and is null otherwise.
     */
    private ActionType actionType;

    /**
     * Written under the key id. The creator instead reads an incoming id into uuid and takes this
     * number from ruleId.
     */
    @JsonProperty("id")
    private long ruleID;

    /**
     * Kept out of JSON output; only the map constructor sets it, from the malware key, with 0 when
     * absent.
     */
    @JsonIgnore
    private int malware;

    public Integer getIdx() {
        return idx;
    }

    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<BaseZone> getSrcZones() {
        return srcZones;
    }

    public void setSrcZones(List<BaseZone> srcZones) {
        this.srcZones = srcZones;
    }

    public List<BaseZone> getDestZones() {
        return destZones;
    }

    public void setDestZones(List<BaseZone> destZones) {
        this.destZones = destZones;
    }

    public List<BaseNetwork> getSourceNetworks() {
        return srcNetworks;
    }

    public void setSourceNetworks(List<BaseNetwork> sourceNetworks) {
        this.srcNetworks = sourceNetworks;
    }

    public List<BaseNetwork> getDestinationNetworks() {
        return destNetworks;
    }

    public void setDestinationNetworks(List<BaseNetwork> destinationNetworks) {
        this.destNetworks = destinationNetworks;
    }

    public List<Object> getTags() {
        return tags;
    }

    public void setTags(List<Object> tags) {
        this.tags = tags;
    }

    public List<Object> getUsers() {
        return users;
    }

    public void setUsers(List<Object> users) {
        this.users = users;
    }

    public List<Object> getApps() {
        return apps;
    }

    public void setApps(List<Object> apps) {
        this.apps = apps;
    }

    public List<BasePortData> getServices() {
        return services;
    }

    public void setServices(List<BasePortData> services) {
        this.services = services;
    }

    public List<BasePortData> getSourcePorts() {
        return sourcePorts;
    }

    public void setSourcePorts(List<BasePortData> sourcePorts) {
        this.sourcePorts = sourcePorts;
    }

    public List<BaseURLData> getUrls() {
        return urls;
    }

    public void setUrls(List<BaseURLData> urls) {
        this.urls = urls;
    }

    public List<Object> getIse() {
        return ise;
    }

    public void setIse(List<Object> ise) {
        this.ise = ise;
    }

    public List<Object> getComments() {
        return comments;
    }

    public void setComments(List<Object> comments) {
        this.comments = comments;
    }

    /**
     * Annotated on both accessors so the key stays ips_policy while the setter parameter is named
     * for a UUID.
     */
    @JsonProperty("ips_policy")
    public String getIpsPolicy() {
        return ipsPolicy;
    }

    @JsonProperty("ips_policy")
    public void setIpsPolicy(String ipsPolicyUuid) {
        this.ipsPolicy = ipsPolicyUuid;
    }

    @JsonProperty("file_policy")
    public String getFilePolicy() {
        return filePolicy;
    }

    @JsonProperty("file_policy")
    public void setFilePolicy(String filePolicy) {
        this.filePolicy = filePolicy;
    }

    public Object getFileName() {
        return fileName;
    }

    public void setFileName(Object fileName) {
        this.fileName = fileName;
    }

    public Object getVarset() {
        return varset;
    }

    public void setVarset(Object varset) {
        this.varset = varset;
    }

    public Object getVarsetName() {
        return varsetName;
    }

    public void setVarsetName(Object varsetName) {
        this.varsetName = varsetName;
    }

    public Logging getLogging() {
        return logging;
    }

    public void setLogging(Logging logging) {
        this.logging = logging;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getDisabled() {
        return disabled;
    }

    public void setDisabled(Integer disabled) {
        this.disabled = disabled;
    }

    public String getHttpHeaderInject() {
        return httpHeaderInject;
    }

    public void setHttpHeaderInject(String httpHeaderInject) {
        this.httpHeaderInject = httpHeaderInject;
    }

    public Object getHttpHeaderName() {
        return httpHeaderName;
    }

    public void setHttpHeaderName(Object httpHeaderName) {
        this.httpHeaderName = httpHeaderName;
    }

    public Object getHttpHeaderValue() {
        return httpHeaderValue;
    }

    public void setHttpHeaderValue(Object httpHeaderValue) {
        this.httpHeaderValue = httpHeaderValue;
    }

    public Integer getSafeSearch() {
        return safeSearch;
    }

    public void setSafeSearch(Integer safeSearch) {
        this.safeSearch = safeSearch;
    }

    public String getSafeSearchAction() {
        return safeSearchAction;
    }

    public void setSafeSearchAction(String safeSearchAction) {
        this.safeSearchAction = safeSearchAction;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public long getRuleID() {
        return ruleID;
    }

    public void setRuleID(long ruleID) {
        this.ruleID = ruleID;
    }

    /**
     * Jackson calls this with the model's camelCase property names. Each LinkedHashSet argument
     * keeps its insertion order, and the loops copy elements in that order, so list order matches
     * input order. A null collection gives an empty list. eventLogAction must not be null, because
     * a switch on a null enum throws NullPointerException before any logging flag is set.
     * ruleAction is handed to ACRuleAction.getACRuleAction to obtain the command token stored in
     * action.
     */
    @JsonCreator
    public ACRuleData(@JsonProperty("name") String name,
                      @JsonProperty("sourceNetworks") LinkedHashSet<Network> _sourceNetworks,
                      @JsonProperty("destinationNetworks") LinkedHashSet<Network> _destinationNetworks,
                      @JsonProperty("ruleId") long ruleID,
                      @JsonProperty("users") List<Object> ruleUsers,
                      @JsonProperty("urlFilter") EmbeddedURLFilter urlFilter,
                      @JsonProperty("sourcePorts") LinkedHashSet<PortObjectBase> _sourcePorts,
                      @JsonProperty("destinationPorts") LinkedHashSet<PortObjectBase> _destPorts,
                      @JsonProperty("sourceZones") LinkedHashSet<ZoneBase> _sourceZones,
                      @JsonProperty("destinationZones") LinkedHashSet<ZoneBase> _destinationZones,
                      @JsonProperty("ruleAction") AccessControlRuleBase.AcRuleAction ruleAction,
                      @JsonProperty("embeddedAppFilter") EmbeddedAppFilter embeddedAppFilter,
                      @JsonProperty("eventLogAction") AccessControlRuleBase.EventLogAction eventLogAction,
                      @JsonProperty("filePolicy") FilePolicy filePolicy,
                      @JsonProperty("intrusionPolicy") IntrusionPolicy intrusionPolicy,
                      @JsonProperty("logFiles") Boolean logFiles,
                      @JsonProperty("syslogServer") SyslogServer syslogServer,
                      @JsonProperty("id") String uuid) {

        // A rule built here always gets position 1, whatever its place in any policy.
        this.idx = 1;
        this.ruleID = ruleID;
        this.name = name;
        // Only the UUIDs of the file and intrusion policies are kept; a null policy gives a null
        // UUID.
        this.filePolicy = (filePolicy == null) ? null : filePolicy.getUuid();
        this.ipsPolicy = (intrusionPolicy == null) ? null : intrusionPolicy.getUuid();
        this.uuid = uuid;

        // One shared mapper serves every conversion below; convertValue serializes the source and
        // reads the result back as the target type, so fields are carried over by property name.
        final ObjectMapper objMapper = ObjectMapperFactory.getInstance();
        this.srcZones = new ArrayList<>();
        if (_sourceZones != null) {
            for (final ZoneBase zone : _sourceZones) {
                // convertZone returns null for a TunnelZone or any other zone type, and that null
                // is still added, so this list can hold null entries.
                this.srcZones.add(convertZone(objMapper, zone));
            }
        }

        this.destZones = new ArrayList<>();
        if (_destinationZones != null) {
            for (final ZoneBase zone : _destinationZones) {
                this.destZones.add(convertZone(objMapper, zone));
            }
        }

        this.srcNetworks = new ArrayList<>();
        if (_sourceNetworks != null) {
            for (final Network sourceNetwork : _sourceNetworks) {
                // A network type not in convertNetwork's five checks gives null, which is added
                // like any other entry.
                this.srcNetworks.add(convertNetwork(objMapper, sourceNetwork));
            }
        }

        this.destNetworks = new ArrayList<>();
        if (_destinationNetworks != null) {
            for (final Network destNetwork : _destinationNetworks) {
                this.destNetworks.add(convertNetwork(objMapper, destNetwork));
            }
        }

        this.tags = new ArrayList<>();
        this.users = new ArrayList<>();

        this.apps = new ArrayList<>();
        // convertApps appends directly to this.apps, so the list must be created before the call.
        if (embeddedAppFilter != null) {
            convertApps(objMapper, embeddedAppFilter);
        }

        this.sourcePorts = new ArrayList<>();
        if (_sourcePorts != null) {
            for (final PortObjectBase sourcePort : _sourcePorts) {
                // As with zones, a port of an unlisted type adds a null entry.
                this.sourcePorts.add(convertPortObject(objMapper, sourcePort));
            }
        }

        // Destination ports are stored under services, the name the serialized rule uses.
        this.services = new ArrayList<>();
        if (_destPorts != null) {
            for (final PortObjectBase destPort : _destPorts) {
                this.services.add(convertPortObject(objMapper, destPort));
            }
        }

        this.urls = new ArrayList<>();
        if (urlFilter != null) {
            // URL categories come first, followed by URL objects and groups, each in the filter's
            // own order.
            this.urls.addAll(convertURLObject(objMapper, urlFilter));
        }

        this.ise = new ArrayList<>();
        this.comments = new ArrayList<>();
        this.action = ACRuleAction.getACRuleAction(ruleAction).getCommandToken();
        // Fixed defaults for a newly built rule: enabled, header injection set to none, safe
        // search off with an empty action.
        this.disabled = 0;
        this.httpHeaderInject = "none";
        this.safeSearch = 0;
        this.safeSearchAction = "";

        this.logging = new Logging();
        // Each accepted log action sets the end, beginning and dc flags together; for example
        // LOG_BOTH gives 1, 1, 1, LOG_FLOW_END gives 1, 0, 1 and LOG_NONE gives 0, 0, 0. Logging
        // at flow start alone is refused with its own validation key, and any other constant falls
        // to the default branch and is refused with a general one.
        switch (eventLogAction) {
            case LOG_FLOW_END:
                this.logging.setEnd(1);
                this.logging.setBeginning(0);
                this.logging.setDc(1);
                break;
            case LOG_BOTH:
                this.logging.setEnd(1);
                this.logging.setBeginning(1);
                this.logging.setDc(1);
                break;
            case LOG_FLOW_START:
                throw new PerlSyncException("VAL.acRuleLogAtBeginningNotAllowed");
            case LOG_NONE:
                this.logging.setEnd(0);
                this.logging.setBeginning(0);
                this.logging.setDc(0);
                break;
            default:
                throw new PerlSyncException("VAL.acRuleInvalidLoggingValue");
        }

        // A null logFiles counts as false, so files becomes 0.
        if ((logFiles != null) && logFiles) {
            this.logging.setFiles(1);
        } else {
            this.logging.setFiles(0);
        }

        // A syslog server is optional, but one that is given must carry a UUID, which is the only
        // part stored; a null UUID aborts construction.
        if (syslogServer != null) {
            String syslogServerUuid = syslogServer.getUuid();
            if (syslogServerUuid == null) {
                throw new IllegalStateException("AccessRule syslogServer has a NULL UUID!");
            }
            this.logging.setSyslog(syslogServerUuid);
        }
    }

    /**
     * Appends in three passes, first filters, then filter conditions, then single applications, so
     * the apps list groups elements by kind rather than keeping any combined order. Each element
     * is passed through convertValue as its own class.
     */
    private void convertApps(final ObjectMapper objMapper, final EmbeddedAppFilter embeddedAppFilter) {
        for (ApplicationFilter appFilter : embeddedAppFilter.getApplicationFilters()) {
            this.apps.add(objMapper.convertValue(appFilter, ApplicationFilter.class));
        }
        for (ApplicationFilterCondition condition : embeddedAppFilter.getApplicationFilterConditions()) {
            this.apps.add(objMapper.convertValue(condition, ApplicationFilterCondition.class));
        }
        for (Application application : embeddedAppFilter.getApplications()) {
            this.apps.add(objMapper.convertValue(application, Application.class));
        }
    }

    /**
     * Tries the port classes in the order shown and uses the first match; a port of any other
     * class returns null, which the caller adds as it is.
     */
    private BasePortData convertPortObject(final ObjectMapper objMapper, final PortObjectBase port) {
        BasePortData convertedValue = null;
        if (port instanceof ICMPv4PortObject) {
            convertedValue = objMapper.convertValue(port, PolicyRuleICMPv4Port.class);
        } else if (port instanceof ICMPv6PortObject) {
            convertedValue = objMapper.convertValue(port, PolicyRuleICMPv6Port.class);
        } else if (port instanceof TCPPortObject) {
            convertedValue = objMapper.convertValue(port, PolicyRuleTCPPort.class);
        } else if (port instanceof UDPPortObject) {
            convertedValue = objMapper.convertValue(port, PolicyRuleUDPPort.class);
        } else if (port instanceof ProtocolObject) {
            convertedValue = objMapper.convertValue(port, PolicyRuleProtocol.class);
        } else if (port instanceof PortObjectGroup) {
            convertedValue = objMapper.convertValue(port, PolicyRulePortGroup.class);
        }

        return convertedValue;
    }

    /**
     * Null category or object lists are skipped. A URL object that is neither a URLObject nor a
     * URLObjectGroup is left out entirely, unlike zones, networks and ports, where an unmatched
     * type becomes a null entry.
     */
    private List<BaseURLData> convertURLObject(final ObjectMapper objMapper, final EmbeddedURLFilter url) {
        List<BaseURLData> convertedUrls = new ArrayList<>();
        if (url.getUrlCategories() != null) {
            for (URLCategoryMatcher urlCategory : url.getUrlCategories()) {
                convertedUrls.add(objMapper.convertValue(urlCategory, PolicyRuleURLMatcher.class));
            }
        }

        if (url.getUrlObjects() != null) {
            for (URLObjectBase urlObject : url.getUrlObjects()) {
                if (urlObject instanceof URLObject) {
                    convertedUrls.add(objMapper.convertValue(urlObject, PolicyRuleURLObject.class));
                } else if (urlObject instanceof URLObjectGroup) {
                    convertedUrls.add(objMapper.convertValue(urlObject, PolicyRuleURLGroup.class));
                }
            }
        }

        return convertedUrls;
    }

    /**
     * Only security zones are converted; a TunnelZone and any other zone type both give null.
     */
    private BaseZone convertZone(final ObjectMapper objMapper, final ZoneBase zone) {
        BaseZone convertedValue = null;
        if (zone instanceof SecurityZone) {
            convertedValue = objMapper.convertValue(zone, PolicyRuleSecurityZone.class);
        } else if (zone instanceof TunnelZone) {
            convertedValue = null;
        }

        return convertedValue;
    }

    /**
     * Checks five network kinds in order and returns the first match, or null for any other
     * Network type.
     */
    private BaseNetwork convertNetwork(final ObjectMapper objMapper, final Network network) {
        BaseNetwork convertedValue = null;
        if (network instanceof NetworkObject) {
            convertedValue = objMapper.convertValue(network, PolicyRuleNetworkObject.class);
        } else if (network instanceof NetworkObjectGroup) {
            convertedValue = objMapper.convertValue(network, PolicyRuleNetworkObjectGroup.class);
        } else if (network instanceof Country) {
            convertedValue = objMapper.convertValue(network, PolicyRuleCountry.class);
        } else if (network instanceof Continent) {
            convertedValue = objMapper.convertValue(network, PolicyRuleContinent.class);
        } else if (network instanceof GeoLocation) {
            convertedValue = objMapper.convertValue(network, PolicyRuleGeoLocation.class);
        }

        return convertedValue;
    }

    /**
     * Reads a rule from a generic map using the serialized snake_case keys, except for
     * sourcePorts. Numbers are read through toString and then parsed, so both numeric and string
     * values work, while non-numeric text throws NumberFormatException and stops construction.
     */
    public ACRuleData(final Map<String, Object> map) {
        Object mapGet = null;

        mapGet = map.get("uuid");
        this.setUuid(mapGet == null ? null : mapGet.toString());

        mapGet = map.get("id");
        // The id is parsed as an int and then widened, so "42" gives 42L, and a value above
        // Integer.MAX_VALUE throws even though the field is a long.
        this.ruleID = (mapGet == null ? 0L : Integer.parseInt(mapGet.toString()));

        mapGet = map.get("action");
        this.action = mapGet == null ? null : mapGet.toString();

        mapGet = map.get("idx");
        this.idx = mapGet == null ? null : Integer.valueOf(Integer.parseInt(mapGet.toString()));

        mapGet = map.get(STR_NAME);
        this.name = mapGet == null ? null : mapGet.toString();

        mapGet = map.get("disabled");
        this.disabled = mapGet == null ? null : Integer.valueOf(Integer.parseInt(mapGet.toString()));

        mapGet = map.get("http_hdr_inject");
        this.httpHeaderInject = mapGet == null ? null : mapGet.toString();

        // Header name and value are stored exactly as found in the map, without conversion, and
        // may be null.
        this.httpHeaderName = map.get("http_hdr_name");
        this.httpHeaderValue = map.get("http_hdr_val");

        mapGet = map.get("safe_search");
        this.safeSearch = mapGet == null ? null : Integer.valueOf(Integer.parseInt(mapGet.toString()));

        mapGet = map.get("safe_search_action");
        this.safeSearchAction = mapGet == null ? null : mapGet.toString();
        
        mapGet = map.get("malware");
        this.malware = (mapGet == null ? 0 : Integer.parseInt(mapGet.toString()));

        this.sourcePorts = new ArrayList<>();
        // The unchecked cast is checked only when the loop reads elements, so a list of non-map
        // values fails there with ClassCastException.
        @SuppressWarnings(UNCHECKED)
        final List<Map<String, Object>> sourcePorts = (List<Map<String, Object>>) map.get("sourcePorts");
        if (sourcePorts != null) {
            for (final Map<String, Object> sourcePort : sourcePorts) {
                // Each port entry becomes a plain BasePortData built from its own map, not one of
                // the protocol-specific subclasses the JSON creator produces.
                final BasePortData srcPortData = new BasePortData(sourcePort);
                this.sourcePorts.add(srcPortData);
            }
        }

        this.services = new ArrayList<>();
        @SuppressWarnings(UNCHECKED)
        final List<Map<String, Object>> destPorts = (List<Map<String, Object>>) map.get("services");
        if (destPorts != null) {
            for (final Map<String, Object> destPort : destPorts) {
                final BasePortData destPortData = new BasePortData(destPort);
                this.services.add(destPortData);
            }
        }

        this.srcNetworks = new ArrayList<>();
        @SuppressWarnings(UNCHECKED)
        final List<Map<String, Object>> sourceNetworks = (List<Map<String, Object>>) map.get("src_networks");
        if (sourceNetworks != null) {
            for (final Map<String, Object> sourceNetwork : sourceNetworks) {
                // Networks from the map stay as BaseNetwork instances, whatever kind they
                // describe.
                this.srcNetworks.add(new BaseNetwork(sourceNetwork));
            }
        }

        this.destNetworks = new ArrayList<>();
        @SuppressWarnings(UNCHECKED)
        final List<Map<String, Object>> destNetworks = (List<Map<String, Object>>) map.get("dst_networks");
        if (destNetworks != null) {
            for (final Map<String, Object> destNetwork : destNetworks) {
                this.destNetworks.add(new BaseNetwork(destNetwork));
            }
        }

        this.srcZones = new ArrayList<>();
        @SuppressWarnings(UNCHECKED)
        final List<Map<String, Object>> sourceZones = (List<Map<String, Object>>) map.get("src_zones");
        if (sourceZones != null) {
            for (final Map<String, Object> sourceZone : sourceZones) {
                // Every zone entry becomes a PolicyRuleSecurityZone; this path does not check for
                // other zone kinds.
                this.srcZones.add(new PolicyRuleSecurityZone(sourceZone));
            }
        }

        this.destZones = new ArrayList<>();
        @SuppressWarnings(UNCHECKED)
        final List<Map<String, Object>> dstZones = (List<Map<String, Object>>) map.get("dst_zones");
        if (dstZones != null) {
            for (final Map<String, Object> dstZone : dstZones) {
                this.destZones.add(new PolicyRuleSecurityZone(dstZone));
            }
        }

        // Direct String cast: a non-string ips_policy value throws ClassCastException, and an
        // absent key gives null.
        this.ipsPolicy = (String) map.get("ips_policy");

        @SuppressWarnings(UNCHECKED)
        final Map<String, Object> loggingInJson = (Map<String, Object>) map.get("logging");
        // The nested logging map is handed over as found, including null when the key is absent.
        this.logging = new Logging(loggingInJson);

        final String filePolicyUUID = (String) map.get("file_policy");
        this.filePolicy = filePolicyUUID;

        // App parsing runs last; its failures are logged and passed on to the caller, like the
        // parse errors of the fields above, so no rule is returned with a partial apps list.
        try {
            convertApps(map);
        }
        catch (final Exception e) {
            // log stack trace
            logger.error("Exception", e);
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // block throws only unchecked exceptions, so callers see the original exception and
            // its type.
            throw e;
        }
    }

    /**
     * Rebuilds apps from the apps list, where each entry's type selects what is built: app gives
     * an Application, object gives an ApplicationFilter, and filter gives an
     * ApplicationFilterCondition. Entries with any other type are skipped silently, while an entry
     * with no type key throws NullPointerException.
     */
    @SuppressWarnings(UNCHECKED)
    private void convertApps(final Map<String, Object> map) {
        this.apps = new ArrayList<>();
        List<Map<String, Object>> apps = (List<Map<String, Object>>) map.get("apps");

        if (apps != null) {

            for (Map<String, Object> appMap : apps) {

                String typeStr = appMap.get("type").toString();
                if ("app".equals(typeStr)) {
                    Application app = new Application();
                    app.setName(appMap.get(STR_NAME).toString());
                    // For app entries, value holds the numeric application id, parsed as a long,
                    // so a non-numeric value throws NumberFormatException.
                    app.setAppId(Long.valueOf(appMap.get("value").toString()));
                    this.apps.add(app);

                } else if ("object".equals(typeStr)) {
                    ApplicationFilter appFilter = new ApplicationFilter();
                    // For object entries, value holds the filter's UUID as text, and name is
                    // required in the same way.
                    appFilter.setUuid(appMap.get("value").toString());
                    appFilter.setName(appMap.get(STR_NAME).toString());
                    this.apps.add(appFilter);

                } else if ("filter".equals(typeStr)) {
                    ApplicationFilterCondition condition = new ApplicationFilterCondition();

                    // The filter text is optional and stays unset when absent; the four lists
                    // below are required, since iterating a missing list throws
                    // NullPointerException.
                    Object obj = appMap.get("filter");
                    if (null != obj) {
                        condition.setFilter(obj.toString());
                    }

                    List<Map<String, Object>> risks = (List<Map<String, Object>>) appMap.get("risks");
                    for (Map<String, Object> riskMap : risks) {

                        RiskCondition risk = new RiskCondition();
                        // Each rank is parsed from its string form and mapped through
                        // RiskRank.fromInt; for example {"risk": "3"} passes 3.
                        Integer i = Integer.valueOf(riskMap.get("risk").toString());
                        risk.setRisk(RiskRank.fromInt(i));
                        condition.getRisks().add(risk);
                    }

                    List<Map<String, Object>> productivities = (List<Map<String, Object>>) appMap.get("productivities");
                    for (Map<String, Object> productivityMap : productivities) {

                        ProductivityCondition productivity = new ProductivityCondition();
                        // Same parsing for productivity ranks, through ProductivityRank.fromInt.
                        Integer i = Integer.valueOf(productivityMap.get("productivity").toString());
                        productivity.setProductivity(ProductivityRank.fromInt(i));
                        condition.getProductivities().add(productivity);
                    }

                    List<Map<String, Object>> types = (List<Map<String, Object>>) appMap.get("types");

                    // Only the three type markers below are accepted. Any other value aborts
                    // parsing of the whole apps list with a general error, which the map
                    // constructor logs and passes on.
                    for (Map<String, Object> typeMap : types) {

                        TypeCondition type = new TypeCondition();
                        // Reuses typeStr from the entry-level check; that check has already run,
                        // so overwriting it here changes nothing outside this loop.
                        typeStr = typeMap.get("type").toString();
                        if ("isClient".equals(typeStr)) {
                            type.setApplicationType(ApplicationType.CLIENT);
                        } else if ("isServer".equals(typeStr)) {
                            type.setApplicationType(ApplicationType.SERVER);
                        } else if ("isWebApp".equals(typeStr)) {
                            type.setApplicationType(ApplicationType.WEBAPP);
                        } else {
                            logger.error("Unexpected type value: " + typeStr);
                            throw new ApplicationException("GENERAL.unknownError");
                        }
                        condition.getTypes().add(type);
                    }

                    // Each tag entry needs tagId, tagName and tagType. tagType decides whether it
                    // becomes a tag or a category, and both kinds store tagId through setAppId.
                    List<Map<String, Object>> tags = (List<Map<String, Object>>) appMap.get("tags");

                    for (Map<String, Object> tagMap : tags) {

                        Long tagId = Long.valueOf(tagMap.get("tagId").toString());
                        String tagName = tagMap.get("tagName").toString();
                        String tagType = tagMap.get("tagType").toString();

                        if ("tag".equals(tagType)) {

                            ApplicationTag tag = new ApplicationTag();
                            tag.setName(tagName);
                            tag.setAppId(tagId);
                            condition.getTags().add(tag);

                        } else if ("category".equals(tagType)) {

                            ApplicationCategory cat = new ApplicationCategory();
                            cat.setName(tagName);
                            cat.setAppId(tagId);
                            condition.getCategories().add(cat);

                        } else {
                            logger.error("Unexpected tagType value: " + tagType);
                            throw new ApplicationException("GENERAL.unknownError");
                        }
                    }

                    // The condition is added only after all four of its lists parse, so a failure
                    // never adds a half-built condition. Entries already added stay in this.apps,
                    // but the constructor rethrows, so no rule is returned.
                    this.apps.add(condition);
                }
            }
        }
    }
}
