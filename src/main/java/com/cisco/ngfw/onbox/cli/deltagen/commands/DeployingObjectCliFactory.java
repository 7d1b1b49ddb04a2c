/*
 * Picks and builds the CLI generator for a config entity that is being deployed. On first use, a
 * reflection scan of this class's own package collects every concrete subtype of
 * GenericDeployingObjectCli, keyed by simple name. A lookup takes the entity class's simple name
 * plus "Cli" and walks up the superclass chain until it finds a match or leaves the ConfigEntity
 * types. getModelCliGenerator first checks that the deploying and deployed objects agree. It then
 * creates the generator through a no-arg constructor or from the Spring context, and gives it both
 * objects and the action.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class DeployingObjectCliFactory {
	private static final String CLI_PACKAGE = DeployingObjectCliFactory.class.getPackage().getName();
	private static final Map<Class<?>, Class<?>> modelToCliClassMap = new HashMap<>();

	private static Logger logger = LoggerFactory.getLogger(DeployingObjectCliFactory.class);
	private static final String CLI_SUFFIX = "Cli";
	private ApplicationContext applicationContext;

    @Autowired
    public DeployingObjectCliFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
    
	/**
	 * Stays null until the first lookup and is then replaced once by a fully built map; volatile
	 * lets the unlocked read in getSimpleNameToCliClassMap see that finished map.
	 */
	private static volatile Map<String, Class<?>> simpleNameToCliClassMap = null;
	

	private static Map<String, Class<?>> getSimpleNameToCliClassMap() {
		if (null != simpleNameToCliClassMap) {
			return simpleNameToCliClassMap;
		}
		return initializeSimpleNameToCliClassMap();
	}
	
    /**
     * Synchronized so only one thread runs the reflection scan; the null check repeats because a
     * waiting thread may enter after the map was already published.
     */
    private static synchronized Map<String, Class<?>> initializeSimpleNameToCliClassMap() {
    	if (null != simpleNameToCliClassMap) {
    		//another thread initialized the map while it was locked by another thread. Now we are ready to return it
    		return simpleNameToCliClassMap;
    	}
    	// fill a local map first so other threads never see a partially populated map
    	Map<String, Class<?>> map = new HashMap<>();
    	Reflections reflections = ReflectionsProvider.getReflectionsForPackageWithName(CLI_PACKAGE, true);

    	Set<Class<? extends GenericDeployingObjectCli>> deployingObjectCliFactoryClassSet = reflections.getSubTypesOf(GenericDeployingObjectCli.class);
    	deployingObjectCliFactoryClassSet
    	    .stream()
    	    .filter(t -> !Modifier.isAbstract(t.getModifiers()))
    	    .forEach(t -> {
    	    	// If two concrete generators in different subpackages share a simple name, the
    	    	// later put wins, and which one is later depends on the set's iteration order.
    	    	Class c = map.put(t.getSimpleName(), t);
    	    });
    	simpleNameToCliClassMap = map;
    	return simpleNameToCliClassMap;
    }
	
	public GenericDeployingObjectCli<?> getModelCliGenerator(ConfigEntity deployingObject, ConfigEntity deployedObject, ActionType deployingAction) {
    	// A missing deployed object is accepted only for CREATE and CREATE_CONTAINED; any other
    	// action needs an existing counterpart to compare against.
    	if (deployedObject == null) {
    		if (deployingAction != ActionType.CREATE && deployingAction != ActionType.CREATE_CONTAINED) {
    			logger.error("Missing deployed parent for object modified by a " + deployingAction.name() + " action: " + deployingObject.toString());
    			throw new DeploymentException("DEPLOY.deltaCliError");
    		}
    	} else if (!deployingObject.getClass().equals(deployedObject.getClass())) {
    		logger.error("Class type mismatch! Deploying object type is " + deployingObject.getClass().getName() + ", deployed object type is " + deployedObject.getClass().getName());
			throw new DeploymentException("DEPLOY.deltaCliError");
    	}

		Class<?> cliClz = getCliClass(deployingObject);
		
		if (cliClz != null) {
			return newCliInstance(cliClz, deployingObject, deployedObject, deployingAction);
		}
		// Null means no generator exists anywhere in the entity's class hierarchy; hasCliClass
		// lets callers test for this case in advance.
		return null;
	}
	
    private static Class<?> getCliClass(ConfigEntity deployingObject) {
    	return getCliClass(deployingObject.getClass());
    }
    
    /**
     * For an entity class Foo extending Bar, this tries "FooCli", then "BarCli", and so on up the
     * chain, including "ConfigEntityCli". It returns null once the superclass is null or is not a
     * ConfigEntity type.
     */
    private static Class<?> getCliClass(Class<?> clz) {
    	if (clz == null || !ConfigEntity.class.isAssignableFrom(clz)) {
    		//we exhausted the entity model types and haven't found a CLI class, or clz is not part of the model
    		return null;
    	}
    	
    	String cliClassSimpleName = clz.getSimpleName() + CLI_SUFFIX;
    	Class<?> cliClass = getSimpleNameToCliClassMap().get(cliClassSimpleName);
    	
    	if (cliClass == null) {
    		logger.debug("No class found with name " + cliClassSimpleName + ", checking if there is a Cli class for its parent");
    	}
    	
		return (cliClass != null) ? cliClass : getCliClass(clz.getSuperclass());
    }
    
    private GenericDeployingObjectCli<?> newCliInstance(Class<?> cliClz, ConfigEntity deployingObject, ConfigEntity deployedObject, ActionType deployingAction) {
		GenericDeployingObjectCli<?> cliGenerator = null;
    	
		try {
			// hasConstructor with no parameter types checks for a public no-arg constructor;
			// classes without one must be Spring beans instead.
			if (ClassUtils.hasConstructor(cliClz)) {
				cliGenerator = (GenericDeployingObjectCli<?>) cliClz.newInstance();
			} else {
				//use Spring container to obtain the instance
				cliGenerator = (GenericDeployingObjectCli<?>) applicationContext.getBean(cliClz);
			}
		} catch (InstantiationException | IllegalAccessException | NoSuchBeanDefinitionException | ClassCastException e) {
			logger.error("Error creating instance of type " + cliClz.getName(), e);
			throw new DeploymentException("DEPLOY.deltaCliError");
		}
		
    	// State is set after creation, for both the constructed and the Spring-supplied instance,
    	// so the generator is ready before generateDeltaCliLines is called.
    	cliGenerator.setDeployingAction(deployingAction);
    	cliGenerator.setDeployingObject(deployingObject);
    	cliGenerator.setDeployedObject(deployedObject);
    	return cliGenerator;
	}
    
    /**
     * Static, so calling it can trigger the one-time package scan with no factory instance.
     */
    public static boolean hasCliClass(ConfigEntity deployingObject) {
    	return getCliClass(deployingObject) != null;
    }
    
    public static boolean hasCliClass(Class<?> clz) {
    	return getCliClass(clz) != null;
    }
}
