/*
 * Replaces each entity reference inside an imported entity with the full stored entity it points
 * to. sanitizeForImport hands the entity and a CfgImportSanitizeVisitor to the inherited
 * scanEntity. For each IdEntity node it is given, the visitor works out the target uuid, maps it
 * to a node id, and loads the full entity. It then copies that entity onto the reference. The
 * visitor reads and fills two pieces of state shared through CfgImportContext: its uuid-to-node-id
 * map and its object cache. Every failure surfaces as a ConfigImportFailedRuntimeException.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.IdEntityReferenceDetail;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportSanitizerBase;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.ngfw.utils.DbEntityNodeScanner;
import com.cisco.ngfw.onbox.relations.Next;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.javers.common.collections.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sanitize IdEntity instances for config import purpose:
 * resolves the uuid and node id of each referenced entity and fills the
 * reference from the cached or stored entity.
 */
@Component
public class CfgIdEntityImportSanitizer extends IdEntityImportSanitizerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(CfgIdEntityImportSanitizer.class);

    /**
     * The two repositories are read only when the context's object cache has no entity for a
     * resolved uuid.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    /**
     * @param <T> - generic class type for the IdEntity
     * @param idEntity - entity object whose nested object references need to be checked
     */
    public <T extends IdEntity> void sanitizeForImport(T idEntity, CfgImportContext importContext,
            boolean failIfReferenceNotFound, IdEntityReferenceResolver idEntityReferenceResolver)
            throws IllegalArgumentException, IllegalAccessException {
        // A new visitor is built on each call, so the failure mode and resolver apply to this
        // entity only.
        DbNodeImportSanitizeVisitor visitor = new CfgImportSanitizeVisitor(
                importContext, failIfReferenceNotFound, idEntityReferenceResolver);
        scanEntity(idEntity, visitor);

    }

    /**
     * Carries the typed import context and the reference resolver, which the inherited visitor
     * state lacks.
     */
    protected class CfgImportSanitizeVisitor extends DbNodeImportSanitizeVisitor {
        protected CfgImportContext cfgImportContext;
        protected IdEntityReferenceResolver idEntityReferenceResolver;
        public CfgImportSanitizeVisitor(CfgImportContext importContext, boolean failIfReferenceNotFound,
                IdEntityReferenceResolver idEntityReferenceResolver) {
            super(importContext, failIfReferenceNotFound);
            cfgImportContext = importContext;
            this.idEntityReferenceResolver = idEntityReferenceResolver;
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitIdEntityNode(IdEntity idEntity,
                Object directParent, Field fieldOnParent, boolean fieldIsCollection) {
            // Only ConfigEntity carries a name, so any other entity type counts as unnamed in the
            // check below.
            String entityName = null;
            if (idEntity instanceof ConfigEntity) {
                entityName = ((ConfigEntity) idEntity).getName();
            }

            // Try to find resolved object to supply uuid reference
            String resolvedUuid = null;
            // An unnamed reference whose parent is a Next relation is not sent to the resolver;
            // its existing uuid is used as is.
            if (StringUtils.isBlank(entityName) && directParent != null && directParent instanceof Next) {
                // Unnamed references from a next relation keep their current uuid
                resolvedUuid = idEntity.getUuid();
            } else {
                IdEntityReferenceDetail referenceDetail = null;
                try {
                    // visitIdEntityNode declares no checked exceptions, so a resolver failure must
                    // be wrapped in the runtime exception type. The message adds the owner entity
                    // to the cause's own message.
                    referenceDetail = idEntityReferenceResolver.resolveIdEntityReference(idEntity);
                } catch (ConfigImportFailedException e) {
                    String msg = "Failed to resolve reference id entity: " + idEntity + ", owner entity is " + directParent;
                    LOGGER.error(msg, e);
                    msg += ". " + e.getMessage();
                    ConfigImportFailedException newExp = new ConfigImportFailedException(msg, e);
                    throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(newExp);
                }

                resolvedUuid = referenceDetail.getEntityUuid();
                idEntity.setUuid(resolvedUuid);
            }

            // The context map is tried first, then the pre-import cache. For example, if uuid u1
            // is absent from the map and its pre-import entry has node id 42, then u1→42 is
            // stored. A later reference to u1 then takes the fast path.
            Long nodeId = cfgImportContext.getUuidToNodeIdMap().get(resolvedUuid);
            if (nodeId == null) {
                // Look up pre-import entry cache to check if we can find an entry by uuid
                IdEntityInfoEntry entry = cfgImportContext.getPreImportIdEntityInfoCache().getEntryByUuid(resolvedUuid);
                if (entry != null) {
                    nodeId = entry.getNodeId();
                    cfgImportContext.getUuidToNodeIdMap().put(resolvedUuid, nodeId);

                } else {
                    // The uuid is in neither the imported data's node map nor the pre-import DB,
                    // so the reference cannot be linked.
                    String msg = "Failed to get entity from input config file or pre-import DB for reference: "
                            + idEntity + ", owner entity is " + directParent;
                    LOGGER.error(msg);
                    throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(
                            new ConfigImportFailedException(msg));
                }
            }

            IdEntity cachedEntity =  cfgImportContext.getObjectCache().getCachedEntity(resolvedUuid);
            if (null == cachedEntity) {
                if (ConfigEntity.class.isAssignableFrom(idEntity.getClass())) {
                    // ConfigEntity types load by their concrete class and the node id, under the
                    // current import parameters.
                    cachedEntity = configurationEntityRepository.getObjById((Class<ConfigEntity>) idEntity.getClass(), nodeId, cfgImportContext.getImportParam());

                } else if (ManagementEntity.class.isAssignableFrom(idEntity.getClass())) {
                    // ManagementEntity types load through a one-element id list, and only the
                    // first result is kept. Any other entity type leaves cachedEntity null.
                    List<ManagementEntity> mgmtEntities = managementEntityRepository
                            .getObjsAndRefsByIds((Class<ManagementEntity>) idEntity.getClass(), Lists.asList(nodeId), cfgImportContext.getImportParam());
                    if (!mgmtEntities.isEmpty()) {
                        cachedEntity = mgmtEntities.get(0);
                    }
                }

                // The context's object cache is built with a predicate that rejects null and
                // ContainedObject entities.
                cfgImportContext.getObjectCache().storeEntity(cachedEntity);
            }

            // This is reached when the repository lookup found nothing or the type matched neither
            // branch.
            if (null == cachedEntity) {
                final String msg = "was not able to find cached entity with resolved uuid " + resolvedUuid
                        + " and node id " + nodeId + ", using shell obj as reference";
                LOGGER.error(msg);
                throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(
                        new ConfigImportFailedException(msg));
            }

            // Update the object reference to the fat object
            cachedEntity.copyToTarget(idEntity);

            // Take uuid, version and node id from the cached entity
            idEntity.setUuid(cachedEntity.getUuid());
            // copyToTarget runs first; the uuid, version and node id are then set explicitly from
            // the cached entity, so the reference ends up with the stored identity.
            idEntity.setVersion(cachedEntity.getVersion());
            idEntity.setNodeId(cachedEntity.getNodeId());

            return new DbEntityNodeScanner.VisitNodeResult(false);
        }
    }
}
