/*
 * Produces smart CLI command containers, one per FlexConfigObject, for the FlexConfigPolicy being
 * deployed. The case is chosen from how many policies are DEPLOYING. With one, its predecessor
 * decides between create, update and delete. With two, a deleted policy and a new one are compared
 * as an update. Otherwise, a single DEPLOYED policy is compared with itself. In an update, objects
 * in the deploying policy get create or update containers, and objects found only in the deployed
 * policy get delete containers. Create and negate lines come from a
 * FlexConfigObjectCliGeneratorHelper, while delta lines for kept objects are read from the command
 * repository.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.generator.smartcli.FlexConfigObjectCliGeneratorHelper;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** 
 * Generates smart CLI commands for FlexConfig policy
 * 
 *
 */
@Component
public class FlexConfigPolicyOnDeploymentCliDelegate extends OnDeploymentCliDelegate {

	private final DeploymentRepository deploymentRepository;

	/**
	 * Supplies the already stored deploying delta commands for objects present in both versions of
	 * a policy.
	 */
	private final DeploymentCliCommandRepository cliCommandRepository;

	@Autowired
	public FlexConfigPolicyOnDeploymentCliDelegate(DeploymentRepository deploymentRepository, ConfigurationEntityRepository configurationEntityRepository,
			DeploymentCliCommandRepository cliCommandRepository) {
		super(configurationEntityRepository);
		this.deploymentRepository = deploymentRepository;
		this.cliCommandRepository = cliCommandRepository;
	}

	public List<CliCommandContainer> generateCliCommands() {

		List<FlexConfigPolicy> flexConfigPolicies = getAllEntitiesOfType(FlexConfigPolicy.class, REPOSITORY_PARAM);
		List<FlexConfigPolicy> deployingPolicies = getEntitiesWithState(flexConfigPolicies, ObjectState.DEPLOYING);

		//a single deploying policy: created, updated or deleted
		if(deployingPolicies.size() == 1 ) {
			FlexConfigPolicy deployingPolicy = deployingPolicies.get(0);
			DeltaGenContext context = getContext(deployingPolicy);
			
			// A null predecessor marks a newly created policy.
			if (deployingPolicy.getPredecessor() != null) { 
				// The deployed version is fetched under the same UUID as the deploying one.
				FlexConfigPolicy deployedPolicy = configurationEntityRepository.getDeployedObjectByUuid(FlexConfigPolicy.class, deployingPolicy.getUuid(), REPOSITORY_PARAM);

				 
				if (deployingPolicy.getPredecessor().getAction() == ActionType.DEL) {
					//deleting all objects in policy
					return getDeleteCommands(deployedPolicy, context);
				}
				else {
					return getUpdateCommands(deployingPolicy, deployedPolicy, context);
				}
			}
			else {// new policy
				return getCreateCommands(deployingPolicy, context);
			}
		}
		//both the delete and new policy are deploying
		else if(deployingPolicies.size() == 2) {
			// Returns the deployed version of the policy whose predecessor action is DEL, to serve
			// as the old side of the diff.
			FlexConfigPolicy deletingPolicy = getDeletedPolicy(deployingPolicies);	//deployed
			FlexConfigPolicy newPolicy = getNewPolicy(deployingPolicies);			//deploying
			DeltaGenContext context = getContext(newPolicy);
			// Objects kept across both policies get update containers, and those only in the
			// deleted policy get delete containers.
			return getUpdateCommands(newPolicy, deletingPolicy, context);
		}
		else {
			// Reached when zero, or more than two, policies are deploying.
			List<FlexConfigPolicy> deployedPolicies = getEntitiesWithState(flexConfigPolicies, ObjectState.DEPLOYED);
			if (deployedPolicies.size() == 1 ) {
				FlexConfigPolicy latestFlexConfigPolicy = deployedPolicies.get(0); 
				DeltaGenContext context = getContext(latestFlexConfigPolicy);
				// Passing the same policy as both sides means every object is found in the
				// deployed set. So each object gets an update container with its stored delta, and
				// no delete containers are produced.
				return getUpdateCommands(latestFlexConfigPolicy, latestFlexConfigPolicy, context);
			}
		}
		// Also reached in the fallback when the number of deployed policies is not exactly one.
		return Collections.emptyList();
	}
 

	private List<CliCommandContainer> getCreateCommands(FlexConfigPolicy deployingPolicy, DeltaGenContext context) {
		return deployingPolicy.getFlexConfigObjects().stream().map(obj -> {
			// Each object of a new policy gets a create container with its full lines.
			List<CliCommand> createLines = new FlexConfigObjectCliGeneratorHelper().generateCreateCliCommands(obj, context);
			return CliCommandContainer.newCreateCliCommandContainer(obj.getUuid(), createLines);
		}).collect(Collectors.toList());
	}

	private List<CliCommandContainer> getUpdateCommands(FlexConfigPolicy deployingPolicy, FlexConfigPolicy deployedPolicy, DeltaGenContext context) {
		List<CliCommandContainer> commandContainers = new LinkedList<>();
		// Containers for added or kept objects come before those for removed objects in the
		// returned list.
		commandContainers.addAll(getLinesForNewlyAddedObjects(deployingPolicy, deployedPolicy, context));
		commandContainers.addAll(getLinesForRemovedObjects(deployingPolicy, deployedPolicy, context));
		return commandContainers;
	}

	private List<CliCommandContainer> getDeleteCommands(FlexConfigPolicy deployedEntity, DeltaGenContext context) {
		return deployedEntity.getFlexConfigObjects().stream().map(obj -> {
			// Every object of the deleted policy gets a delete container with its negate lines.
			List<CliCommand> negateLines = new FlexConfigObjectCliGeneratorHelper().generateDeleteCliCommands(obj, context);
			return CliCommandContainer.newDeleteCliCommandContainer(obj.getUuid(), negateLines);
		}).collect(Collectors.toList());
	}

	private DeltaGenContext getContext(FlexConfigPolicy root) {
		// The context is rooted at the given policy, which in the two-policy case is the new one.
		return new DeploymentDeltaGenContext(root, configurationEntityRepository, REPOSITORY_PARAM);
	}
 
	private FlexConfigPolicy getDeletedPolicy(List<FlexConfigPolicy> deployingPolicies) {
		return deployingPolicies.stream().filter(policy -> {
			Predecessor predecessor = policy.getPredecessor();
			// The policy is expected to have a DEL predecessor. If none matches, get() throws
			// NoSuchElementException.
			return predecessor != null && predecessor.getAction() == ActionType.DEL;
		}).map(plc -> configurationEntityRepository.getDeployedObjectByUuid(FlexConfigPolicy.class, plc.getUuid(), REPOSITORY_PARAM)).findFirst().get();
	}

	private FlexConfigPolicy getNewPolicy(List<FlexConfigPolicy> deployingPolicies) {
		return deployingPolicies.stream().filter(policy -> {
			Predecessor predecessor = policy.getPredecessor();
			// A null predecessor or a CREATE action counts as new, and the first such policy in
			// list order is returned.
			return predecessor == null || predecessor.getAction() == ActionType.CREATE;
		}).findFirst().get();
	}
	
	private List<CliCommandContainer> getLinesForNewlyAddedObjects(FlexConfigPolicy deployingPolicy,
			FlexConfigPolicy deployedPolicy, DeltaGenContext context) {
		List<CliCommandContainer> commandContainers = new LinkedList<>();
		Set<String> deployedObjectUuids = deployedPolicy.getFlexConfigObjects().stream().map(IdEntity::getUuid).collect(Collectors.toSet());
		deployingPolicy.getFlexConfigObjects().forEach(deployingObj -> {
			// Create lines are generated for every deploying object, because they serve as the
			// full lines of both create and update containers.
			List<CliCommand> createLines = new FlexConfigObjectCliGeneratorHelper().generateCreateCliCommands(deployingObj, context);
			if (!deployedObjectUuids.contains(deployingObj.getUuid())) {
				commandContainers.add(CliCommandContainer.newCreateCliCommandContainer(deployingObj.getUuid(), createLines));
			}
			else {
				// Delta lines are not computed here but looked up by object UUID in the
				// repository.
				List<CliCommand> deltaCliCommands = cliCommandRepository.getDeployingDeltaCliCommands(deployingObj.getUuid());
				commandContainers.add(CliCommandContainer.newUpdateCliCommandContainer(deployingObj.getUuid(), createLines, deltaCliCommands));
			}
		}); 
		return commandContainers;
	}

  
	private List<CliCommandContainer> getLinesForRemovedObjects(FlexConfigPolicy deployingPolicy, FlexConfigPolicy deployedPolicy,
			DeltaGenContext context) {
		List<CliCommandContainer> commandContainers = new LinkedList<>();
		Set<String> deployingObjectsUuids = deployingPolicy.getFlexConfigObjects().stream().map(IdEntity::getUuid).collect(Collectors.toSet());
		deployedPolicy.getFlexConfigObjects().forEach(deployedObj -> {
			// For example, deployed {A,B} and deploying {A,C}: only B gets a delete container
			// here, A gets an update container and C a create container in the other method.
			if (!deployingObjectsUuids.contains(deployedObj.getUuid())) {
				List<CliCommand> negateLines = new FlexConfigObjectCliGeneratorHelper().generateDeleteCliCommands(deployedObj, context);
				commandContainers  .add(CliCommandContainer.newDeleteCliCommandContainer(deployedObj.getUuid(), negateLines));
			}
		});
		return commandContainers;
	}
 
}
