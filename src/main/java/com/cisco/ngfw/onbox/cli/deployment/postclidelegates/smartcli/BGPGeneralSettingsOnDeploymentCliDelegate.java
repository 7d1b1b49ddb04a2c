/*
 * Builds one smart CLI command container for each BGPGeneralSettings UUID that is DEPLOYING or
 * DEPLOYED. The public method pairs the deploying and deployed versions by UUID. The private
 * overload then picks a create, delete or update container for each pair. Each pair gets its own
 * DeploymentDeltaGenContext rooted at the deploying version, and all commands come from the
 * injected smart CLI generator.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.generator.smartcli.SmartCLIEntityCliGenerator;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates smart CLI commands for all BGPGeneralSettings entities which are DEPLOYING or DEPLOYED.
 * 
 */
@Component
public class BGPGeneralSettingsOnDeploymentCliDelegate extends OnDeploymentCliDelegate {

	private final SmartCLIEntityCliGenerator smartCLIEntityCliGenerator;

	@Autowired
	public BGPGeneralSettingsOnDeploymentCliDelegate(
			ConfigurationEntityRepository configurationEntityRepository,
			SmartCLIEntityCliGenerator smartCLIEntityCliGenerator) {
		super(configurationEntityRepository);
		this.smartCLIEntityCliGenerator = smartCLIEntityCliGenerator;
	}

	public List<CliCommandContainer> generateCliCommands() {

		List<BGPGeneralSettings> entities = getAllEntitiesOfType(BGPGeneralSettings.class, REPOSITORY_PARAM);

		// Collectors.toMap throws IllegalStateException if two entities in the same state share a
		// UUID.
		Map<String, BGPGeneralSettings> deployingEntities = getEntitiesWithState(entities, ObjectState.DEPLOYING).stream()
				.collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));
		
		Map<String, BGPGeneralSettings> deployedEntities = getEntitiesWithState(entities, ObjectState.DEPLOYED).stream()
				.collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

		// The union lists a UUID that is present in both maps only once. For example, deployed
		// {u1,u2} and deploying {u2,u3} give u1, u2 and u3.
		Set<String> allEntities = Sets.union(deployedEntities.keySet(), deployingEntities.keySet());

		List<CliCommandContainer> cliCommandContainers = new ArrayList<>();
		for(String uuid : allEntities) {

			BGPGeneralSettings deployedEntity = deployedEntities.get(uuid);
			// For u1, which is only deployed, both arguments are the same object. For u3, which is
			// only deploying, deployedEntity is null and the create branch is taken.
			BGPGeneralSettings deployingEntity = deployingEntities.getOrDefault(uuid, deployedEntity); //not deploying: the deployed entity is used

			cliCommandContainers.add(generateCliCommands(deployingEntity, deployedEntity));
		}

		return cliCommandContainers;
	}

	private CliCommandContainer generateCliCommands(BGPGeneralSettings deployingEntity, BGPGeneralSettings deployedEntity) {

		// The context is rooted at the deploying version even when the entity is being removed.
		DeltaGenContext context = new DeploymentDeltaGenContext(deployingEntity, configurationEntityRepository, REPOSITORY_PARAM);

		//new entity - smart CLI for all lines
		if(deployedEntity == null) {
			List<CliCommand> fullCliCommands = smartCLIEntityCliGenerator.generateCreateCliCommands(deployingEntity, context);
			return CliCommandContainer.newCreateCliCommandContainer(deployingEntity.getUuid(), fullCliCommands);
		}

		//removed entity -> smart cli for negation lines
		if(isEntityRemoved(deployingEntity)) {
			// Negation lines are built from the deployed version, because that holds what is
			// currently on the device, while the container keeps the deployed UUID.
			List<CliCommand> deltaCliCommands = smartCLIEntityCliGenerator.generateDeleteCliCommands(deployedEntity, context);
			return CliCommandContainer.newDeleteCliCommandContainer(deployedEntity.getUuid(), deltaCliCommands);
		}

		// Full create commands are generated before the unchanged check, so both update containers
		// below carry them.
		List<CliCommand> fullCliCommands = smartCLIEntityCliGenerator.generateCreateCliCommands(deployingEntity, context);

		//updated entity - if not changed return empty delta smart cli commands
		if(entityNotChanged(deployingEntity, deployedEntity)) {
			// An unchanged entity still yields an update container, holding the full lines and an
			// empty delta list.
			return CliCommandContainer.newUpdateCliCommandContainer(deployingEntity.getUuid(), fullCliCommands, Collections.emptyList());
		}

		//updated entity
		List<CliCommand> deltaCliCommands = smartCLIEntityCliGenerator.generateUpdateCliCommands(deployingEntity, deployedEntity, context);
		// The delta comes from comparing the deploying version with the deployed one through the
		// generator.
		return CliCommandContainer.newUpdateCliCommandContainer(deployingEntity.getUuid(), fullCliCommands, deltaCliCommands);
	}
}
