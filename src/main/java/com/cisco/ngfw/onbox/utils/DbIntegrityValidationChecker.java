/*
 * Runs the import-style validation over every stored entity and reports whether any unexplained
 * failures remain. verifyIntegrity first loads the node ids of ConfigEntity and ManagementEntity
 * nodes whose concreteType is outside the skip set and stores them on the handler through
 * initData. It then builds a map from each contained object's uuid to its container uuid, read
 * from its NEXT relationships. That map and the batch size go to validateAllIdEntities. Known
 * acceptable failures are dropped from the result, the rest are logged, and the handler's lists
 * are cleared with initData(null, null, null) before the method returns, so initData must come
 * before validation.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.filepolicy.AMPServer;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.relations.Next;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//This class runs the import validation over the stored entities.
@Component
public class DbIntegrityValidationChecker implements DbIntegrityChecker {


    private static Logger logger = LoggerFactory.getLogger(DbIntegrityValidationChecker.class);

    /**
     * The batch size handed to validateAllIdEntities. It is protected, so a subclass can change
     * it.
     */
    protected int validationBatchReadSize = 50;

    /**
     * The simple names of these classes are matched against each node's concreteType property,
     * which excludes their nodes from the id queries.
     */
    protected static final Set<Class> CLASSES_SKIP_VALIDATION = new HashSet<>(Arrays.asList(IntrusionRule.class,
            SRUIntrusionPolicy.class,
            FlowBit.class,
            IPSVariables.class,
            HAConfiguration.class,
            AMPServer.class));

    @Autowired
    IdEntityImportValidationDbCheckHandler idEntityImportValidationDbCheckHandler;

    @Autowired
    NgfwTemplate template;

    @Override
    public boolean verifyIntegrity() {

        logger.info("Starting DbIntegrityValidationChecker");
        Map<String, Object> parameterMap = new HashMap<>(1);
        // The queries compare strings, so the classes are turned into their simple names.
        List<String> skipLabels = CLASSES_SKIP_VALIDATION.stream().map(Class::getSimpleName).collect(Collectors.toList());
        parameterMap.put("skipLabels", skipLabels);
        Iterable<Long> configEntityNodeIds = template.query(Long.class, CONFIG_ENTITY_NODE_ID_QUERY, parameterMap);
        Iterable<Long> managementEntityNodeIds = template.query(Long.class, MGMT_ENTITY_NODE_ID_QUERY, parameterMap);
        List<Long> configEntityList = IteratorUtils.toList(configEntityNodeIds.iterator());
        List<Long> mgmtEntityList = IteratorUtils.toList(managementEntityNodeIds.iterator());
        // Stores the id lists on the shared handler so that the validateAllIdEntities call below
        // works on them. The skip set is passed as null.
        idEntityImportValidationDbCheckHandler.initData(null, configEntityList, mgmtEntityList);

        Map<String, String> containedContainerUuidMap = new HashMap<>();

        Iterable<ConfigEntity> result = template.query(ConfigEntity.class, FIND_CONTAINED_OBJECTS_QUERY, Collections.emptyMap());

        Iterator<ConfigEntity> iterator = result.iterator();
        while (iterator.hasNext()) {
            ConfigEntity idEntity = iterator.next();
            // The cast expects every node with the ContainedObject label to map to a
            // ContainedObject class.
            List<Next> nexts = ((ContainedObject)idEntity).getNextRelationships();
            if (nexts == null || nexts.size() <= 0) {
                continue;
            }
            // Only the containerUuid of the first NEXT relationship is used. Entities with no
            // relationships, or with a null or empty uuid, are left out of the map.
            String containerUuid = nexts.iterator().next().getContainerUuid();
            if (!StringUtils.isEmpty(containerUuid)) {
                containedContainerUuidMap.put(idEntity.getUuid(), containerUuid);
            }
        }

        ImporterParam importerParam = new ImporterParam();
        Map<IdEntity, List<MessageData>> validationFailures = idEntityImportValidationDbCheckHandler.validateAllIdEntities(containedContainerUuidMap, validationBatchReadSize, importerParam);
        // An explicit iterator is used so entries can be removed while iterating without a
        // ConcurrentModificationException.
        Iterator<IdEntity> failuresIterator = validationFailures.keySet().iterator();
        while (failuresIterator.hasNext()) {
            IdEntity idEntity = failuresIterator.next();
            List<MessageData> failureMessages = validationFailures.get(idEntity);
            if (failureMessages == null || failureMessages.size() <= 0) {
                continue;
            }
            for (MessageData md : failureMessages) {
                // Expired certificates are not counted as failures
                if (idEntity instanceof ExternalCACertificate &&
                        md.getMessage().contains("expired")) {
                    failuresIterator.remove();
                    logger.info("Removing expired certificate from validation failures");
                    // The break is required because calling remove a second time for the same
                    // entry would throw IllegalStateException.
                    break; // Since we remove the idEntity we can't check other messages
                }
                if (idEntity instanceof FileRule && md.getMessage().contains("system defined")){
                    failuresIterator.remove();
                    logger.info("Removing systemDefined fileRule from validation failures");
                    break;
                }
                if (idEntity instanceof PhysicalInterface && md.getMessage().contains("used in a high availability")){
                    failuresIterator.remove();
                    logger.info("Removing interface being used in HA from validation failures");
                    break;
                }

                // Messages that came before an exempting message for the same entity have already
                // been logged here, even though the entity is then removed.
                logger.error(String.format("Entity failure: %s, validation failure: %s", idEntity.toString(), md.getMessage()));
            }
        }
        // This count is taken after the exemptions and is logged at error level even when it is
        // zero.
        logger.error("We have " + validationFailures.size() + " validation failures that need to be investigated");

        // The handler is a singleton Spring bean, so its id lists are reset to keep them from
        // lingering for later users.
        idEntityImportValidationDbCheckHandler.initData(null, null, null);
        logger.info("Finished DbIntegrityValidationChecker");

        // An entity whose message list was null or empty is skipped above but never removed, so it
        // still makes this return false.
        if(!validationFailures.isEmpty()){
            return false;
        }
        return true;
    }

    private static final String CONFIG_ENTITY_NODE_ID_QUERY =
              "MATCH (n:ConfigEntity)"
            + " WHERE NOT n.concreteType IN {skipLabels}"
            + " RETURN ID(n)";

    private static final String MGMT_ENTITY_NODE_ID_QUERY =
              "MATCH (n:ManagementEntity)"
            + " WHERE NOT n.concreteType IN {skipLabels}"
            + " RETURN ID(n)";

    private static final String FIND_CONTAINED_OBJECTS_QUERY =
            "MATCH (n:ContainedObject) RETURN n;";
}
