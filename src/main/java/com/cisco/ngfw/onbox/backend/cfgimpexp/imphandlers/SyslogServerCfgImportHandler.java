/*
 * Matches imported syslog servers to existing ones by host and port, using the name only when no
 * host is given. Servers that exist before import are loaded once per import and kept as a
 * UUID-keyed map in the import context. After each save, the entity is also recorded in either a
 * delete cache or a create-or-edit cache. findPreImportIdEntityInfo uses the pre-import map to tie
 * incoming JSON to an existing server and rewrites the JSON name. findReferenceDetail checks
 * deleted, then created or edited, then pre-import servers. Because the two save caches fill only
 * as afterSaveSanitizedEntity runs, a reference resolves against servers saved before it.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Predicate;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SyslogServerCfgImportHandler extends ConfigImportHandlerBase<SyslogServer> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyslogServerCfgImportHandler.class);

    // cache keys
    public static final String CACHE_KEY_SYSLOG_SERVERS_PRE_IMPORT = "SyslogServersPreImport";
    /**
     * Context cache key for servers saved with a create or edit action in this import, keyed by
     * UUID.
     */
    public static final String CACHE_KEY_SYSLOG_SERVERS_CREATE_OR_EDIT = "SyslogServersCreateOrEdit";
    /**
     * Context cache key for the pre-import copies of servers deleted in this import, keyed by
     * UUID.
     */
    public static final String CACHE_KEY_SYSLOG_SERVERS_DELETE = "SyslogServersDelete";

    // JSON field names
    public static final String JSON_FIELD_NAME_SERVERR_IP = "host";
    /**
     * JSON key for the port; a blank or missing port is treated as 514 wherever servers are
     * matched.
     */
    public static final String JSON_FIELD_NAME_PORT_NUMBER = "port";

    /**
     * On the first call, builds a UUID-to-server map of every SyslogServer in the repository and
     * stores it in the import context. Later calls in the same import get that same map without
     * another query. If the repository gives null or no entities, an empty map is cached, so the
     * result is never null.
     */
    private Map<String, SyslogServer> getPreImportSyslogServersMap(CfgImportContext importContext) {
        Map<String, SyslogServer> cachedMap = (Map<String, SyslogServer>) importContext.getCachedData(CACHE_KEY_SYSLOG_SERVERS_PRE_IMPORT);
        if (cachedMap == null) {
            // numRefLevels(0) asks for the servers without resolving their references.
            EntityList<SyslogServer> el = this.configurationEntityRepository.getAll(SyslogServer.class, new RepositoryParam().numRefLevels(0).userName(""));
            if (el != null && el.getCount() > 0) {
                cachedMap = new HashMap<>(el.getEntities().size());
                for (SyslogServer server : el.getEntities()) {
                    cachedMap.put(server.getUuid(), server);
                }
            } else {
                cachedMap = new HashMap<>(0);
            }
            importContext.putCachedData(CACHE_KEY_SYSLOG_SERVERS_PRE_IMPORT, cachedMap);
        }
        return cachedMap;
    }

    // find matching SyslogServer on the host and port combination, if server IP is blank, use name to match
    private SyslogServer findMatchingSyslogServer(Collection<SyslogServer> syslogServers, String serverIp, String portNumber, String name) {
        if (StringUtils.isNotBlank(serverIp)) {
            serverIp = serverIp.trim();
            if (StringUtils.isBlank(portNumber)) {
                // Same 514 default as in findPreImportIdEntityInfo, so both paths compare with the
                // same port.
                portNumber = "514";
            } else {
                portNumber = portNumber.trim();
            }
            for (SyslogServer server : syslogServers) {
                if (serverIp.equals(server.getSyslogServerIpAddress()) && portNumber.equals(server.getPortNumber())) {
                    return server;
                }
            }
        } else if (StringUtils.isNotBlank(name)) {
            // Name matching is used only when the host is blank, ignores case and returns the
            // first hit; for example, "Syslog1" matches a stored "syslog1".
            name = name.trim();
            for (SyslogServer server : syslogServers) {
                if (name.equalsIgnoreCase(server.getName())) {
                    return server;
                }
            }
        }
        // Null when neither host nor name is usable, or when no server matches.
        return null;
    }

    /**
     * Returns the pre-import info entry of the existing server that this JSON entity stands for,
     * or null when the server is new. The host is required unless the action is DELETE. On a match
     * the JSON name is overwritten with the existing server's name. With no match, a DELETE fails,
     * and any other action gets the name SyslogServer derives from the host and port.
     */
    protected IdEntityInfoEntry findPreImportIdEntityInfo(Class<? extends SyslogServer> modelClass, JsonNode jsonNode,
                                                          ImportEntityWrapper entityWrapper, CfgImportContext importContext)
            throws ConfigImportFailedException {
        boolean isDeleteAction = "DELETE".equalsIgnoreCase(entityWrapper.getAction());
        String name = ConfigFileDataUtils.getFieldAsString(jsonNode, "name");
        String serverIp = ConfigFileDataUtils.getFieldAsString(jsonNode, JSON_FIELD_NAME_SERVERR_IP);
        String portNumber = ConfigFileDataUtils.getFieldAsString(jsonNode, JSON_FIELD_NAME_PORT_NUMBER);
        if (StringUtils.isBlank(serverIp)) {
            if (!isDeleteAction) {
                String msg = String.format("SyslogServer host field cannot be null: name=%s, host=%s, port=%s",
                        name, serverIp, portNumber);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            } else {
                // A delete without a host is allowed; matching then falls back to the name.
                serverIp = "";
            }
        } else {
            serverIp = serverIp.trim();
        }
        portNumber = StringUtils.isBlank(portNumber) ? "514" : portNumber.trim();

        // try to find matching server in the preImport cache
        Map<String, SyslogServer> preImportServers = getPreImportSyslogServersMap(importContext);
        SyslogServer preImportServer = findMatchingSyslogServer(preImportServers.values(), serverIp, portNumber, name);
        if (preImportServer != null) {
            ((ObjectNode) jsonNode).put("name", preImportServer.getName());
            // The entry comes from the context's pre-import info cache, looked up by the matched
            // server's UUID, rather than being built here.
            return importContext.getPreImportIdEntityInfoCache().getEntryByUuid(preImportServer.getUuid());
        }

        // Deleting a server that did not exist before import is an error, not a no-op.
        if (isDeleteAction) {
            String msg = String.format("Failed to find SyslogServer to delete: name=%s, host=%s, port=%s",
                    name, serverIp, portNumber);
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        // replace name with host:port string for a new SyslogServer entity
        SyslogServer tmpServer = new SyslogServer();
        // A throwaway SyslogServer gets only the host and port so that its getName() can supply
        // the name the new server will carry.
        tmpServer.setSyslogServerIpAddress(serverIp);
        tmpServer.setPortNumber(portNumber);
        String tmpName = tmpServer.getName();
        // If getName() gives a blank value, the JSON name is left as imported and only an error is
        // logged; the import goes on.
        if (StringUtils.isBlank(tmpName)) {
            LOGGER.error("Handler is out-of-date: SyslogServer.getName() does not return composite name host:port!!!");
        } else {
            ((ObjectNode) jsonNode).put("name", tmpName);
        }
        // Null means no pre-import server matched this entity.
        return null;
    }

    @Override
    public void afterSaveSanitizedEntity(SyslogServer sanitizedEntity, ActionType action,
                                            CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow)
            throws ConfigImportFailedException {
        // The base post-save runs first. The entity is then recorded in one of the two context
        // caches that findReferenceDetail later searches.
        super.afterSaveSanitizedEntity(sanitizedEntity, action, importContext, entityRow);

        Map<String, SyslogServer> map = null;
        // A delete is detected from the entity row or from action DEL or DEL_CONTAINED; any other
        // action counts as create or edit.
        String key = entityRow.isDeleteAction() || action == ActionType.DEL || action == ActionType.DEL_CONTAINED ?
                CACHE_KEY_SYSLOG_SERVERS_DELETE : CACHE_KEY_SYSLOG_SERVERS_CREATE_OR_EDIT;
        map = (Map<String, SyslogServer>) importContext.getCachedData(key);
        if (map == null) {
            map = new HashMap<>();
            importContext.putCachedData(key, map);
        }

        // For deletes, the pre-import copy is stored instead of the sanitized entity, so later
        // matching uses the host and port the server had before import. If the UUID did not exist
        // before import, nothing is stored and only an error is logged.
        if (CACHE_KEY_SYSLOG_SERVERS_DELETE.equals(key)) {
            Map<String, SyslogServer> preImportMap = getPreImportSyslogServersMap(importContext);
            if (preImportMap != null && preImportMap.containsKey(sanitizedEntity.getUuid())) {
                map.put(sanitizedEntity.getUuid(), preImportMap.get(sanitizedEntity.getUuid()));
            } else {
                LOGGER.error("SyslogServer is marked as DELETED, but no pre-import entry is found!!!");
            }
        } else {
            // For create or edit, the saved entity replaces any earlier entry under the same UUID,
            // so the latest save wins.
            map.put(sanitizedEntity.getUuid(), sanitizedEntity);
        }
    }

    @Override
    public IdEntityReferenceDetail findReferenceDetail(CfgImportContext importContext, SyslogServer referenceShellObject)
            throws ConfigImportFailedException {
        SyslogServer matchingServer = null;
        // The name is read by reflection from the declared field called name, not through
        // getName(), which the new-server path uses to build a name from host and port. All fields
        // of the class and its superclasses are scanned. Any reflection failure becomes a
        // ConfigImportFailedException with the original message.
        Set<Field> fields = ReflectionUtils.getAllFields(referenceShellObject.getClass(), new Predicate[0]);
        String nameFieldValue = null;
        try {
            for (Field f : fields) {
                if ("name".equals(f.getName())) {
                    f.setAccessible(true);
                    nameFieldValue = (String) f.get(referenceShellObject);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Got exception", e);
            throw new ConfigImportFailedException(e.getMessage());
        }

        String serverIp = referenceShellObject.getSyslogServerIpAddress();
        String portNumber = referenceShellObject.getPortNumber();
        // A reference needs a host or a name to be matched; with neither it fails at once.
        if (StringUtils.isBlank(serverIp) && StringUtils.isBlank(nameFieldValue)) {
            String msg = String.format("Cannot resolve referenced SyslogServer: name=%s, host=%s, port=%s",
                    nameFieldValue, serverIp, portNumber);
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        // try finding matching server in deleted servers cache
        Map<String, SyslogServer> deletedServers =
                (Map<String, SyslogServer>) importContext.getCachedData(CACHE_KEY_SYSLOG_SERVERS_DELETE);
        // Deleted servers are checked first, so a reference to a server deleted in this import
        // fails even if the same host and port also appear among created or edited servers.
        if (deletedServers != null && deletedServers.size() > 0) {
            matchingServer = findMatchingSyslogServer(deletedServers.values(), serverIp, portNumber, nameFieldValue);
            if (matchingServer != null) {
                String msg = String.format("Referenced SyslogServer is marked as DELETED: name=%s, host=%s, port=%s",
                        nameFieldValue, serverIp, portNumber);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }
        }

        // try finding matching server in create-or-edit servers cache
        Map<String, SyslogServer> createdOrEditedServers =
                (Map<String, SyslogServer>) importContext.getCachedData(CACHE_KEY_SYSLOG_SERVERS_CREATE_OR_EDIT);
        // Servers created or edited in this import are checked before pre-import ones, so a
        // reference follows the imported state. matchingServer is still null here, because a match
        // among deleted servers would already have thrown.
        if (createdOrEditedServers != null && createdOrEditedServers.size() > 0) {
            matchingServer = findMatchingSyslogServer(createdOrEditedServers.values(), serverIp, portNumber, nameFieldValue);
        }
        if (matchingServer != null) {
            LOGGER.debug("Found referenced SyslogServer in createdOrEditedServers: name={}, host={}, port={}",
                    nameFieldValue, serverIp, portNumber);

            // A server saved in this import is returned with its entity row from the import's
            // SQLite writer and no info entry.
            SqliteDbHandlerBase.EntityRow entityRow = importContext.getSqliteDbConverterWriter()
                    .getEntityRowByUuid(matchingServer.getUuid());
            return new IdEntityReferenceDetail(entityRow, null, matchingServer.getUuid());
        }

        // try to find matching server in the preImport cache
        Map<String, SyslogServer> preImportServers = getPreImportSyslogServersMap(importContext);
        if (preImportServers != null && preImportServers.size() > 0) {
            matchingServer = findMatchingSyslogServer(preImportServers.values(), serverIp, portNumber, nameFieldValue);
            if (matchingServer != null) {
                LOGGER.debug("Found referenced SyslogServer in preImportServers: name={}, host={}, port={}",
                        nameFieldValue, serverIp, portNumber);

                IdEntityInfoEntry infoEntry = importContext.getPreImportIdEntityInfoCache()
                        .getEntryByUuid(matchingServer.getUuid());
                // A server untouched by this import is returned with its pre-import info entry and
                // no entity row.
                return new IdEntityReferenceDetail(null, infoEntry, matchingServer.getUuid());
            }
        }

        // Reached when no cache gives a match, including when all three are empty.
        String msg = String.format("Failed to resolve referenced SyslogServer: name=%s, host=%s, port=%s",
                nameFieldValue, serverIp, portNumber);
        LOGGER.error(msg);
        throw new ConfigImportFailedException(msg);
    }
}
