package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for network-interface entity-classes. <br>
 *
 * The uuid of a network interface entity on importing device may be different than the one on exporting device.
 * For that reason:<br>
 *     <ul>
 *         <li>
 *         the intf hardware-name field is required to match an imported interface entity
 *         </li>
 *
 *         <li>
 *         an in-memory map is maintained during import of interface entities. The key of the map is
 *         interface-hardware-name and value is uuid of the corresponding
 *         <code>AddressableNetworkInterface</code> on importing device. This map is used to resolve references
 *         to interfaces.</li>
 *     </ul>
 *
 */
public abstract class NetworkInterfaceImportHandlerBase<T extends AddressableNetworkInterface>
        extends ConfigImportHandlerBase<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkInterfaceImportHandlerBase.class);


    public static final String FEATURE_FIELD_HARDWARE_NAME = "hardwareName";

    public static final String INTF_HW_NAME_UUID_MAP_KEY = "InterfaceHwNameToUuidMap";

    /**
     * Get the pre-import feature field map from query-result map
     */
    public Map<String, String> getPreImportFeatureIdMap(Class<? extends T> modelClass,
                                                        Map<String, Object> queryResultMap) {
        Map<String, String> map = new HashMap<String, String>(1);
        extractFieldsInPreImportFeatureIdMap(modelClass, queryResultMap, map);
        return map;
    }

    /**
     * To be reused by other handlers
     */
    public static <E extends AddressableNetworkInterface> void extractFieldsInPreImportFeatureIdMap(
            Class<E> modelClass, Map<String, Object> queryResultMap, Map<String, String> targetFeatureIdMap) {
        // A missing hardwareName still produces a key in the map, with a null value, so callers
        // can tell the field was read.
        Object hardwareNameObj = queryResultMap.get(FEATURE_FIELD_HARDWARE_NAME);
        targetFeatureIdMap.put(FEATURE_FIELD_HARDWARE_NAME, (hardwareNameObj == null) ? null : hardwareNameObj.toString());
    }


    protected IdEntityInfoEntry findPreImportIdEntityInfo(Class<? extends T> modelClass, JsonNode jsonNode,
                                                          ImportEntityWrapper entityWrapper, CfgImportContext importContext)
            throws ConfigImportFailedException {
        // Matching is by hardware name, not uuid, because the uuid can differ between the
        // exporting and importing device.
        String hardwareName = ConfigFileDataUtils.getFieldAsString(jsonNode, FEATURE_FIELD_HARDWARE_NAME);
        if (StringUtils.isEmpty(hardwareName)) {
            throw new ConfigImportFailedException("Must specify hardware name for " + modelClass.getSimpleName() +
                    " entity: " + ConfigFileDataUtils.toLogMessageString(jsonNode.toString()));
        }

        // Returns null when no pre-import entity of this class has the given hardware name.
        return importContext.getPreImportIdEntityInfoCache().getEntryByClassSimpleNameAndFeatureId(
                modelClass.getSimpleName(), FEATURE_FIELD_HARDWARE_NAME, hardwareName);
    }


    @Override
    public void afterSaveSanitizedEntity(T sanitizedEntity, ActionType action, CfgImportContext importContext,
                                         SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {
        // The hardware-name mapping is recorded before the base-class hook runs, so the map is
        // already current for anything that hook triggers.
        doAfterSaveSanitizedEntity(sanitizedEntity, action, importContext, entityRow);
        super.afterSaveSanitizedEntity(sanitizedEntity, action, importContext, entityRow);
    }


    /**
     * Static method to be reused by other handlers
     */
    public static <E extends AddressableNetworkInterface> void doAfterSaveSanitizedEntity(E sanitizedEntity,
                                                  ActionType action, CfgImportContext importContext,
                                                  SqliteDbHandlerBase.EntityRow entityRow)
            throws ConfigImportFailedException {

        // add the hardware-name ==> uuid mapping to the in-memory map for interfaces
        Map<String, String> hwNameToUuidMap = (Map<String, String>) importContext.getCachedData(
                INTF_HW_NAME_UUID_MAP_KEY);
        // The map is created lazily on the first saved interface and shared through the import
        // context by every interface handler for the rest of the import.
        if (hwNameToUuidMap == null) {
            hwNameToUuidMap = new HashMap<String, String>();
            importContext.putCachedData(INTF_HW_NAME_UUID_MAP_KEY, hwNameToUuidMap);
        }

        // A later interface with the same hardware name replaces the earlier uuid; only the last
        // one saved is kept.
        hwNameToUuidMap.put(sanitizedEntity.getHardwareName(), sanitizedEntity.getUuid());
    }

    /**
     * Overrides base-class behavior.<br>
     * We match by hardware-name (or logical-name when no hardware-name is given) first,
     * falling back to the base-class matching.
     */
    @Override
    public IdEntityReferenceDetail findReferenceDetail(CfgImportContext importContext, T referenceShellObject)
            throws ConfigImportFailedException {
        // A null result here means neither the in-memory map nor the pre-import cache knew the
        // name, so the base-class matching is tried next.
        IdEntityReferenceDetail hwNameDetail = findReferenceDetailByHardwareName(importContext, referenceShellObject);
        if (hwNameDetail != null) {
            return hwNameDetail;
        }

        try {
            return super.findReferenceDetail(importContext, referenceShellObject);
        } catch (ConfigImportFailedException e) {
            if (LOGGER.isDebugEnabled()) {
                // With debug enabled the stack trace is logged; otherwise only the message, to
                // keep the log short.
                LOGGER.error("failed to match by logical name", e);
            } else {
                LOGGER.error("failed to match by logical name -- " + e.getMessage());
            }
            // report the failure in terms of hardware and logical name
            throw new ConfigImportFailedException(generateResolveRefFailureMsg(referenceShellObject));
        }
    }

    /**
     * For example hardware name "Gi0/1" and name "inside" give "Gi0/1/inside"; if both are blank
     * the quoted name is empty.
     */
    protected static <E extends AddressableNetworkInterface> String generateResolveRefFailureMsg(E referenceShellObject) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isBlank(referenceShellObject.getHardwareName())) {
            sb.append(referenceShellObject.getHardwareName());
        }

        if (!StringUtils.isBlank(referenceShellObject.getName())) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(referenceShellObject.getName());
        }

        String msg = String.format("Failed to resolve referenced %s by either hardware or logical name '%s'",
                referenceShellObject.getClass().getSimpleName(), sb.toString());
        return msg;
    }

    /**
     * Method to be reused by other handlers
     */
    @SuppressWarnings("unchecked")
    public static <E extends AddressableNetworkInterface> IdEntityReferenceDetail findReferenceDetailByHardwareName(
            CfgImportContext importContext, E referenceShellObject) throws ConfigImportFailedException {
        // resolve referenced object by FIRST hardware-name -- either the hardware-name or logical name MUST be present
        // in the reference-shell-object
        String hwName = referenceShellObject.getHardwareName();
        // A blank hardware name falls back to the logical name, so the map and cache are then
        // searched with the logical name as key.
        if (StringUtils.isBlank(hwName)) {
            hwName = referenceShellObject.getName();
        }

        if (StringUtils.isBlank(hwName)) {
            String msg = String.format("Cannot resolve object-reference of type %s: %s",
                    referenceShellObject.getClass().getSimpleName(), "both hardwareName and logical-name are null or empty");
            throw new ConfigImportFailedException(msg);
        }


        Map<String, String> hwNameToUuidMap = (Map<String, String>) importContext.getCachedData(
                INTF_HW_NAME_UUID_MAP_KEY);

        if (hwNameToUuidMap != null) {
            String uuid = hwNameToUuidMap.get(hwName);
            if (uuid != null) {
                // the matched interface must NOT be marked as deleted

                SqliteDbHandlerBase.EntityRow entityRow =
                        importContext.getSqliteDbConverterWriter().getEntityRowByUuid(uuid);
                // An interface saved earlier in this import but since marked for deletion must not
                // be the target of a reference.
                if (entityRow.isDeleteAction()) {
                    String msg = String.format("%s object with hardware-name %s is marked as DELETED",
                            referenceShellObject.getClass().getSimpleName(), hwName);
                    throw new ConfigImportFailedException(msg);
                }

                // must also check that the type field of the entity-row matches with the expected subtype of
                // the referenced shell object
                if (!referenceShellObject.getClass().getSimpleName().equalsIgnoreCase(entityRow.type)) {
                    String msg = String.format("Resolved reference object matching hardwareName '%s' is of type %s not %s",
                            hwName, entityRow.type, referenceShellObject.getClass().getSimpleName());
                    throw new ConfigImportFailedException(msg);
                }

                return new IdEntityReferenceDetail(entityRow, null, entityRow.uuid);
            }
        }

        // check whether the referenced pre-import object identified by hardware-name will be imported later
        // if yes, get back pre-import ID-entity-info entry
        IdEntityInfoEntry infoEntry = importContext.getPreImportIdEntityInfoCache().getEntryByClassSimpleNameAndFeatureId(
                referenceShellObject.getClass().getSimpleName(),
                FEATURE_FIELD_HARDWARE_NAME, hwName);

        if (infoEntry != null) {
            // return IdEntityReferenceDetail without an entity row
            return new IdEntityReferenceDetail(null, infoEntry, infoEntry.getUuid());
        }

        // Null tells callers to try another matching strategy rather than fail outright.
        return null;
    }

}
