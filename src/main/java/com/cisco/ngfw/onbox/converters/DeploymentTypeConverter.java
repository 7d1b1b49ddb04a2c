package com.cisco.ngfw.onbox.converters;

import com.cisco.ngfw.onbox.models.DeploymentType;

import org.neo4j.ogm.typeconversion.AttributeConverter;

/**
 * Converter class to transform DeploymentType objects to/from String
 * 
 * 
 */
public class DeploymentTypeConverter implements AttributeConverter<DeploymentType, String>{
    
    /**
     * Separates the class name from the enum constant name. For example "a.b.MyType::::FULL" is
     * split back into "a.b.MyType" and "FULL".
     */
    public static final String DIVIDER = "::::";
    
    /**
     * Simple conversion of DeploymentType instance to String representation with the canonical class name.
     * 
     * IMPORTANT: For enum types, this uses a DIVIDER string to separate the class name
     * and the constant name for reversing.
     */
    @Override
    public String toGraphProperty(DeploymentType deploymentType) {
        if (null == deploymentType) return null;
       
        // Only enums keep their constant name. For any other type only the class name is stored,
        // so field state is not persisted.
        if (Enum.class.isAssignableFrom(deploymentType.getClass())) {
            return deploymentType.getClass().getCanonicalName() + DIVIDER + deploymentType.name();
            
        } else {
            return deploymentType.getClass().getCanonicalName();
        }
    }

    /**
     * Given a String representation of a DeploymentType, create an instance of that type
     * that will represent the one that was stored in the database.
     */
    @Override
    @SuppressWarnings("unchecked")
    public DeploymentType toEntityAttribute(String deploymentType) {
        
        if (null == deploymentType) return null;
        
        if (deploymentType.contains(DIVIDER)) {
            // The enum form relies on tokens[0] and tokens[1] being the class name and the
            // constant name.
            String[] tokens = deploymentType.split(DIVIDER);
            
            // Enum.valueOf throws IllegalArgumentException if the stored constant no longer
            // exists.
            return (DeploymentType) Enum.valueOf(getClassGivenCanonicalName(tokens[0]), tokens[1]);
            
        } else {
            // A non-enum type is rebuilt through its no-arg constructor, so it must have an
            // accessible one.
            return getInstanceGivenClass(getClassGivenCanonicalName(deploymentType));
        }
                                           
    }
    
    @SuppressWarnings("rawtypes")
    private Class getClassGivenCanonicalName(String canonicalName) {
        try {
            Class deploymentTypeClz = Class.forName(canonicalName);
            return deploymentTypeClz;

        } catch (ClassNotFoundException e) {
            // A class that was renamed or removed after saving makes the stored value unreadable,
            // and loading fails here.
            throw new IllegalStateException ("could not find a deployment type that matches what was saved -- " + 
                                             canonicalName,
                                             e);
        }
    }

    private DeploymentType getInstanceGivenClass(@SuppressWarnings("rawtypes") Class clz) {
        try {
            return (DeploymentType)clz.newInstance();

        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("could not create new instance of deployment type " +
                                            clz.getName(),
                                            e);
        }

    }
    

}
