/*
 * Base for generators that turn one entity change into CLI delta lines. The factory fills the
 * action and both objects through the setters before generateDeltaCliLines runs. Subclasses then
 * use the protected helpers to resolve relationships and restore nested orders, and use the static
 * helpers to compare field values.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.NestedEntityOrderProcessor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericDeployingObjectCli<T extends ConfigEntity> {
	private static Logger logger = LoggerFactory.getLogger(GenericDeployingObjectCli.class);
	
	protected T deployingObject;
	protected T deployedObject;
	protected ActionType deployingAction;
	
	public abstract void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime);
	
	/**
	 * Only non-null objects are passed, so a create with no deployed object sends a one-element
	 * list; reflection errors are logged and swallowed rather than failing the deployment.
	 */
	protected void restoreNestedEntityOrders() {
		List<ConfigEntity> list = new ArrayList<>(2);
		
        if (deployingObject != null) {
        	list.add(deployingObject);
        }
        
		if (deployedObject != null) {
			list.add(deployedObject);
		}

		try {
    	    NestedEntityOrderProcessor.restoreNestedEntityOrders(list);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			logger.error("Error restoring orders with nested entities", e);
		}
	}
	
	/**
	 * Resolves deployedObject's relationships first. When both objects refer to the same node,
	 * deployingObject is replaced by the resolved deployedObject instance; otherwise deployingObject
	 * is resolved on its own.
	 */
    protected void resolveDeployingAndDeployedEntities(DeltaCliRuntime deltaCliRuntime) {
    	deployedObject = deltaCliRuntime.resolveReferencedEntity(deployedObject, false);
    	
		// All four null checks must pass before node ids are compared; objects with no node id are
		// never merged and are resolved separately.
		if (null != deployingObject 
				&& null != deployedObject 
				&& null != deployingObject.getNodeId() 
				&& null != deployedObject.getNodeId()
				&& deployingObject.getNodeId().equals(deployedObject.getNodeId()))
		{
			// By setting these to the same instance (specifically, the deployedObject instance with relationships loaded),
			// both objects have the same instances of their related entities.
			deployingObject = deployedObject;
		} else {
			deployingObject = deltaCliRuntime.resolveReferencedEntity(deployingObject, true);
		}
    }

	public static boolean isTrue(Boolean boolVal) {
		return boolVal != null && boolVal.booleanValue();
	}
    
	/**
	 * Both strings are trimmed, and null, empty and blank all count as equal: null vs "  " gives
	 * true. With ignoreCase, " a" vs "A " gives true; without it, "a" vs "A" gives false.
	 */
	public static boolean equalStrings(String strVal1, String strVal2, boolean ignoreCase) {
		strVal1 = (strVal1 == null) ? null : strVal1.trim();
		strVal2 = (strVal2 == null) ? null : strVal2.trim();
		
		if (strVal1 == null || strVal1.isEmpty()) {
			return strVal2 == null || strVal2.isEmpty();
		}
		
		if (ignoreCase) {
			return strVal1.equalsIgnoreCase(strVal2);
		}
		return strVal1.equals(strVal2);
	}
    
	 /**
	  * Two nulls are equal; otherwise the first object's equals decides, so the result can differ
	  * if the arguments are swapped.
	  */
	 public static boolean equalObjects(Object obj1, Object obj2) {
		 if (obj1 == null) {
			 return obj2 == null;
		 }
		 return obj1.equals(obj2);
	 }
	 
	 /**
	  * Builds "|" followed by the UUID; a null or blank UUID throws instead of producing a bare
	  * "|".
	  */
	 public static String getTransientName(ConfigEntity configEntity) {
		final String uuid = configEntity.getUuid();
		if (uuid == null || uuid.trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot generate transient name with null UUID, ConfigEntity is " + configEntity.toString());
		}
		return "|" + uuid;
	}
	
	/**
	 * The cast to T is unchecked because of erasure, so no type test happens here; the factory's
	 * same-class check keeps both objects the same type.
	 */
	protected void setDeployingObject(ConfigEntity deployingObject) {
		this.deployingObject = (T) deployingObject;
	}

	protected void setDeployedObject(ConfigEntity deployedObject) {
		this.deployedObject = (T) deployedObject;
	}

	protected void setDeployingAction(ActionType deployingAction) {
		this.deployingAction = deployingAction;
	}
	
	public ActionType getDeployingAction() {
		return deployingAction;
	}

	public T getDeployingObject() {
		return deployingObject;
	}
	
	public T getDeployedObject() {
		return deployedObject;
	}
}
