/*
 * Runs the repairs that follow a configuration import during upgrade, choosing them by the prefix
 * of the version being upgraded from. postImportAction is the entry point. Sources starting with
 * 6.2.0, 6.2.1 or 6.2.2 get empty SSH and HTTP access lists filled with the any-ipv4 and any-ipv6
 * network objects. Sources starting with 6.3.0 get every container's head, tail and count rebuilt
 * and every contained object that no container reaches deleted. Every source then has each manual
 * NAT rule container's rule signature map rebuilt. All reads and writes go through the injected
 * repositories with the caller's ImporterParam, and the orphan sweep pages its work by the shared
 * pageSize.
 */
package com.cisco.ngfw.onbox.importer.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.devicesetting.HTTPAccessList;
import com.cisco.ngfw.onbox.models.devicesetting.SSHAccessList;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpgradePostImportHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradePostImportHandler.class);
	/**
	 * These version strings are matched only as prefixes of the source version in
	 * postImportAction.
	 */
	public static final String EVERCLEAR = "6.1.0";
	public static final String FRANGELICO = "6.2.0";
	public static final String GALLIANO = "6.2.1";
	public static final String GALLIANO_PLUS = "6.2.2";
	public static final String GLENFIDDICH = "6.2.3";
	public static final String SIX_THREE_ZERO = "6.3.0";
    private static final String DOT = "\\.";
    /**
     * Page length used both for reading contained objects and for deleting node ids in chunks;
     * with 250 the offsets run 0, 250, 500 and so on.
     */
    protected static long pageSize = 250L;
	
	@Autowired
	protected ConfigurationEntityRepository configurationEntityRepository;
	
	@Autowired
	protected ManagementEntityRepository managementEntityRepository;
	
	@Autowired
	protected ContainerEntityRepository containerEntityRepository;

	@Autowired
	protected NgfwTemplate ngfwTemplate;

	@Autowired
	protected SystemInformationRepository systemInformationRepository;

    @Autowired
    private DeploymentRepository deploymentRepository;
    
    @Autowired
    private NGFWCache ngfwCache;

	/**
	 * The version-gated repairs run first in a fixed order, and the NAT signature refresh always
	 * runs last; originalSwVersion must not be null because startsWith is called on it.
	 */
	public void postImportAction(Date upgradeStartDate, String originalSwVersion, String destinationVersion, ImporterParam param) throws NGFWApplicationException {
		LOGGER.info("postImportAction() - Starts");
		// These are prefix tests, so "6.2.2-45" matches GALLIANO_PLUS, while "6.2.3" matches none
		// of the three and skips the access-list conversion.
		if (originalSwVersion.startsWith(FRANGELICO) || originalSwVersion.startsWith(GALLIANO) || originalSwVersion.startsWith(GALLIANO_PLUS) ) {
			convertAccessListsEmptyDefinition(param);
		}
		// "6.3.0" or any build string beginning with it triggers the orphan sweep, which runs
		// before the NAT step below.
		if (originalSwVersion.startsWith(SIX_THREE_ZERO)) {
		    LOGGER.info("coming from " + originalSwVersion + " which is a 6.3.0 variant, need to do an orphaned object check");
		    dropAllOrphanedContainedObjects(param);
		}
		// The containers are read with one reference level; the rules inside them are fetched per
		// container in populateManualNatRuleSignatures.
		EntityList<ManualNatRuleContainer> manualNatRuleContainers =
				configurationEntityRepository.getAll(
						ManualNatRuleContainer.class, new RepositoryParam().numRefLevels(1));
		populateManualNatRuleSignatures(manualNatRuleContainers, param);
		
		LOGGER.info("postImportAction() - Ends");
	}
	
	/**
	 * Drop any objects that have been removed from a container but still exists in
	 * the database.
	 * <p>
	 * This walks through the containers and reestablishes the proper container head/tail
	 * pointers and drops any objects that were parts of the container but no longer exist
	 * in the restored configuration.
	 * @param param importer params
	 */
	protected void dropAllOrphanedContainedObjects(ImporterParam param) {
	    LOGGER.info("dropAllOrphanedContainedObjects - Start");
	    // Every ContainerObject subtype found by the models reflections is scanned, so a new
	    // container model is covered without a change here.
	    Set<Class<? extends ContainerObject>> containerClasses = ReflectionsProvider.getModelsReflections().getSubTypesOf(ContainerObject.class);
	    // This set is shared across all containers: a uuid claimed by an earlier container is not
	    // counted again for a later one, and at the end the set decides which contained objects
	    // survive.
	    Set<String> containedUuidsAccountedFor = new HashSet<>();
	    for (Class<? extends ContainerObject> clz : containerClasses) {
	        Collection<? extends ConfigEntity> containers = configurationEntityRepository.getAllObjectsOfType((Class) clz, param);
	        if (null == containers || containers.isEmpty()) {
	            LOGGER.info("no container objects of type " + clz.getSimpleName());
	        } else {
	            LOGGER.info("found " + containers.size() + " objects of type " + clz.getSimpleName());
                for (ConfigEntity entity : containers) {
                    LOGGER.info("looking at entity " + entity + " with name " + entity.getName());
                    ContainerObject container = (ContainerObject)entity;
                    // The rebuilt values start empty, so a container whose first page is empty
                    // ends with a null head, a null tail and a count of 0.
                    String realHeadUuid = null;
                    String realTailUuid = null;
                    int realCount = 0;
                    int counter = 0;
                    List<? extends ContainedObject> containedObjects =
                            containerEntityRepository.getContainedObjects((ConfigEntity & ContainerObject) entity, counter * pageSize, pageSize, param);
                    while (null != containedObjects && !containedObjects.isEmpty()) {
                        LOGGER.info("checking page " + counter + " for container " + entity);
                        /** disregard any objects we should no longer be counting */
                        List<? extends ContainedObject> actualContainedObjects =
                                containedObjects.stream().filter(t -> !containedUuidsAccountedFor.contains(((ConfigEntity)t).getUuid())).collect(Collectors.toList());
                        if (counter == 0) {
                            /** always pull from first page even if the object returned is not "valid" to use as head */
                            realHeadUuid = ((ConfigEntity)containedObjects.get(0)).getUuid();
                        }
                        // Tail and count move only on pages that add new uuids; for example, pages
                        // with 250 and 40 fresh objects give a count of 290, and the tail is the
                        // 40th object of the second page.
                        if (!actualContainedObjects.isEmpty()) {
                            containedUuidsAccountedFor.addAll(actualContainedObjects.stream().map(t -> ((ConfigEntity)t).getUuid()).collect(Collectors.toSet()));
                            realTailUuid = ((ConfigEntity)actualContainedObjects.get(actualContainedObjects.size() - 1)).getUuid();
                            realCount += actualContainedObjects.size();
                        }
                        counter++;
                        containedObjects =
                                containerEntityRepository.getContainedObjects((ConfigEntity & ContainerObject) entity, counter * pageSize, pageSize, param);
                    }
                    // The old values are kept only for logging and for deciding whether the
                    // container must be written.
                    String oldHeadUuid = container.getContainedHeadUuid();
                    String oldTailUuid = container.getContainedTailUuid();
                    int oldCount = container.getContainedCount();
                    container.setContainedHeadUuid(realHeadUuid);
                    container.setContainedTailUuid(realTailUuid);
                    container.setContainedCount(realCount);
                    LOGGER.info("head uuid changed from " + oldHeadUuid + " to " + realHeadUuid);
                    LOGGER.info("tail uuid changed from " + oldTailUuid + " to " + realTailUuid);
                    LOGGER.info("count changed from " + oldCount + " to " + realCount);
                    // The container is persisted only when the head, tail or count differs;
                    // StringUtils.equals treats two nulls as equal, so an empty container that
                    // already had null pointers is not rewritten.
                    if (oldCount != realCount || !StringUtils.equals(oldHeadUuid, realHeadUuid) || !StringUtils.equals(oldTailUuid, realTailUuid)) {
                        LOGGER.info("persisting entity " + entity + " because it has changes to persist");
                        configurationEntityRepository.persist(ConfigEntity.class, entity, param);
                    }
                }
	        }
	    }
	    // This maps every contained object's uuid to its node id; removing each accounted uuid
	    // leaves only the objects no container reached, and their node ids become the drop list.
	    Map<String, Long> allContainedUuidsNodeIds = containerEntityRepository.getUuidAndNodeIdOfContainedObjects(param);
	    containedUuidsAccountedFor.stream().forEach(t -> {
	        Long l = allContainedUuidsNodeIds.remove(t);
	    });
	    List<Long> idsToDrop = new ArrayList<>(allContainedUuidsNodeIds.values());
	    if (idsToDrop.isEmpty()) {
	        LOGGER.info("we found no orphaned objects to drop");
	        return;
	    }
	    int counter = 0;
	    ObjectMapper objectMapper = new ObjectMapper();
	    Set<Long> containedDeletedNodeIdSet = new HashSet<>();
	    // Deletion works in chunks of pageSize; with 600 ids the slices are [0,250), [250,500) and
	    // [500,600), with the last stop clamped to the list size.
	    while (counter * pageSize < idsToDrop.size()) {
	        int startIndex = Math.toIntExact(counter * pageSize);
	        int stopIndex = (counter + 1) * pageSize > idsToDrop.size() ? idsToDrop.size() : Math.toIntExact((counter + 1) * pageSize);
	        List<Long> idSubset = idsToDrop.subList(startIndex, stopIndex);
	        List<ConfigEntity> entitiesToDelete = configurationEntityRepository.getObjsAndRefsByIds(ConfigEntity.class, idSubset, param);
	        if (null != entitiesToDelete && !entitiesToDelete.isEmpty()) {
	            for (ConfigEntity entity : entitiesToDelete) {
	                // Only entities whose uuid no container claimed are deleted; each is logged at
	                // error level and dumped as JSON first, so its content stays in the log after
	                // removal.
	                if (!containedUuidsAccountedFor.contains(entity.getUuid())) {
	                    LOGGER.error("THE CONTAINED ENTITY " + entity + " WITH THE NAME "
	                            + Optional.ofNullable(entity.getName()).orElse("")
	                            + " IS ORPHANED AND WILL BE DELETED. RECREATION OF THIS OBJECT AND CHECKING VALIDITY OF OBJECTS THAT REFERENCE THIS ENTITY AFTER UPGRADE IS STRONGLY ADVISED.");
	                    LOGGER.error("THIS MAY RESULT IN VALIDATION ISSUES THAT PREVENT UPGRADE FROM COMPLETING. IF YOU HAVE ANY OBJECTS THAT REFERENCE THE ENTITY BEING DELETED, YOU MAY HAVE TO ABORT UPGRADE AND CHANGE THE OFFENDING OBJECT TO REFERENCE A DIFFERENT ENTITY");
	                    try {
	                        LOGGER.error(objectMapper.writeValueAsString(entity));
	                    } catch (JsonProcessingException e) {
	                        LOGGER.error("could not dump entity contents because of exception -- " + e.getMessage());
	                    }
	                    // The node id is recorded before the delete, so the cache entry below
	                    // lists every node removed in this sweep.
	                    containedDeletedNodeIdSet.add(entity.getNodeId());
	                    configurationEntityRepository.delete(ConfigEntity.class, entity.getUuid(), param);
	                }
	            }
	        }
	        counter++;
	    }
		// The cache key is set on every sweep that reaches this point, including one where nothing
		// was deleted.
		ngfwCache.setKey("REMOVED_NODE_IDS_FOR_IMPORT", containedDeletedNodeIdSet);
		// Only when something was deleted does the deployment state get touched, with the marking
		// call made before the completion call.
		if (!containedDeletedNodeIdSet.isEmpty()) {
			LOGGER.info("since some nodes were marked deleted, re-marking everything as deployed");
			deploymentRepository.markObjectsForDeployment(null, true);
			deploymentRepository.markObjectsForDeploymentCompleted();
		}
	    LOGGER.info("dropAllOrphanedContainedObjects - End");
	}

	/**
	 * Fills an empty SSH or HTTP access list with the any-ipv4 and any-ipv6 network objects. Only
	 * the first entity returned for each type is examined, and a list that already has network
	 * objects is left as it is.
	 */
	private void convertAccessListsEmptyDefinition(ImporterParam param) {
        LOGGER.info("convertAccessListsEmptyDefinition() - Starts");
	    // The set is built at most once: if the SSH branch creates it, the HTTP branch reuses the
	    // same TreeSet instance instead of looking up the defaults again.
	    SortedSet<NetworkObject> newNetworkList = null;
	    EntityList<SSHAccessList> sshLists = 
                configurationEntityRepository.getAll(SSHAccessList.class, param);
	    if (sshLists.getCount() > 0) {
	        SSHAccessList sshList = sshLists.getEntities().iterator().next();
	        // A null set and an empty set are both treated as an empty definition.
	        if (sshList.getNetworkObjects() == null ||
	                sshList.getNetworkObjects().size() == 0) {
	            // The TreeSet keeps the network objects in NetworkObject's natural ordering.
	            newNetworkList = new TreeSet<>();

	            NetworkObject networkv4 = this.configurationEntityRepository.getObjectByName(NetworkObject.class, "any-ipv4", param);
                NetworkObject networkv6 = this.configurationEntityRepository.getObjectByName(NetworkObject.class, "any-ipv6", param);
                // A missing default object is only logged and left out of the TreeSet.
                if (networkv4 == null || networkv6 == null) {
                    LOGGER.error("Cannot fetch default device settings. any-ipv4 or any-ipv6");
                }
	            if (networkv4 != null) newNetworkList.add(networkv4);
	            if (networkv6 != null) newNetworkList.add(networkv6);
	            sshList.setNetworkObjects(newNetworkList);
	            configurationEntityRepository.update(SSHAccessList.class, sshList, param);
	        }
	    } else {
	        LOGGER.error("Missing sshAccessList this should be impossible");
	    }
        // The HTTP list is still processed when the SSH list was missing or needed no change.
        EntityList<HTTPAccessList> httpLists = 
                configurationEntityRepository.getAll(HTTPAccessList.class, param);
        if (httpLists.getCount() > 0) {
            HTTPAccessList httpList = httpLists.getEntities().iterator().next();
            if (httpList.getNetworkObjects() == null ||
                    httpList.getNetworkObjects().size() == 0) {
                // The default objects are looked up here only when the SSH branch did not already
                // build the set.
                if (newNetworkList == null) {
                    newNetworkList = new TreeSet<>();
                    NetworkObject networkv4 = this.configurationEntityRepository.getObjectByName(NetworkObject.class, "any-ipv4", param);
                    NetworkObject networkv6 = this.configurationEntityRepository.getObjectByName(NetworkObject.class, "any-ipv6", param);
                    if (networkv4 == null || networkv6 == null) {
                        LOGGER.error("Cannot fetch default device settings. any-ipv4 or any-ipv6");
                    }
                    if (networkv4 != null) newNetworkList.add(networkv4);
                    if (networkv6 != null) newNetworkList.add(networkv6);
                }
                httpList.setNetworkObjects(newNetworkList);
                configurationEntityRepository.update(HTTPAccessList.class, httpList, param);
            }
        } else {
            LOGGER.error("Missing httpAccessList this should be impossible");
        }
        LOGGER.info("convertAccessListsEmptyDefinition() - Ends");
    }
	
	/**
	 * For each NAT rule container, this reads the contained rules, builds a map from rule uuid to
	 * rule signature and updates the container with it. A null container list is logged with count
	 * 0 and returns at once.
	 */
	protected void populateManualNatRuleSignatures(EntityList<ManualNatRuleContainer> manualNatRuleContainers, ImporterParam param) {
		LOGGER.info("populateManualNatRuleSignatures() - Starts, number of rule-containers is {}",
				manualNatRuleContainers == null ? 0 : manualNatRuleContainers.getCount());
		if (null == manualNatRuleContainers) {
			return;
		}
		
		//we need to set DRAFTs so that we will be able to find the rules inside the containers
		RepositoryParam newParam = new RepositoryParam()
    			.numRefLevels(1)
    			.asDraft(param.getAsDraft())
    			.userName(param.getUserName());

		// Each container gets a new map that replaces the old one, so only the rules currently in
		// the container are keyed.
		for (ManualNatRuleContainer manualNatRuleContainer : manualNatRuleContainers.getEntities()) {
			Map<String, String> signatureMap = new HashMap<>();
			// The rules are read with newParam, so the draft flag and user name from param apply
			// together with one reference level.
			List<ManualNatRule> natRules = containerEntityRepository.getContainedObjects(manualNatRuleContainer, null, null, newParam);
			for (ManualNatRule manualNatRule : natRules) {
				// If a uuid appears twice, the signature seen last is kept.
				signatureMap.put(manualNatRule.getUuid(), manualNatRule.getRuleSignature());
			}
			manualNatRuleContainer.setRuleSignatureMap(signatureMap);
			// The write uses the caller's param, not newParam.
			configurationEntityRepository.update(ManualNatRuleContainer.class, manualNatRuleContainer, param);
		}
		
		LOGGER.info("populateManualNatRuleSignatures() - Ends");
	}
}
