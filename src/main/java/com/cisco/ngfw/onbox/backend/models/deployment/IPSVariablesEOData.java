/*
 * Turns a set of intrusion variables into a named, system-provided variable-set record. Its
 * variables map holds one IPSVariableSet per input variable, keyed by variable name. The
 * constructor walks the input in iteration order and sends network groups to
 * createNetworkEOVariableSet and everything else to createPortEOVariableSet. Both first call
 * createPopulatedEOVariableSet, which returns a set whose custom and default maps already hold
 * empty included and excluded entries. The dereference methods then append resolved values, in
 * place, to the literal lists of the default entries; the custom entries are not filled here.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableBase;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableNetworkGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariablePortGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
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

public class IPSVariablesEOData extends BaseObjectEOData implements SqliteObjectData {
    private int is_default;
    private String description;
    private int is_deletable;
    private int sourcefire_provided;
    /**
     * LinkedHashMap keeps the variables in input order. A later variable with a duplicate name
     * replaces the earlier value but keeps the first one's position.
     */
    private Map<String, IPSVariableSet> variables;// maps string name to IPSVariableSet

    /**
     * Keys used in both the custom and default maps; createPopulatedEOVariableSet and the create
     * methods must use the same keys, or get() returns null.
     */
    private final String INCLUDED = "included";
    private final String EXCLUDED = "excluded";


    /**
     * Jackson builds this from intrusionVars, name and id; variablesToProcess must be non-null.
     */
    @JsonCreator
    public IPSVariablesEOData(@JsonProperty("intrusionVars") LinkedHashSet<IPSVariableBase> variablesToProcess,
            @JsonProperty("name") String name, @JsonProperty("id") String uuid

    ) {
        super();
        this.setName(name);
        this.setUuid(uuid);
        // Whatever the input, the record itself is always flagged default, not deletable and
        // sourcefire_provided, with a fixed description.
        this.setIs_default(1);
        this.setDescription("This Variable Set is system-provided");
        this.setIs_deletable(0);
        this.setSourcefire_provided(1);

        variables = new LinkedHashMap<String, IPSVariableSet>();

        // iterate over variablesToProcess
        int index = 1;
        for (Iterator<IPSVariableBase> variablesIterator = variablesToProcess.iterator(); variablesIterator.hasNext();) {
            IPSVariableBase base = variablesIterator.next();
            IPSVariableSet varSet;

            // Any type other than NETWORK_GROUP is handled as a port group, so such an object must
            // really be an IPSVariablePortGroup or the cast throws ClassCastException.
            if (base.getType().equals(IPSVariableType.NETWORK_GROUP)) {
                IPSVariableNetworkGroup nog = (IPSVariableNetworkGroup) base;
                varSet = this.createNetworkEOVariableSet(nog, index);
            } else {
                IPSVariablePortGroup pog = (IPSVariablePortGroup) base;
                varSet = this.createPortEOVariableSet(pog, index);
            }

            // Example: inputs HOME_NET (network group) then HTTP_PORTS (port group) give two map
            // entries in that order, typed ipvar and portvar.
            variables.put(base.getName(), varSet);
            index++;

        } // for
    }

    private IPSVariableSet createNetworkEOVariableSet(IPSVariableNetworkGroup nog, int index) {
        IPSVariableSet varSet = createPopulatedEOVariableSet(index);
        varSet.setName(nog.getName());
        varSet.setType("ipvar");

        // getDef() returns the live map built by createPopulatedEOVariableSet, so the lists passed
        // below are filled inside varSet itself.
        Map<String, IPSVariableEntry> defaultEntry = varSet.getDef();

        dereferenceNetworkGroup(nog, defaultEntry.get(INCLUDED).getLiterals(),
                defaultEntry.get(EXCLUDED).getLiterals());

        return varSet;
    }

    /**
     * Both sections of a network group hold objects, not values;
     * NetworkObjectUtils.extractNetworkObjects resolves them and only each object's value string
     * is kept. Results are appended, so anything already in the lists stays.
     */
    private void dereferenceNetworkGroup(IPSVariableNetworkGroup nog, List<String> includedList,
            List<String> excludedList) {
        // NetworkGroups have objects inside the included and excluded sections
        // included

        includedList.addAll(NetworkObjectUtils.extractNetworkObjects(nog.getIncludedNetworks()).stream()
                .map(NetworkObject::getValue).collect(Collectors.toList()));

        // excluded
        excludedList.addAll(NetworkObjectUtils.extractNetworkObjects(nog.getExcludedNetworks()).stream()
                .map(NetworkObject::getValue).collect(Collectors.toList()));
    }

    /**
     * Same shape as the network case, but typed portvar and with ports resolved by
     * dereferencePortGroup.
     */
    private IPSVariableSet createPortEOVariableSet(IPSVariablePortGroup pog, int index) {
        IPSVariableSet varSet = createPopulatedEOVariableSet(index);
        varSet.setName(pog.getName());
        varSet.setType("portvar");

        Map<String, IPSVariableEntry> defaultEntry = varSet.getDef();

        dereferencePortGroup(pog, defaultEntry.get(INCLUDED).getLiterals(), defaultEntry.get(EXCLUDED).getLiterals());

        return varSet;
    }

    /**
     * A null section is skipped, which leaves that list empty. Groups are expanded one level deep:
     * included [port 80, group {443, 8443}] yields included literals 80, 443, 8443. Every single
     * object and every group member must be a TCPPortObject, or the cast throws
     * ClassCastException.
     */
    private void dereferencePortGroup(IPSVariablePortGroup pog, List<String> includedList, List<String> excludedList) {
        // included
        if (pog.getIncludedPorts() != null) {
            for (PortObjectBase pob : pog.getIncludedPorts()) {
                if (PortObjectGroup.class.isInstance(pob)) {
                    // if port group, dereference
                    for (GenericPortObject po : ((PortObjectGroup) pob).getPortObjects()) {
                        includedList.add(((TCPPortObject) po).getPort());
                    }
                } else {
                    // add port directly
                    includedList.add(((TCPPortObject) pob).getPort());
                } // else
            } // for
        }

        // excluded
        if (pog.getExcludedPorts() != null) {
            for (PortObjectBase pob : pog.getExcludedPorts()) {
                if (PortObjectGroup.class.isInstance(pob)) {
                    // if port group, dereference
                    for (GenericPortObject po : ((PortObjectGroup) pob).getPortObjects()) {
                        excludedList.add(((TCPPortObject) po).getPort());
                    }
                } else {
                    // add port directly
                    excludedList.add(((TCPPortObject) pob).getPort());
                } // else
            } // for
        }
    }

    /**
     * Builds the empty skeleton that both create methods fill. The custom and default maps each
     * get fresh empty entries under included and excluded, so later getLiterals() calls never see
     * null. Each entry is a separate instance, so filling default never changes custom.
     */
    private IPSVariableSet createPopulatedEOVariableSet(int index) {

        IPSVariableSet varSet = new IPSVariableSet();

        varSet.setCustom(new HashMap<String, IPSVariableEntry>());
        varSet.getCustom().put(EXCLUDED, new IPSVariableEntry());
        varSet.getCustom().put(INCLUDED, new IPSVariableEntry());

        varSet.setIs_deletable(0);

        varSet.setDef(new HashMap<String, IPSVariableEntry>());
        varSet.getDef().put(EXCLUDED, new IPSVariableEntry());
        varSet.getDef().put(INCLUDED, new IPSVariableEntry());

        // Set-level flags are the same for network and port variables: not overridden and
        // sourcefire_provided.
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


    /**
     * Inner non-static class, so its instances are created through an enclosing
     * IPSVariablesEOData.
     */
    class IPSVariableSet {
        Map<String, IPSVariableEntry> custom;
        String name;
        String type;
        int is_deletable;
        @JsonProperty(value = "default")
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

    /**
     * All four lists start empty, so callers can append without null checks; this class only ever
     * writes literals, and objects, groups and variables stay empty.
     */
    class IPSVariableEntry {
        private List<String> objects;
        private List<String> groups;
        private List<String> literals;
        private List<String> variables;

        IPSVariableEntry() {
            super();
            objects = new ArrayList<String>();
            groups = new ArrayList<String>();
            literals = new ArrayList<String>();
            variables = new ArrayList<String>();
        }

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

}
