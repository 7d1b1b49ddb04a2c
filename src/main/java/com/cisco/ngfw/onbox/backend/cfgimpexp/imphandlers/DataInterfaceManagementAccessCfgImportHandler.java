/*
 * Imports DataInterfaceManagementAccess objects, deciding for each one whether it updates a
 * pre-import DB object or is new. Before JSON conversion it checks that the object references a
 * network interface with at least one of name, hardware name or UUID. It then seeks a pre-import
 * DB copy by the object's own UUID, then the interface hardware name, name and UUID, in that
 * order. A match is mapped to its pre-import IdEntityInfoEntry and passed to setUuidAndAction. The
 * DB list is read once and cached in the import context, so every imported object is compared with
 * the same pre-import state.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DataInterfaceManagementAccessCfgImportHandler
        extends ConfigImportHandlerBase<DataInterfaceManagementAccess> {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(DataInterfaceManagementAccessCfgImportHandler.class);

    /**
     * Import-context cache key for the pre-import DB list; entries live as long as that context.
     */
    private static final String ALL_DIMA_OBJS_PRE_IMPORT = "ALL_DIMA_OBJS_PRE_IMPORT";

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected boolean processImportedEntityBeforeConvert(
            Class<? extends DataInterfaceManagementAccess> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext)
            throws ConfigImportFailedException {

        //recognize the pre-import DB object by the data-interface name/uuid/hardware-name
        DataInterfaceManagementAccess dima = importContext.getObjectMapper().convertValue(
                entityWrapper.getData(), DataInterfaceManagementAccess.class);

        //consistency check first: DIMA objects must refer to a data-interface!
        if (dima.getNetworkInterface() == null) {
            // The JSON text is built only on failure, for the log and, via toLogMessageString, for
            // the exception message.
            String jsonStr = ConfigFileDataUtils.toJsonString(
                    entityWrapper.getData(), importContext.getObjectMapper());

            LOGGER.error("Invalid DataInterfaceManagementAccess object - networkInterface field is null: {}",
                    jsonStr);
            throw new ConfigImportFailedException(
                    "Invalid DataInterfaceManagementAccess object - networkInterface field cannot be null: "
                            + ConfigFileDataUtils.toLogMessageString(jsonStr));
        }

        String intfName = dima.getNetworkInterface().getName();
        String intfHwName = dima.getNetworkInterface().getHardwareName();
        String intfUuid = dima.getNetworkInterface().getUuid();

        // Any one non-blank field is enough to go on; only when name, hardware name and UUID are
        // all blank does the import stop.
        if (StringUtils.isBlank(intfName) && StringUtils.isBlank(intfHwName)
                && StringUtils.isBlank(intfUuid)) {

            String jsonStr = ConfigFileDataUtils.toJsonString(
                    entityWrapper.getData(), importContext.getObjectMapper());

            LOGGER.error("Invalid networkInterface reference in DataInterfaceManagementAccess object: {}",
                    jsonStr);
            throw new ConfigImportFailedException("Invalid networkInterface reference in " +
                    "DataInterfaceManagementAccess object - all name/ID fields are null: "
                    + ConfigFileDataUtils.toLogMessageString(jsonStr));
        }

        // Read from the import-context cache after the first call, so later objects do not query
        // the repository again.
        List<DataInterfaceManagementAccess> preImportDimas =
                this.getAllDimaObjectsPreImportDb(importContext);

        //first, try matching DIMA by its own UUID (dima-uuid may match a new object that is reusing
        //a pre-import uuid, but unlikely)
        DataInterfaceManagementAccess preImportDimaMatch = null;

        // Each stage runs only while no match is found; the first DB object in list order wins,
        // and comparisons ignore case, so "ABC-1" equals "abc-1".
        if (preImportDimaMatch == null && !StringUtils.isBlank(dima.getUuid())) {
            for (DataInterfaceManagementAccess dbDima : preImportDimas) {
                if (dbDima.getUuid().equalsIgnoreCase(dima.getUuid())) {

                    LOGGER.info("For DataInterfaceManagementAccess object, found a pre-import DB " +
                            "copy by its own UUID: {}", dbDima.getUuid());
                    preImportDimaMatch = dbDima;
                    break;
                }
            }
        }

        //second, try to match by data-interface hardware-name
        if (preImportDimaMatch == null && !StringUtils.isBlank(intfHwName)) {
            // DB objects with no network interface are skipped in this and the next two stages.
            for (DataInterfaceManagementAccess dbDima : preImportDimas) {
                if (dbDima.getNetworkInterface() != null
                        && intfHwName.equalsIgnoreCase(dbDima.getNetworkInterface().getHardwareName())) {

                    LOGGER.info("For DataInterfaceManagementAccess object, found a pre-import DB " +
                            "copy by networkInterface hardware name: {}", intfHwName);
                    preImportDimaMatch = dbDima;
                    break;
                }
            }
        }

        //third, try to match by data-interface name
        if (preImportDimaMatch == null && !StringUtils.isBlank(intfName)) {
            // The logical name is tried after the hardware name, so a hardware-name match takes
            // precedence even if names differ.
            for (DataInterfaceManagementAccess dbDima : preImportDimas) {
                if (dbDima.getNetworkInterface() != null &&
                        intfName.equalsIgnoreCase(dbDima.getNetworkInterface().getName())) {

                    LOGGER.info("For DataInterfaceManagementAccess object, found a pre-import DB " +
                            "copy by networkInterface logical name: {}", intfName);
                    preImportDimaMatch = dbDima;
                    break;
                }
            }
        }

        //fourth, try to match by data-interface uuid
        if (preImportDimaMatch == null && !StringUtils.isBlank(intfUuid)) {
            // Interface UUID is the last fallback, reached only when neither hardware name nor
            // name produced a match.
            for (DataInterfaceManagementAccess dbDima : preImportDimas) {
                if (dbDima.getNetworkInterface() != null &&
                        intfUuid.equalsIgnoreCase(dbDima.getNetworkInterface().getUuid())) {

                    LOGGER.info("For DataInterfaceManagementAccess object, found a pre-import DB " +
                            "copy by networkInterface UUID: {}", intfUuid);
                    preImportDimaMatch = dbDima;
                    break;
                }
            }
        }

        //at this point the dima-match is fully resolved
        IdEntityInfoEntry idEntityInfoEntry = null;

        // A matched DB object must also be in the pre-import info cache; if not, an unchecked
        // IllegalStateException is thrown instead of ConfigImportFailedException.
        if (preImportDimaMatch != null) { //DIMA object matches a pre-import DB
            idEntityInfoEntry = importContext.getPreImportIdEntityInfoCache()
                    .getEntryByUuid(preImportDimaMatch.getUuid());

            if (idEntityInfoEntry == null) {
                throw new IllegalStateException("Failed to find IdEntityInfoEntry by DIMA UUID " +
                        preImportDimaMatch.getUuid());
            }

        }
        else if (!StringUtils.isBlank(dima.getUuid())) {
            // Reaching here with a UUID means no pre-import DIMA carries it; if the cache still
            // has that UUID, another object holds it and the import fails.
            IdEntityInfoEntry dupEntry = importContext.getPreImportIdEntityInfoCache()
                    .getEntryByUuid(dima.getUuid());

            if (dupEntry != null) {
                String msg = String.format("For DataInterfaceManagementAccess with UUID %s, " +
                        "another DB object of type %s is found to have same UUID", dima.getUuid(),
                        dupEntry.getModelClass());
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }
        }

        // The entry is the matched pre-import record, or null when nothing matched; the JSON node
        // is cast to ObjectNode.
        setUuidAndAction(modelClass, (ObjectNode) jsonNode, entityWrapper,
                idEntityInfoEntry, importContext);

        // Every failure above throws, so a completed pass always returns true.
        return true;
    }

    /**
     * Fetches every committed DIMA once per import and stores the list in the context; the
     * unchecked cast relies on only this method writing that key.
     */
    private List<DataInterfaceManagementAccess> getAllDimaObjectsPreImportDb(
            CfgImportContext importContext) {

        if (importContext.hasCachedData(ALL_DIMA_OBJS_PRE_IMPORT)) {
            return (List<DataInterfaceManagementAccess>)
                    importContext.getCachedData(ALL_DIMA_OBJS_PRE_IMPORT);
        }

        // Committed data, not drafts, with one level of references, read as an internal request
        // under an empty user name.
        RepositoryParam param = new RepositoryParam().asDraft(false).userName("")
                .numRefLevels(1).requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        @SuppressWarnings("unchecked")
        EntityList<DataInterfaceManagementAccess> el = configurationEntityRepository
                .getAll(DataInterfaceManagementAccess.class, param);

        // The long count is cast to int for the starting capacity; a null result yields an empty
        // list, which is still cached.
        List<DataInterfaceManagementAccess> list = new ArrayList<>((el == null) ? 0 : (int) el.getCount());
        if (el != null) {
            for (DataInterfaceManagementAccess item : el.getEntities()) {
                list.add(item);
            }
        }

        importContext.putCachedData(ALL_DIMA_OBJS_PRE_IMPORT, list);

        // Runs only on the first, uncached call, after the entities have been copied into the
        // cached list.
        configurationEntityRepository.clearSession();
        return list;
    }

}
