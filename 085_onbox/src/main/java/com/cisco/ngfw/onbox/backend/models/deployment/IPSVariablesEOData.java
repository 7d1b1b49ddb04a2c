/*
 * Turns an ordered set of IPS network-group and port-group variables into one system-provided
 * variable-set record. The constructor sets the record's flags, then walks the input in order and
 * hands each variable to the network builder or the port builder according to its type. Both
 * builders start from createPopulatedEOVariableSet, which puts "included" and "excluded" entries
 * into the custom and default maps. They then append literal strings to the default entries' lists
 * in place. Each finished set is stored in a LinkedHashMap under the variable's name, so the
 * output order follows the input order.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.models.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableBase;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableNetworkGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariablePortGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IPSVariablesEOData extends BaseObjectEOData
    implements SqliteObjectData {
    /**
     * These two keys are used both to create the entries in createPopulatedEOVariableSet and to
     * look them up in the builders. A lookup with any other key returns null, and the builder's
     * getLiterals call on it would throw.
     */
    private final String INCLUDED = "included";
    private final String EXCLUDED = "excluded";
    private int is_default;
    private String description;
    private int sourcefire_provided;
    private int is_deletable;
    /**
     * Keyed by variable name. A later variable with the same name replaces the earlier set's value
     * but keeps the earlier one's place in the iteration order.
     */
    private Map<String, IPSVariableSet> variables;

    /**
     * The lists start empty, so an entry that is never filled holds four empty lists rather than
     * nulls. The builders here fill only literals.
     */
    class IPSVariableEntry {
        private List<String> objects = new ArrayList<>();
        private List<String> groups = new ArrayList<>();
        private List<String> literals = new ArrayList<>();
        private List<String> variables = new ArrayList<>();

        public List<String> getObjects() {
            return objects;
        }

        public void setObjects(List<String> objects) {
            this.objects = objects;
        }

        public List<String> getGroups() {
            return groups;
        }

        public void setGroups(List<String> groups) {
            this.groups = groups;
        }

        public List<String> getLiterals() {
            return literals;
        }

        public void setLiterals(List<String> literals) {
            this.literals = literals;
        }

        public List<String> getVariables() {
            return variables;
        }

        public void setVariables(List<String> variables) {
            this.variables = variables;
        }
    }

    /**
     * Serializable form of one IPS variable: its name, a type string of "ipvar" or "portvar",
     * flags held as 0/1 ints, and two maps from "included"/"excluded" to entries.
     */
    class IPSVariableSet {
        // Custom entries are always left with empty lists.
        Map<String, IPSVariableEntry> custom;
        String name;
        String type;
        int is_deletable;
        /**
         * default is a Java keyword, so the field is named def and this annotation gives it the
         * JSON name default.
         */
        @JsonProperty("default")
        Map<String, IPSVariableEntry> def;
        int overridden;
        int sourcefire_provided;

        public Map<String, IPSVariableEntry> getCustom() {
            return custom;
        }

        public void setCustom(Map<String, IPSVariableEntry> custom) {
            this.custom = custom;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getIs_deletable() {
            return is_deletable;
        }

        public void setIs_deletable(int is_deletable) {
            this.is_deletable = is_deletable;
        }

        public Map<String, IPSVariableEntry> getDef() {
            return def;
        }

        public void setDef(Map<String, IPSVariableEntry> def) {
            this.def = def;
        }

        public int getOverridden() {
            return overridden;
        }

        public void setOverridden(int overridden) {
            this.overridden = overridden;
        }

        public int getSourcefire_provided() {
            return sourcefire_provided;
        }

        public void setSourcefire_provided(int sourcefire_provided) {
            this.sourcefire_provided = sourcefire_provided;
        }
    }

    @JsonCreator
    public IPSVariablesEOData(@JsonProperty("intrusionVars")
                                  LinkedHashSet<IPSVariableBase> variablesToProcess,
                              @JsonProperty("name") String name,
                              @JsonProperty("id") String uuid) {
        this.setName(name);
        this.setUuid(uuid);

        // These record-level flags mark the whole set as default, non-deletable and
        // system-provided. Each set built below gets matching per-set flags from
        // createPopulatedEOVariableSet.
        this.setIs_default(1);
        this.setDescription("This Variable Set is system-provided");
        this.setIs_deletable(0);
        this.setSourcefire_provided(1);

        variables = new LinkedHashMap<>();
        // index counts from 1 in input order and is passed to each builder.
        int index = 1;
        // An empty input leaves variables as an empty map. A null input throws
        // NullPointerException here.
        for (Iterator<IPSVariableBase> variablesIterator = variablesToProcess.iterator(); variablesIterator.hasNext(); ) {
            IPSVariableBase base = variablesIterator.next();
            IPSVariableSet varSet;
            // Any type other than NETWORK_GROUP takes the port branch, whose cast expects an
            // IPSVariablePortGroup.
            if (base.getType().equals(IPSVariableType.NETWORK_GROUP)) {
                IPSVariableNetworkGroup nog = (IPSVariableNetworkGroup) base;
                varSet = createNetworkEOVariableSet(nog, index);
            } else {
                // IPSVariableType.PORT_GROUP
                IPSVariablePortGroup pog = (IPSVariablePortGroup) base;
                varSet = createPortEOVariableSet(pog, index);
            }
            // The key is the input variable's name, which the builders also copy into the set's
            // own name field.
            variables.put(base.getName(), varSet);
            index++;
        }
    }

    /**
     * Builds an "ipvar" set whose default included and excluded literals are the values of the
     * group's included and excluded networks. The custom entries keep their empty lists.
     */
    private IPSVariableSet createNetworkEOVariableSet(IPSVariableNetworkGroup nog, int index) {
        IPSVariableSet varSet = createPopulatedEOVariableSet(index);

        // Set the rest of the fields of the variable set specific to this
        // variable type.
        varSet.setName(nog.getName());
        varSet.setType("ipvar");
        // The networks are dereferenced into literal values.

        Map<String, IPSVariableEntry> defaultEntry = varSet.getDef();
        // getLiterals returns the list object stored inside the entry, so
        // dereferenceNetworkGroup's appends land directly in varSet. This relies on
        // createPopulatedEOVariableSet having put both keys into def.
        dereferenceNetworkGroup(nog, defaultEntry.get(INCLUDED).getLiterals(),
                defaultEntry.get(EXCLUDED).getLiterals());

        return varSet;
    }

    /**
     * Appends, in stream order, the getValue string of each network object that
     * NetworkObjectUtils.extractNetworkObjects returns for the included networks and for the
     * excluded networks. Whatever the lists already held is kept.
     */
    private void dereferenceNetworkGroup(IPSVariableNetworkGroup nog, List<String> includedList,
                                         List<String> excludedList) {
        includedList.addAll(NetworkObjectUtils.extractNetworkObjects(nog.getIncludedNetworks())
                .stream()
                .map(NetworkObject::getValue)
                .collect(Collectors.toList()));
        excludedList.addAll(NetworkObjectUtils.extractNetworkObjects(nog.getExcludedNetworks())
                .stream()
                .map(NetworkObject::getValue)
                .collect(Collectors.toList()));
    }

    /**
     * Same shape as the network builder, but with type "portvar" and port strings as the literals.
     */
    private IPSVariableSet createPortEOVariableSet(IPSVariablePortGroup pog, int index) {
        IPSVariableSet varSet = createPopulatedEOVariableSet(index);

        // Set the rest of the fields of the variable set specific to this
        // variable type.
        varSet.setName(pog.getName());
        varSet.setType("portvar");

        Map<String, IPSVariableEntry> defaultEntry = varSet.getDef();
        dereferencePortGroup(pog, defaultEntry.get(INCLUDED).getLiterals(),
                defaultEntry.get(EXCLUDED).getLiterals());

        return varSet;
    }

    /**
     * Flattens the included and excluded ports into port strings. A PortObjectGroup adds each of
     * its members in order, and any other entry adds its own port. Every leaf is cast to
     * TCPPortObject. Example: a port object "80" followed by a group holding "443" and "8443"
     * gives included literals ["80", "443", "8443"].
     */
    private void dereferencePortGroup(IPSVariablePortGroup pog, List<String> includedList,
                                      List<String> excludedList) {
        // A null port list adds nothing, so that side's literals stay empty.
        if (pog.getIncludedPorts() != null) {
            for (PortObjectBase pob : pog.getIncludedPorts()) {
                // Groups are expanded one level: every member is cast to TCPPortObject and its
                // port is added.
                if (PortObjectGroup.class.isInstance(pob)) {
                    PortObjectGroup pobg = (PortObjectGroup) pob;
                    for (GenericPortObject po : pobg.getPortObjects()) {
                        TCPPortObject tcpPort = (TCPPortObject) po;

                        includedList.add(tcpPort.getPort());
                    }
                } else {
                    TCPPortObject tcpPort = (TCPPortObject) pob;

                    includedList.add(tcpPort.getPort());
                }
            }
        }

        if (pog.getExcludedPorts() != null) {
            for (PortObjectBase pob : pog.getExcludedPorts()) {
                if (PortObjectGroup.class.isInstance(pob)) {
                    PortObjectGroup pobg = (PortObjectGroup) pob;
                    for (GenericPortObject po : pobg.getPortObjects()) {
                        TCPPortObject tcpPort = (TCPPortObject) po;

                        excludedList.add(tcpPort.getPort());
                    }
                } else {
                    TCPPortObject tcpPort = (TCPPortObject) pob;

                    excludedList.add(tcpPort.getPort());
                }
            }
        }
    }

    /**
     * Each key gets its own new IPSVariableEntry, so no list is shared between included and
     * excluded or between custom and default. Filling one default list leaves all the others
     * empty. The caller sets name and type afterwards.
     */
    private IPSVariableSet createPopulatedEOVariableSet(int index) {
        IPSVariableSet varSet = new IPSVariableSet();
        // Create and place the required empty entries:
        varSet.setCustom(new HashMap<>());
        varSet.getCustom().put(EXCLUDED, new IPSVariableEntry());
        varSet.getCustom().put(INCLUDED, new IPSVariableEntry());
        varSet.setIs_deletable(0);
        varSet.setDef(new HashMap<>());
        varSet.getDef().put(EXCLUDED, new IPSVariableEntry());
        varSet.getDef().put(INCLUDED, new IPSVariableEntry());
        varSet.setOverridden(0);
        varSet.setSourcefire_provided(1);
        return varSet;
    }

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSourcefire_provided() {
        return sourcefire_provided;
    }

    public void setSourcefire_provided(int sourcefire_provided) {
        this.sourcefire_provided = sourcefire_provided;
    }

    public int getIs_deletable() {
        return is_deletable;
    }

    public void setIs_deletable(int is_deletable) {
        this.is_deletable = is_deletable;
    }

    public Map<String, IPSVariableSet> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, IPSVariableSet> variables) {
        this.variables = variables;
    }
}
