/*
 * Resolves the UUID and import action for types whose objects have fixed names tied to fixed
 * UUIDs, which subclasses supply through getFixedUuidToFixedNameMap. setUuidAndAction either finds
 * the fixed UUID whose name matches the imported object, when there is no pre-import entry, or
 * keeps the existing entry's UUID and restores its fixed name. It then writes the UUID into "id",
 * picks CREATE, DELETE or EDIT, checks the action with isActionAllowed and stores it on the
 * wrapper.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Base class for config-importer handler classes whose objects have fixed names
 * mapped to fixed UUIDs.
 */
public abstract class NonSingletonFixedNamesAndUuidsImportHandlerBase<T extends IdEntity>
extends ConfigImportHandlerBase<T> {

    /**
     * The keys are UUIDs and the values are names, so a lookup by name scans the entries.
     */
    protected abstract Map<String, String> getFixedUuidToFixedNameMap();

    @Override
    protected void setUuidAndAction(Class<? extends T> modelClass, ObjectNode objectNode, ImportEntityWrapper entityWrapper,
            IdEntityInfoEntry idEntityInfoEntry, CfgImportContext importContext)
            throws ConfigImportFailedException {

        Map<String, String> thisFixedUuidToFixedNameMap = getFixedUuidToFixedNameMap();
        String name = ConfigFileDataUtils.getFieldAsString(objectNode, "name");
        // assignedId stays null when there is no pre-import entry, so an unmatched name fails
        // the null check after the loop.
        String assignedId = null == idEntityInfoEntry? null: idEntityInfoEntry.getUuid();

        // The scan takes the first entry whose name equals the imported one, so with duplicate
        // names the map's iteration order decides; a null name never matches.
        if (idEntityInfoEntry == null) {
            //Look up the fixed UUID by the object's name
            for (Map.Entry<String, String> e: thisFixedUuidToFixedNameMap.entrySet()) {
                String fixedUuid = e.getKey();
                String fixedName = e.getValue();
                if (name!=null && name.equals(fixedName)) {
                    assignedId = fixedUuid;
                    break;
                }
            }
            if (assignedId == null) {
                throw new ConfigImportFailedException("Failed to find fixed UUID using object name: "
                        + ConfigFileDataUtils.getJsonNodeDisplay(modelClass, objectNode));
            }
        } else { //keep the fixed name for the existing UUID
            assignedId = idEntityInfoEntry.getUuid();
            String fixedName = thisFixedUuidToFixedNameMap.get(assignedId);
            // A fixed name overrides the imported name; a UUID missing from the map keeps the
            // imported name.
            if (fixedName != null && !fixedName.equals(name)) {
                objectNode.put("name", fixedName);
            }
        }
        objectNode.put("id", assignedId);

        ConfigFileDataUtils.TextRowActionType action = null;
        // No pre-import entry always gives CREATE, whatever the wrapper's action; with an entry, a
        // wrapper action of "DELETE" (any case) gives DELETE and anything else gives EDIT.
        if (idEntityInfoEntry == null) {
            action = ConfigFileDataUtils.TextRowActionType.CREATE;
        } else if (ConfigFileDataUtils.TextRowActionType.DELETE.name().equalsIgnoreCase(entityWrapper.getAction())) {
            action = ConfigFileDataUtils.TextRowActionType.DELETE;
        } else {
            action = ConfigFileDataUtils.TextRowActionType.EDIT;
        }

        // A disallowed action throws before the wrapper's action is overwritten.
        if (!isActionAllowed(modelClass, objectNode, action)) {
            throw new ConfigImportFailedException(String.format(
                    "Action '%s' is not allowed for object: %s", action,
                    ConfigFileDataUtils.getJsonNodeDisplay(modelClass, objectNode)));
        }

        entityWrapper.setAction(action.name());
    }
}
