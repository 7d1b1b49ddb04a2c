package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a helper for route-map entry match clause CLI generation.
 */
public class RouteMapEntryMatchCliHelper {

    private static Logger logger = LoggerFactory.getLogger(RouteMapEntryMatchCliHelper.class);

    /**
     * Creates the match sub lines for the difference between two collections of primitive values.
     */
    public void deltaLinesForPrimitiveValuesDiff(Collection<? extends Object> deployedValues,
                                                 Collection<? extends Object> deployingValues, DeltaCliRuntime deltaCliRuntime, String negateCmdPrefix,
                                                 List<CliLine> negateSubLines, String addCmdPrefix, List<CliLine> addSubLines) {

        // linked hash sets keep insertion order and drop duplicate values
        LinkedHashSet<Object> valuesToDelete = new LinkedHashSet<Object>();
        LinkedHashSet<Object> valuesToAdd = new LinkedHashSet<Object>();

        if (deployedValues != null) {
            for (Object value : deployedValues) {
                // A value present on both sides produces no line; contains uses equals, so values
                // must compare by equality.
                if (deployingValues != null && deployingValues.contains(value))
                    continue;

                valuesToDelete.add(value);
            }
        }

        if (deployingValues != null) {
            for (Object value : deployingValues) {
                if (deployedValues != null && deployedValues.contains(value))
                    continue;

                valuesToAdd.add(value);
            }
        }

        // All removed values go on a single negate line and all new ones on a single add line,
        // e.g. deployed {1, 2} and deploying {2, 3} yield "no match metric 1" and "match metric
        // 3".
        if (valuesToDelete.size() > 0) {
            negateSubLines.add(new CliLine(1, negateCmdPrefix + RouteMapEntryMatchCliHelper.concatValues(valuesToDelete)));
        }
        if (valuesToAdd.size() > 0) {
            addSubLines.add(new CliLine(1, addCmdPrefix + RouteMapEntryMatchCliHelper.concatValues(valuesToAdd)));
        }

    }

    public void deltaLinesForRefsDiff(Collection<? extends ConfigEntity> deployedRefs,
                                      Collection<? extends ConfigEntity> deployingRefs, DeltaCliRuntime deltaCliRuntime, String negateCmdPrefix,
                                      List<CliLine> negateSubLines, String addCmdPrefix, List<CliLine> addSubLines) {

        String[] deltaNames = diffAndGetDeltaNames(deployedRefs, deployingRefs, deltaCliRuntime);

        // An empty string means no difference, so no line is added for that side.
        if (deltaNames[0].length() > 0) {
            negateSubLines.add(new CliLine(1, negateCmdPrefix + deltaNames[0]));
        }
        if (deltaNames[1].length() > 0) {
            addSubLines.add(new CliLine(1, addCmdPrefix + deltaNames[1]));
        }
    }

    /**
     * @return An array of two strings where the first string represents the concatenated referenced object names to be deleted and the second
     * string represents the concatenated referenced object names to be added.
     */
    private String[] diffAndGetDeltaNames(Collection<? extends ConfigEntity> deployedRefs,
                                          Collection<? extends ConfigEntity> deployingRefs, DeltaCliRuntime deltaCliRuntime) {
        // Index 0 holds the names to delete, index 1 the names to add.
        String[] arr = new String[2];

        LinkedHashMap<String, ConfigEntity> uuidToDeleteRefMap = new LinkedHashMap<String, ConfigEntity>();
        LinkedHashMap<String, ConfigEntity> uuidToAddRefMap = new LinkedHashMap<String, ConfigEntity>();
        diffReferenceLists(deployedRefs, deployingRefs, uuidToDeleteRefMap, uuidToAddRefMap, deltaCliRuntime);

        String deleteNames = concatNameValues(uuidToDeleteRefMap);
        String addNames = concatNameValues(uuidToAddRefMap);

        arr[0] = deleteNames;
        arr[1] = addNames;

        return arr;
    }

    /**
     * Concatenates a collection of primitive objects (i.e. string, number, etc.) by the value of their toString() output, sorted and
     * separated by a space character.
     */
    public static String concatValues(Collection<? extends Object> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }

        List<Object> valList = new ArrayList<Object>(values);
        // Sorting makes the output independent of collection order; values must be mutually
        // comparable or sort throws ClassCastException.
        Collections.sort(valList);
        StringBuilder sb = new StringBuilder();
        for (Object name : valList) {
            sb.append(' ').append(name.toString());
        }

        // Each name is prefixed with a space; trim removes only the leading one.
        return sb.toString().trim();
    }

    private String concatNameValues(LinkedHashMap<String, ConfigEntity> uuidToEntityMap) {
        List<Object> names = new ArrayList<Object>(uuidToEntityMap.size());
        for (String uuid : uuidToEntityMap.keySet()) {
            Object name = getNameValue(uuidToEntityMap.get(uuid));
            names.add(name);
        }
        // Names are sorted so the generated line is deterministic; an entity with a null name
        // fails here.
        Collections.sort(names);

        StringBuilder sb = new StringBuilder();
        for (Object name : names) {
            sb.append(' ').append(name.toString());
        }

        return sb.toString().trim();
    }

    /**
     * Compares two reference entity lists from a deployed route-map entry and a deploying route-map entry, and fills the given maps with
     * the differences.
     *
     * @param deployedRefs
     *            Entity list from deployed route-map entry.
     * @param deployingRefs
     *            Entity list from deploying route-map entry.
     * @param uuidToDeleteRefMap
     *            Filled with the deployed entities that were removed or renamed.
     * @param uuidToAddRefMap
     *            Filled with the deploying entities that were added or renamed.
     * @param deltaCliRuntime
     *            Runtime used to resolve the referenced entities.
     */
    public void diffReferenceLists(Collection<? extends ConfigEntity> deployedRefs,
                                   Collection<? extends ConfigEntity> deployingRefs,
                                   LinkedHashMap<String, ConfigEntity> uuidToDeleteRefMap,
                                   LinkedHashMap<String, ConfigEntity> uuidToAddRefMap, DeltaCliRuntime deltaCliRuntime) {

        LinkedHashMap<String, ConfigEntity> uuidToEntityMapDeployed = new LinkedHashMap<String, ConfigEntity>();
        if (deployedRefs != null) {
            for (ConfigEntity e : deployedRefs) {
                // The deployed side resolves with false and the deploying side with true, so each
                // reference is looked up in its own configuration state.
                ConfigEntity entity = deltaCliRuntime.resolveReferencedEntity(e, false);
                // Keying by UUID drops duplicate references and lets a renamed entity still match
                // its deployed counterpart.
                uuidToEntityMapDeployed.put(entity.getUuid(), entity);
            }
        }
        LinkedHashMap<String, ConfigEntity> uuidToEntityMapDeploying = new LinkedHashMap<String, ConfigEntity>();
        if (deployingRefs != null) {
            for (ConfigEntity e : deployingRefs) {
                ConfigEntity entity = deltaCliRuntime.resolveReferencedEntity(e, true);
                uuidToEntityMapDeploying.put(entity.getUuid(), entity);
            }
        }

        Set<String> nameChangedUuids = new HashSet<String>();

        // iterate through all deployed entities to find deletions and renames ...
        for (String uuid : uuidToEntityMapDeployed.keySet()) {
            ConfigEntity entityDeployed = uuidToEntityMapDeployed.get(uuid);
            ConfigEntity entityDeploying = uuidToEntityMapDeploying.get(uuid);
            if (entityDeploying == null) {
                uuidToDeleteRefMap.put(uuid, entityDeployed);
            } else {
                // A rename is treated as delete of the old name plus add of the new one, since the
                // CLI refers to objects by name.
                if (!getNameValue(entityDeployed).equals(getNameValue(entityDeploying))) {
                    uuidToDeleteRefMap.put(uuid, entityDeployed);
                    nameChangedUuids.add(uuid);
                }
            }
        }
        // iterate through all deploying entities to find additions and renames ...
        for (String uuid : uuidToEntityMapDeploying.keySet()) {
            ConfigEntity entityDeployed = uuidToEntityMapDeployed.get(uuid);
            ConfigEntity entityDeploying = uuidToEntityMapDeploying.get(uuid);
            if (entityDeployed == null) {
                uuidToAddRefMap.put(uuid, entityDeploying);
            } else {
                // Only UUIDs marked as renamed in the first pass are re-added; an unchanged
                // reference produces nothing.
                if (nameChangedUuids.contains(uuid)) {
                    uuidToAddRefMap.put(uuid, entityDeploying);
                }
            }
        }
    }

    private Object getNameValue(ConfigEntity entity) {
        return entity.getName();
    }

}
