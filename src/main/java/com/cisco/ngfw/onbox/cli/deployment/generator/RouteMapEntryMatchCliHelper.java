/*
 * Computes the CLI sub-commands that move a list-valued route-map setting from its deployed state
 * to its deploying state. Plain values go through deltaLinesForPrimitiveValuesDiff, which diffs
 * the two collections and joins each side with concatValues. Entity references go through
 * deltaLinesForRefsDiff: diffReferenceLists resolves both sides by UUID, concatNameValues turns
 * each side into a sorted name string, and diffAndGetDeltaNames returns the two strings as an
 * array. Each public path appends at most one negate line and at most one add line to the caller's
 * lists, each built from the given prefix plus a space-separated value string.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps no state between calls; all results go into the list arguments the caller passes in.
 */
class RouteMapEntryMatchCliHelper {

    /**
     * Sorts the values and joins them with single spaces. The sort is numeric when every value is
     * a Number and by string form otherwise, so [10, 9] gives "9 10" while the strings "10" and
     * "9" give "10 9". A null or empty collection gives an empty string.
     */
    static String concatValues(Collection<? extends Object> values) {
        if ((values != null) && !values.isEmpty()) {
            if (values.stream().allMatch(o -> o instanceof Number)) {
                return values.stream().map(Number.class::cast).sorted().map(Object::toString).collect(Collectors.joining(" "));
            }

            return values.stream().map(Object::toString).sorted().collect(Collectors.joining(" "));
        }

        return "";
    }


    void deltaLinesForPrimitiveValuesDiff(
        Collection<? extends Object> deployedValues,
        Collection<? extends Object> deployingValues,
        String negateCmdPrefix,
        List<CliCommand> negateSubLines,
        String addCmdPrefix,
        List<CliCommand> addSubLines,
        CliCommand addCliCommand,
        CliCommand negateCliCommand) {
        // Insertion-ordered sets drop duplicates within one side; the final output order comes
        // from the sort in concatValues.
        Set<Object> valuesToDelete = new LinkedHashSet<>();
        Set<Object> valuesToAdd = new LinkedHashSet<>();
        if (deployedValues != null) {
            for (Object value : deployedValues) {
                // A null deploying side means every deployed value is removed. Example: deployed
                // [a, b] and deploying [b, c] give delete {a} and add {c}.
                if ((deployingValues == null) || !deployingValues.contains(value)) {
                    valuesToDelete.add(value);
                }
            }
        }
        if (deployingValues != null) {
            for (Object value : deployingValues) {
                if ((deployedValues == null) || !deployedValues.contains(value)) {
                    valuesToAdd.add(value);
                }
            }
        }
        // All removed values share one negate sub-line and all new values share one add sub-line,
        // so the example above yields negatePrefix+"a" and addPrefix+"c". Equal collections add
        // nothing.
        if (valuesToDelete.size() > 0) {
            negateSubLines.add(negateCliCommand.newSubCommand(negateCmdPrefix + concatValues(valuesToDelete)));
        }
        if (valuesToAdd.size() > 0) {
            addSubLines.add(addCliCommand.newSubCommand(addCmdPrefix + concatValues(valuesToAdd)));
        }
    }

    void deltaLinesForRefsDiff(
        Collection<? extends ConfigEntity> deployedRefs,
        Collection<? extends ConfigEntity> deployingRefs,
        DeltaGenContext context,
        String negateCmdPrefix,
        List<CliCommand> negateSubLines,
        String addCmdPrefix,
        List<CliCommand> addSubLines,
        CliCommand addCliCommand,
        CliCommand negateliCommand) {
        // Slot 0 holds the sorted names to remove and slot 1 the names to add. An empty string in
        // a slot means no line is emitted for that side.
        String[] deltaNames = diffAndGetDeltaNames(deployedRefs, deployingRefs, context);
        if (deltaNames[0].length() > 0) {
            negateSubLines.add(negateliCommand.newSubCommand(negateCmdPrefix + deltaNames[0]));
        }
        if (deltaNames[1].length() > 0) {
            addSubLines.add(addCliCommand.newSubCommand(addCmdPrefix + deltaNames[1]));
        }
    }


    private String[] diffAndGetDeltaNames(Collection<? extends ConfigEntity> deployedRefs,
                                          Collection<? extends ConfigEntity> deployingRefs, DeltaGenContext context) {
        String[] arr = new String[2];
        Map<String, ConfigEntity> uuidToDeleteRefMap = new LinkedHashMap<String, ConfigEntity>();
        Map<String, ConfigEntity> uuidToAddRefMap = new LinkedHashMap<String, ConfigEntity>();
        // Fills the two UUID-keyed maps in place before their names are joined.
        diffReferenceLists(deployedRefs, deployingRefs, uuidToDeleteRefMap, uuidToAddRefMap, context);
        String deleteNames = concatNameValues(uuidToDeleteRefMap);
        String addNames = concatNameValues(uuidToAddRefMap);
        arr[0] = deleteNames;
        arr[1] = addNames;
        return arr;
    }


    /**
     * Collects each entity's name, sorts the names alphabetically and joins them with single
     * spaces. The trim drops the leading space the loop adds, and an empty map gives an empty
     * string.
     */
    private String concatNameValues(Map<String, ConfigEntity> uuidToEntityMap) {
        List<String> names = new ArrayList<String>(uuidToEntityMap.size());
        for (String uuid : uuidToEntityMap.keySet()) {
            ConfigEntity entity = uuidToEntityMap.get(uuid);
            String name = getNameValue(entity);
            names.add(name);
        }
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (Object name : names) {
            sb.append(' ');
            sb.append(name.toString());
        }
        return sb.toString().trim();
    }


    private void diffReferenceLists(Collection<? extends ConfigEntity> deployedRefs,
                                    Collection<? extends ConfigEntity> deployingRefs, Map<String, ConfigEntity> uuidToDeleteRefMap,
                                    Map<String, ConfigEntity> uuidToAddRefMap, DeltaGenContext context) {
        //process deployed values
        Map<String, ConfigEntity> uuidToEntityMapDeployed = new LinkedHashMap<String, ConfigEntity>();
        // Deployed references are resolved to their original state, so the names compared are the
        // ones actually on the device. Keying by UUID collapses duplicate references into one
        // entry.
        if (deployedRefs != null) {
            for (ConfigEntity e : deployedRefs) {
                ConfigEntity entity = context.fetchOriginalEntity(ConfigEntity.class, e.getUuid());
                uuidToEntityMapDeployed.put(entity.getUuid(), entity);
            }
        }
        Map<String, ConfigEntity> uuidToEntityMapDeploying = new LinkedHashMap<String, ConfigEntity>();
        if (deployingRefs != null) {
            for (ConfigEntity e : deployingRefs) {
                // Deploying references are resolved to their latest state so a pending rename is
                // visible.
                ConfigEntity entity = context.fetchLatestEntity(ConfigEntity.class, e.getUuid());
                uuidToEntityMapDeploying.put(entity.getUuid(), entity);
            }
        }
        Set<String> nameChangedUuids = new HashSet<String>();
        for (String uuid : uuidToEntityMapDeployed.keySet()) {
            ConfigEntity entityDeployed = uuidToEntityMapDeployed.get(uuid);
            ConfigEntity entityDeploying = uuidToEntityMapDeploying.get(uuid);
            if (entityDeploying == null) {
                uuidToDeleteRefMap.put(uuid, entityDeployed);
            } else {
                // A rename puts the entity in both the delete and the add map, so the old name is
                // negated and the new one added. Example: UUID u1 named pl1 before and pl2 now
                // gives delete "pl1" and add "pl2". The same name on both sides yields nothing.
                if (!getNameValue(entityDeployed).equals(getNameValue(entityDeploying))) {
                    uuidToDeleteRefMap.put(uuid, entityDeployed);
                    nameChangedUuids.add(uuid);
                }
            }
        }
        // Only UUIDs that are new, or that were marked renamed in the loop above, are added. This
        // loop relies on nameChangedUuids being complete first.
        for (String uuid : uuidToEntityMapDeploying.keySet()) {
            ConfigEntity entityDeployed = uuidToEntityMapDeployed.get(uuid);
            ConfigEntity entityDeploying = uuidToEntityMapDeploying.get(uuid);
            if (entityDeployed == null) {
                uuidToAddRefMap.put(uuid, entityDeploying);
            } else if (nameChangedUuids.contains(uuid)) {
                uuidToAddRefMap.put(uuid, entityDeploying);
            }
        }
    }

    private String getNameValue(ConfigEntity entity) {
        return entity.getName();
    }
}
