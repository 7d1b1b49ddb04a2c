/*
 * Decides whether a change to a FlexConfigPolicy forces a full CLI deployment. On update, the
 * UUIDs of the committed policy's objects are compared with the objects of the deployed policy. On
 * delete, every object of the deleted policy is checked. Before its negate lines are tested, each
 * object is first resolved to its deployed form: it is used as is when its state is DEPLOYED, and
 * otherwise fetched from the context by class and UUID. Creation never forces a full deployment,
 * and child updates are never inspected.
 */
package com.cisco.ngfw.onbox.cli.deployment.inspector;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 *   On change in FlexConfig Policy, full-deployment is needed when: 
 *   - on update, a deployed FlexConfig Object is removed from the policy and has no negate lines
 *   - on delete, any FlexConfig Object of the policy has no negate lines
 *    
 */
@Component
public class FlexConfigPolicyFullCliDeploymentInspector implements FullCliDeploymentInspector<FlexConfigPolicy>{

	
	@Override
	public boolean createdEntityNeedsFullDeployment(FlexConfigPolicy committedPolicy, DeltaGenContext context) {
		
		return false;
	}

	
	@Override
	public boolean updatedEntityNeedsFullDeployment(FlexConfigPolicy committedPolicy, FlexConfigPolicy deployedPolicy, DeltaGenContext context) {
		// Collected once into a set, so the check for each deployed object is a single lookup.
		Set<String> updatingObjectsUuids = getFlexObjectsUuids(committedPolicy);
		for (FlexConfigObject object: deployedPolicy.getFlexConfigObjects()) {
			  
			// The policy's reference to the object may not be in the DEPLOYED state, so its negate
			// lines are read from the deployed version.
			FlexConfigObject deployedObject = getDeployedObject(object, context);

			// For example, deployed {A,B} and committed {A}: B was removed, so this returns true
			// if B has no negate lines, and keeps looking if it has some. The loop stops at the
			// first match.
			if (!updatingObjectsUuids.contains(deployedObject.getUuid()) && noNegateLines(deployedObject)) {
				return true;
			}
		}
		return false;
	}
 

	@Override
	public boolean deletedEntityNeedsFullDeployment(FlexConfigPolicy deletedPolicy, DeltaGenContext context) {
		// One object without negate lines is enough to return true, and a policy with no objects
		// gives false.
		for (FlexConfigObject object: deletedPolicy.getFlexConfigObjects()) {
			FlexConfigObject deployedObject = getDeployedObject(object, context);

			if (noNegateLines(deployedObject)) {
				return true;
			}
		}
		return false;
	}

	public <V extends ConfigEntity> boolean needsInspectOnChildUpdate(IncomingEntityMetadata affectedMetadata, 
			V updatedChild,	V deployedChild, DeltaGenContext context) {
		return false; 
	}


	private boolean noNegateLines(FlexConfigObject object) {
		// A null list and an empty list both count as having no negate lines.
		return object.getNegateLines() == null || object.getNegateLines().isEmpty();
	}


	private Set<String> getFlexObjectsUuids(FlexConfigPolicy policy) {
		return policy.getFlexConfigObjects().stream().map(IdEntity::getUuid).collect(Collectors.toSet());
	}


	private FlexConfigObject getDeployedObject(FlexConfigObject origin, DeltaGenContext context) {
		if (origin.getObjectState() == ObjectState.DEPLOYED) {
			return origin;
		}
		// Objects that are not DEPLOYED are looked up through the context by their runtime class
		// and UUID.
		return context.fetchOriginalEntity(origin.getClass(), origin.getUuid()); 
	}
	
  
}
