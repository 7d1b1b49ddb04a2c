package com.cisco.ngfw.onbox.sru.parser;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableBase;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableNetworkGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariablePortGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IPSVariablesParser {
    private static Logger logger = LoggerFactory.getLogger(IPSVariablesParser.class);

    private static Pattern VARIABLE_PATTERN = Pattern.compile("\\s*'(\\S*)'\\s=>\\s'(\\S*)',");
    private static Pattern PERL_LIST_PATTERN = Pattern.compile("\\s*\\[(\\S*)\\]");
    private static Pattern NETWORK_TO_HOST_PATTERN = Pattern.compile("\\s*(\\S*)\\/32");
        
    // These variables are skipped while parsing
    private static List<String> BLACK_LIST = new ArrayList<String>(Arrays.asList(
            "SNORT_BPF", "USER_CONF"));
    
    /**
     * Reads load four reference levels, so that the group members come back as objects that can be
     * compared and reused. Writes go only one level deep.
     */
    private ServiceParam readParam = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).numRefLevels(4);
    private ServiceParam writeParam = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).numRefLevels(1);
    
    @Autowired
    ConfigurationEntityService configurationEntityService;

    public IPSVariables parseFile(URI filePath, SRUUpdateType updateType) throws IOException, NGFWApplicationException {
        MutableBoolean variablesChanged = new MutableBoolean(false);

        // This fixed UUID identifies the single default variable set. Every parse both reads and
        // writes this one set.
        IPSVariables defaultVariables = configurationEntityService.getObjectByUuid(IPSVariables.class, "76fa83ea-c972-11e2-8be8-8e45bb1343c0", readParam);

        if(null == defaultVariables){
            // the default variable set does not exist yet
            variablesChanged.setValue(true);
            defaultVariables = new IPSVariables();
            defaultVariables.setName("Default-Set");
            defaultVariables.setDescription("Default-Set");
            defaultVariables.setUuid("76fa83ea-c972-11e2-8be8-8e45bb1343c0");
            defaultVariables = configurationEntityService.create(IPSVariables.class, defaultVariables, writeParam);
        }

        Map<String, IPSVariableBase> variableGroupsFromDb = new HashMap<String, IPSVariableBase>();
        // This map is keyed by name. If two stored variables share a name, only the last one is
        // tracked, and the other is never considered a leftover.
        for (IPSVariableBase variableGroup : defaultVariables.getIntrusionVars()) {
            variableGroupsFromDb.put(variableGroup.getName(), variableGroup);
        }

        File file = new File(filePath);
        String line;
        String name;
        String value;

        // parse the file and add the network components to the default (fixed uuid)
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while(null != (line = br.readLine())) {
                Matcher variablePatternMatch = VARIABLE_PATTERN.matcher(line);
                // A line must look like "'NAME' => 'VALUE'," with exactly one space on each side
                // of "=>" and no whitespace inside either quoted part. Other lines, including a
                // final entry without a trailing comma, are ignored.
                if (variablePatternMatch.matches() && variablePatternMatch.groupCount() == 2) {
                    // get the name and value
                    value = variablePatternMatch.group(2);
                    name = variablePatternMatch.group(1);
                    if (BLACK_LIST.contains(name)) {
                        logger.info("Skipping intrusion variable " + name);
                        continue;
                    }
                    // The variable kind is chosen from its name alone: any name containing
                    // "_PORTS" or "PORTS_" is treated as a port group, and every other name as a
                    // network group.
                    if(name.contains("_PORTS") ||  name.contains("PORTS_")) {
                        processVariablePorts(defaultVariables, name, value, variableGroupsFromDb, variablesChanged, writeParam);
                    } else {
                        processVariableNetworks(defaultVariables, name, value, variableGroupsFromDb, variablesChanged, writeParam);
                    }
                }
            }
        }

        // delete the left over in the db that were not used
        for (IPSVariableBase variableToDelete : variableGroupsFromDb.values()) {
            variablesChanged.setValue(true);
            defaultVariables.getIntrusionVars().remove(variableToDelete);
        }
        // The set is written back only when something was created, removed or changed. A re-parse
        // of an unchanged file makes no update call.
        if (variablesChanged.isTrue()) {
            defaultVariables = configurationEntityService.update(IPSVariables.class, defaultVariables, writeParam);
        }
        return defaultVariables;
    }    

    private void processVariablePorts(IPSVariables variables, String name, String value,
            Map<String, IPSVariableBase> variableGroupsFromDb, MutableBoolean variablesChanged, ServiceParam param) throws NGFWApplicationException {

        // ref for syncing purposes
        SortedSet<TCPPortObject> reusablePortObjects = new TreeSet<TCPPortObject>();
        SortedSet<TCPPortObject> checkForAdd = new TreeSet<TCPPortObject>();
        // the stored lists, so that an entry moving between include and exclude counts as a change
        SortedSet<PortObjectBase> storedIncludes = new TreeSet<PortObjectBase>();
        SortedSet<PortObjectBase> storedExcludes = new TreeSet<PortObjectBase>();
        Boolean variableChanged = false;

        // check and see if the variable already exists
        IPSVariablePortGroup defaultVpog = (IPSVariablePortGroup) variableGroupsFromDb.get(name);
        if (null == defaultVpog) {
            // this is a new variable!
            variablesChanged.setValue(true);
            defaultVpog = new IPSVariablePortGroup();
            defaultVpog.setName(name);
            variables.getIntrusionVars().add(defaultVpog);
            defaultVpog = configurationEntityService.create(IPSVariablePortGroup.class, defaultVpog, writeParam);
        } else {
            // otherwise we need to clear it up for re-sync, but save the port objects as reusable
            variableGroupsFromDb.remove(name);
            storedIncludes = defaultVpog.getIncludedPorts();
            storedExcludes = defaultVpog.getExcludedPorts();
            cacheAndResetPortObjectGroup(defaultVpog, reusablePortObjects);
        }

        SortedSet<TCPPortObject> includes = new TreeSet<TCPPortObject>();
        SortedSet<TCPPortObject> excludes = new TreeSet<TCPPortObject>();

        Matcher perlList = PERL_LIST_PATTERN.matcher(value);
        if (perlList.matches()) {
            // split the contents by comma and put them in an array
            value = perlList.group(1);
            // Each comma-separated item is handled on its own. An empty list "[]" yields a single
            // empty entry, which becomes a plain include.
            for (String entry : value.split(",")) {
                processPortEntry(entry, defaultVpog, variables, reusablePortObjects, checkForAdd, includes, excludes, param);
            }
        } else {
            // just a single thing
            processPortEntry(value, defaultVpog, variables, reusablePortObjects, checkForAdd, includes, excludes, param);
        }

        // an entry that is new, or has moved between include and exclude, changes the variable
        if (!storedIncludes.containsAll(includes) || !storedExcludes.containsAll(excludes)) {
            variableChanged = true;
        }

        // all of the entries left in the reusable obj list need to be deleted! 
        // that is everything left in there is now dead
        reusablePortObjects.removeAll(checkForAdd);
        if (reusablePortObjects.size() != 0) {
            variableChanged = true;
        }

        if (variableChanged) {
            // the var is different - flag as updated
            if (includes.size() == 0 && excludes.size() == 0) {
                // the incls and excls are being used as "aliases" to the defaults - remove them
                deleteDefaultPortObjctsFromDefaultVariables(defaultVpog);
            } else {
                // update its children to match the new obj list
                if (includes.size() > 0) {
                    defaultVpog.getIncludedPorts().addAll(includes);
                }
                if (excludes.size() > 0) {
                    defaultVpog.getExcludedPorts().addAll(excludes);
                }
            }

            // write-back the object to db so that the embedded ids are there
            configurationEntityService.update(IPSVariablePortGroup.class, defaultVpog, param);
            variablesChanged.setValue(true);
        } else {
            // the var is unchanged - put the reused objects back into the emptied lists
            if (includes.size() > 0) {
                defaultVpog.getIncludedPorts().addAll(includes);
            }
            if (excludes.size() > 0) {
                defaultVpog.getExcludedPorts().addAll(excludes);
            }
        }
    }

    private void processVariableNetworks(IPSVariables variables, String name, String value,
            Map<String, IPSVariableBase> variableGroupsFromDb, MutableBoolean variablesChanged, ServiceParam param) throws NGFWApplicationException {

        // ref for syncing purposes
        SortedSet<NetworkObject> reusableNetworkObjects = new TreeSet<NetworkObject>();
        SortedSet<NetworkObject> checkForAdd = new TreeSet<NetworkObject>();
        // the stored lists, so that an entry moving between include and exclude counts as a change
        SortedSet<NetworkObjectBase> storedIncludes = new TreeSet<NetworkObjectBase>();
        SortedSet<NetworkObjectBase> storedExcludes = new TreeSet<NetworkObjectBase>();
        Boolean variableChanged = false;

        // check and see if the variable already exists
        IPSVariableNetworkGroup defaultVnog = (IPSVariableNetworkGroup) variableGroupsFromDb.get(name);
        if (null == defaultVnog) {
            // this is a new variable!
            variablesChanged.setValue(true);
            defaultVnog = new IPSVariableNetworkGroup();
            defaultVnog.setName(name);
            variables.getIntrusionVars().add(defaultVnog);
            defaultVnog = configurationEntityService.create(IPSVariableNetworkGroup.class, defaultVnog, param);
        } else {
            // otherwise we need to clear it up for re-sync, but save the network objects as reusable
            variableGroupsFromDb.remove(name);
            storedIncludes = defaultVnog.getIncludedNetworks();
            storedExcludes = defaultVnog.getExcludedNetworks();
            cacheAndResetNetworkObjectGroup(defaultVnog, reusableNetworkObjects);
        }

        SortedSet<NetworkObject> includes = new TreeSet<NetworkObject>();
        SortedSet<NetworkObject> excludes = new TreeSet<NetworkObject>();

        Matcher perlList = PERL_LIST_PATTERN.matcher(value);
        if (perlList.matches()) {
            // split the contents by comma and put them in an array
            value = perlList.group(1);
            for (String entry : value.split(",")) {
                processNetworkEntry(entry, defaultVnog, variables, reusableNetworkObjects, checkForAdd, includes, excludes, param);
            }
        } else {
            // just a single thing
            processNetworkEntry(value, defaultVnog, variables, reusableNetworkObjects, checkForAdd, includes, excludes, param);
        }

        // an entry that is new, or has moved between include and exclude, changes the variable
        if (!storedIncludes.containsAll(includes) || !storedExcludes.containsAll(excludes)) {
            variableChanged = true;
        }

        // all of the entries left in the reusable obj list need to be deleted! 
        // that is everything left in there is now dead
        reusableNetworkObjects.removeAll(checkForAdd);
        if (reusableNetworkObjects.size() != 0) {
            variableChanged = true;
        }

        if (variableChanged) {
            // the var is different - flag as updated
            if (includes.size() == 0 && excludes.size() == 0) {
                // the incls and excls are being used as "aliases" to the defaults - remove them
                deleteDefaultNetworkObjctsFromDefaultVariables(defaultVnog);
            } else {
                // update its children to match the new obj list
                if (includes.size() > 0) {
                    defaultVnog.getIncludedNetworks().addAll(includes);
                }
                if (excludes.size() > 0) {
                    defaultVnog.getExcludedNetworks().addAll(excludes);
                }
            }

            // write-back the object to db so that the embedded ids are there
            configurationEntityService.update(IPSVariableNetworkGroup.class, defaultVnog, param);
            variablesChanged.setValue(true);
        } else {
            // the var is unchanged - put the reused objects back into the emptied lists
            if (includes.size() > 0) {
                defaultVnog.getIncludedNetworks().addAll(includes);
            }
            if (excludes.size() > 0) {
                defaultVnog.getExcludedNetworks().addAll(excludes);
            }
        }
    }

    private void processNetworkEntry(String entry, IPSVariableNetworkGroup defaultVnog, IPSVariables variables,
            SortedSet<NetworkObject> reusableNetworkObjects, SortedSet<NetworkObject> checkForAdd, SortedSet<NetworkObject> includes,
            SortedSet<NetworkObject> excludes, ServiceParam param) throws NGFWApplicationException {
        if (entry.startsWith("!")) {
            // an exclude
            NetworkObject network = fetchOrCreateNetworkObject(entry.substring(1), defaultVnog, reusableNetworkObjects, checkForAdd, param);
            excludes.add(network);
        } else if (entry.startsWith("$")) {
            // a referenced include variable (add all of it's include/excludes to the new IPS variable)
            String refName = entry.substring(1);
            addAllNetworkObjectsByReferenceName(variables, refName, includes, excludes, reusableNetworkObjects, checkForAdd);
        } else if (entry.equals("any")) {
            // "any" clears the include set. Any later entries in the same list write into the
            // separate includes set, which is added to the group only when the variable has
            // changed.
            defaultVnog.setIncludedNetworks(null);
        } else {
            // a normal include
            NetworkObject network = fetchOrCreateNetworkObject(entry, defaultVnog, reusableNetworkObjects, checkForAdd, param);
            includes.add(network);
        }
    }
    
    private void processPortEntry(String entry, IPSVariablePortGroup defaultVpog, IPSVariables variables,
            SortedSet<TCPPortObject> reusablePortObjects, SortedSet<TCPPortObject> checkForAdd, SortedSet<TCPPortObject> includes,
            SortedSet<TCPPortObject> excludes, ServiceParam param) throws NGFWApplicationException {
        if (entry.startsWith("!")) {
            // an exclude
            TCPPortObject port = fetchOrCreatePortObject(entry.substring(1), defaultVpog, reusablePortObjects, checkForAdd, param);
            excludes.add(port);
        } else if (entry.startsWith("$")) {
            // a referenced include variable (add all of it's include/excludes to the new IPS variable)
            String refName = entry.substring(1);
            addAllPortObjectsByReferenceName(variables, refName, includes, excludes, reusablePortObjects, checkForAdd);
        } else if (entry.equals("any")) {
            // "any" clears the include set of the port group, in the same way as for networks.
            defaultVpog.setIncludedPorts(null);
        } else {
            // a normal include
            TCPPortObject port = fetchOrCreatePortObject(entry, defaultVpog, reusablePortObjects, checkForAdd, param);
            includes.add(port);
        }
    }

    private void cacheAndResetPortObjectGroup(IPSVariablePortGroup vpog, SortedSet<TCPPortObject> reusablePortObjects) {
        // The members are cached before the group is cleared, so the reparse can reuse existing
        // objects instead of creating new ones. An empty group is left untouched.
        if (!vpog.getExcludedPorts().isEmpty() || !vpog.getIncludedPorts().isEmpty()) {
            for (PortObjectBase po : vpog.getIncludedPorts()) {
                reusablePortObjects.add((TCPPortObject) po);
            }
            for (PortObjectBase po : vpog.getExcludedPorts()) {
                reusablePortObjects.add((TCPPortObject) po);
            }
            // The group is given fresh empty sets, so the new members replace the old ones instead
            // of being merged with them.
            vpog.setExcludedPorts(new TreeSet<PortObjectBase>());
            vpog.setIncludedPorts(new TreeSet<PortObjectBase>());
        }     
    }
    
    private void cacheAndResetNetworkObjectGroup(IPSVariableNetworkGroup vnog, SortedSet<NetworkObject> reusableNetworkObjects) {
        if (!vnog.getExcludedNetworks().isEmpty() || !vnog.getIncludedNetworks().isEmpty()) {
            for (NetworkObjectBase po : vnog.getIncludedNetworks()) {
                reusableNetworkObjects.add((NetworkObject) po);
            }
            for (NetworkObjectBase po : vnog.getExcludedNetworks()) {
                reusableNetworkObjects.add((NetworkObject) po);
            }
            vnog.setIncludedNetworks(new TreeSet<NetworkObjectBase>());
            vnog.setExcludedNetworks(new TreeSet<NetworkObjectBase>());
        }
    }
    
    private NetworkObject fetchOrCreateNetworkObject(String entry, IPSVariableNetworkGroup defaultVnog,
            SortedSet<NetworkObject> reusableNetworkObjects, SortedSet<NetworkObject> checkForAdd, ServiceParam param) throws NGFWApplicationException {

        NetworkObject network = new NetworkObject();
        network.setIsSystemDefined(Boolean.TRUE);

        Matcher networkHost = NETWORK_TO_HOST_PATTERN.matcher(entry);
        if (networkHost.matches()) {
            // /32 network
            network.setValue(networkHost.group(1));
            network.setSubType(NetworkObjectType.HOST);
        } else {
            network.setValue(entry);
            network.setSubType(NetworkObjectType.NETWORK);
        }

        // search through the reuse list and look for a match
        for (NetworkObject no : reusableNetworkObjects) {
            if (no.getValue().equals(network.getValue())) {
                checkForAdd.add(no);
                return no;
            }
        }

        // we have to create it if it was not found
        int counter = 0;
        while (true) {
            if (counter == 0) {
                network.setName(defaultVnog.getName() + "-" + network.getValue().replace("/", "-"));
            } else {
                network.setName(defaultVnog.getName() + "-" + network.getValue().replace("/", "-") + "-" + counter);
            }
            // check and see if it exists
            NetworkObject duplicateName = configurationEntityService.getObjectByName(NetworkObject.class, network.getName(), param);
            if (duplicateName == null) {
                return configurationEntityService.create(NetworkObject.class, network, param);
            } else if (true == duplicateName.getIsSystemDefined()) {
                return duplicateName;
            }
            counter++;
        }
    }
    
    private TCPPortObject fetchOrCreatePortObject(String entry, IPSVariablePortGroup defaultVpog,
            SortedSet<TCPPortObject> reusablePortObjects, SortedSet<TCPPortObject> checkForAdd, ServiceParam param) throws NGFWApplicationException {

        TCPPortObject port = new TCPPortObject();
        port.setPort(entry);
        port.setIsSystemDefined(Boolean.TRUE);

        // search through the reuse list and look for a match
        for (TCPPortObject po : reusablePortObjects) {
            if (po.getPort().equals(port.getPort())) {
                checkForAdd.add(po);
                return po;
            }
        }

        // we have to create it if it was not found
        int counter = 0;
        // Same naming rule as for networks: "<var>-<port>", then "-1", "-2", and so on. A
        // system-defined object with the name is reused and a user-defined one is skipped.
        while (true) {
            if (counter == 0) {
                port.setName(defaultVpog.getName() + "-" + port.getPort());
            } else {
                port.setName(defaultVpog.getName() + "-" + port.getPort() + "-" + counter);
            }
            // check and see if it exists
            TCPPortObject duplicate = configurationEntityService.getObjectByName(TCPPortObject.class, port.getName(), param);
            if (duplicate == null) {
                return configurationEntityService.create(TCPPortObject.class, port, param);
            } else if (true == duplicate.getIsSystemDefined()) {
                return duplicate;
            }
            counter++;
        }
    }
    
    private void deleteDefaultPortObjctsFromDefaultVariables(IPSVariablePortGroup defaultVpog) {
        defaultVpog.setIncludedPorts(null);
        defaultVpog.setExcludedPorts(null);
    }

    private void deleteDefaultNetworkObjctsFromDefaultVariables(IPSVariableNetworkGroup defaultVnog) {
        defaultVnog.setIncludedNetworks(null);
        defaultVnog.setExcludedNetworks(null);
    }
    
    private void addAllPortObjectsByReferenceName(IPSVariables variables, String refName, Set<TCPPortObject> includes, Set<TCPPortObject> excludes,
            SortedSet<TCPPortObject> reusablePortObjects, SortedSet<TCPPortObject> checkForAdd) {

        // Only variables already handled earlier in the file, or loaded from the database, can be
        // found here. That means a reference only resolves if the referenced variable appears
        // first. An unknown name adds nothing. The cast assumes the referenced variable is the
        // same kind, port or network.
        for (IPSVariableBase varEntry : variables.getIntrusionVars()) {
            if (refName.equals(varEntry.getName())) {
                IPSVariablePortGroup portGroup = (IPSVariablePortGroup )varEntry;
                if (portGroup.getIncludedPorts() != null && !portGroup.getIncludedPorts().isEmpty()) {
                    for (PortObjectBase po : portGroup.getIncludedPorts()) {
                        includes.add((TCPPortObject) po);
                        checkForAdd.add((TCPPortObject) po);
                    }
                }
                if (portGroup.getExcludedPorts() != null && !portGroup.getExcludedPorts().isEmpty()) {
                    for (PortObjectBase po : portGroup.getExcludedPorts()) {
                        excludes.add((TCPPortObject) po);
                        // An excluded member of the referenced variable is taken out of the reuse
                        // set instead of being added to checkForAdd. This keeps it from counting
                        // as a leftover, but it does not mark the variable as claimed.
                        reusablePortObjects.remove(po);
                    }
                }
                return;
            }
        }
    }
    
    private void addAllNetworkObjectsByReferenceName(IPSVariables variables, String refName, Set<NetworkObject> includes, Set<NetworkObject> excludes,
            SortedSet<NetworkObject> reusableNetworkObjects, SortedSet<NetworkObject> checkForAdd) {

        // References resolve only against variables already in the set. The first variable with a
        // matching name wins.
        for (IPSVariableBase varEntry : variables.getIntrusionVars()) {
            if (refName.equals(varEntry.getName())) {
                IPSVariableNetworkGroup vng = (IPSVariableNetworkGroup )varEntry;
                if (null != vng.getIncludedNetworks() && !vng.getIncludedNetworks().isEmpty()) {
                    for (NetworkObjectBase nob : vng.getIncludedNetworks()) {
                        includes.add((NetworkObject) nob);
                        checkForAdd.add((NetworkObject) nob);
                    }
                }
                if (null != vng.getExcludedNetworks() && !vng.getExcludedNetworks().isEmpty()) {
                    for (NetworkObjectBase nob : vng.getExcludedNetworks()) {
                        excludes.add((NetworkObject) nob);
                        // This mirrors the port case. Excluded members of the referenced variable
                        // leave the reuse set so they do not count as dead.
                        reusableNetworkObjects.remove(nob);
                    }
                }
                return;
            }
        }
    }
}
