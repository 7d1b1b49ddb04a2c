/*
 * Decides whether a change to a FlexConfigObject forces a full CLI deployment instead of a delta.
 * Only an update can force it, and only when the incoming change set includes a FlexConfigPolicy
 * and the deployed object has no negate lines. Creation and deletion never force it, and the
 * inspector always asks to be consulted when a child is updated.
 */
package com.cisco.ngfw.onbox.cli.deployment.inspector;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * On update of a FlexConfigObject, full-deployment is needed when:
 * - a FlexConfigPolicy is among the incoming entities, and
 * - the deployed FlexConfigObject has no negate lines
 */
@Component
public class FlexConfigObjectFullCliDeploymentInspector implements FullCliDeploymentInspector<FlexConfigObject>{

	
	@Override
	public boolean createdEntityNeedsFullDeployment(FlexConfigObject newObject, DeltaGenContext context) {
 		return false;
	}

	
	@Override
	public boolean updatedEntityNeedsFullDeployment(FlexConfigObject committedObject, FlexConfigObject deployedObject,
			DeltaGenContext context) {
 
		List<IncomingEntityMetadata> affectedEntities = context.getIncomingEntityMetadataList();
		// Matching is by the simple class name string, so any incoming metadata whose type is
		// "FlexConfigPolicy" counts, whichever policy it is.
		boolean affectedPolicy = affectedEntities.stream().anyMatch(meta -> meta.getType().equals(FlexConfigPolicy.class.getSimpleName()));
		// A null negate-line list and an empty one are treated alike. For example, a policy in the
		// change set plus negate lines [] gives true, while a non-empty negate-line list gives
		// false even with the policy present.
		return 
				affectedPolicy &&
				(deployedObject.getNegateLines() == null || deployedObject.getNegateLines().isEmpty());
		
		  
	}
 

	@Override
	public boolean deletedEntityNeedsFullDeployment(FlexConfigObject deletedObject, DeltaGenContext context) {
		return false;
	}


	public <V extends ConfigEntity> boolean needsInspectOnChildUpdate(IncomingEntityMetadata affectedMetadata, V updatedChild,
			V deployedChild, DeltaGenContext context) {
		// Returns true for every child, whatever its type or change.
		return true;
	}



}
