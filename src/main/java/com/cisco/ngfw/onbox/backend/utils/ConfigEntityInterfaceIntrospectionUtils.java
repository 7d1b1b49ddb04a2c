/*
 * Walks a config entity's JavaBeans properties and changes the entity in place, swapping every
 * reference to a child whose uuid matches a searched entity for a replacement entity. A direct
 * ConfigEntity property is compared by uuid and reset through its setter. NestedEntity properties
 * and Entity elements of collections are searched recursively, and matching collection elements
 * are removed and the replacement added. getTemporarilyReplacedEntity is the entry point. It
 * throws NotFoundIntrospectionException when nothing was replaced and
 * IncompatibleConfigurationException when the replacement cannot be stored in the property.
 * Failures while reading properties are rethrown as ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.utils;

import com.cisco.ngfw.onbox.backend.exceptions.IncompatibleConfigurationException;
import com.cisco.ngfw.onbox.backend.exceptions.NotFoundIntrospectionException;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.NestedEntity;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

@Component
public class ConfigEntityInterfaceIntrospectionUtils {

    private static Logger logger = LoggerFactory.getLogger(ConfigEntityInterfaceIntrospectionUtils.class);

    /**
     * <p>This method introspects the classes and returns the entity whose property with property name belong to
     * childToBeSearched would be replaced by replacement attribute.</p>
     *
     * @param entity            entity to introspect
     * @param childToBeSearched child whose uuid is searched for
     * @param toBeReplacedChild child put in place of every match
     * @param <C>   Type of entity
     * @return A class whose property with property name belong to childToBeSearched would be replaced by
     * replacement attribute
     */
    public <C extends ConfigEntity> C getTemporarilyReplacedEntity(C entity, C childToBeSearched,
                                                                   C toBeReplacedChild)
            throws IllegalAccessException, IncompatibleConfigurationException, InvocationTargetException, NotFoundIntrospectionException {
        // entity must be non-null, since its uuid is read before any search.
        logger.info("Introspecting entity: " + entity.getUuid());

        // The passed entity itself is modified, so the returned value is the same instance the
        // caller supplied.
        if (!introspect(entity, childToBeSearched, toBeReplacedChild)) {
            throw new NotFoundIntrospectionException();
        }
        logger.info("Introspection completed for entity: " + entity.getUuid());


        return entity;
    }

    /**
     * Takes Entity rather than C so that nested entities and non-ConfigEntity collection elements
     * can be walked. Returns true if a replacement happened at this level or any deeper one.
     */
    private <C extends ConfigEntity> boolean introspect(Entity entity, C childToBeSearched, C toBeReplacedChild)
            throws IllegalAccessException, IncompatibleConfigurationException, InvocationTargetException {
        boolean replaced = false;
        for (PropertyDescriptor propDesc : getPropertiesForClass(entity.getClass())) {
            // PropertyDescriptor reports a null type for an indexed property with no plain getter
            // or setter, so such properties are skipped.
            if (propDesc.getPropertyType() == null)
                continue;
            // A direct ConfigEntity property is only compared, never searched into.
            if (ConfigEntity.class.isAssignableFrom(propDesc.getPropertyType())) {
                C childEntity = (C) getEntity(entity, propDesc);
                if (childEntity != null) {
                    // Children with a null uuid never match, and neither does anything when the
                    // searched child's uuid is null.
                    if (null != childEntity.getUuid() && childEntity.getUuid().equals(childToBeSearched.getUuid())) {
                        Method writeMethod = propDesc.getWriteMethod();
                        // The setter's declared parameter type decides compatibility. For example,
                        // if the setter takes a subtype the replacement's class does not extend,
                        // the exception below is thrown.
                        Class<?> c = writeMethod.getParameterTypes()[0];
                        if (c.isAssignableFrom(toBeReplacedChild.getClass())) {
                            writeMethod.invoke(entity, toBeReplacedChild); // Replaces the original value
                            replaced = true;
                        } else {
                            throw new IncompatibleConfigurationException();
                        }
                    }
                }
            }
            else if (NestedEntity.class.isAssignableFrom(propDesc.getPropertyType())) {
                NestedEntity childNest = (NestedEntity) getEntity(entity, propDesc);
                if (childNest != null) {
                    // The recursive call sits left of || so it still runs after an earlier
                    // replacement; putting replaced first would short-circuit and skip deeper
                    // matches.
                    replaced = (introspect(childNest, childToBeSearched, toBeReplacedChild)) || replaced;
                }
            } else if (Collection.class.isAssignableFrom(propDesc.getPropertyType())) {
                // The element type comes from the setter's generic parameter; for example,
                // setItems(List<Foo>) yields Foo.
                Type t = propDesc.getWriteMethod().getGenericParameterTypes()[0];
                Class argClass = (Class) ((ParameterizedTypeImpl) t).getActualTypeArguments()[0];
                // Only uses Entity subclasses and skip other Collections
                if (Entity.class.isAssignableFrom(argClass)) {
                    // This check runs before the collection is read. So if the element type
                    // accepts the searched child's class but not the replacement's, the exception
                    // is thrown even when no element matches.
                    boolean isSourceAssignable = argClass.isAssignableFrom(childToBeSearched.getClass());
                    boolean isDestAssignable = argClass.isAssignableFrom(toBeReplacedChild.getClass());
                    if (isSourceAssignable && !isDestAssignable) {
                        throw new IncompatibleConfigurationException();
                    }
                    Collection<Entity> entityCollection = getEntities(entity, propDesc);
                    if (entityCollection != null) {
                        // Matches are gathered first and the collection is changed after the loop,
                        // because changing it while iterating would break the iterator.
                        HashSet<ConfigEntity> removedEntities = new HashSet<>();
                        for (Entity elementEntity : entityCollection) {
                            if (ConfigEntity.class.isAssignableFrom(elementEntity.getClass())) {
                                C childEntity = (C) elementEntity;
                                if (null != childEntity && null != childEntity.getUuid()
                                        && childEntity.getUuid().equals(childToBeSearched.getUuid())) {
                                    removedEntities.add(childEntity);
                                } else {
                                    // Unlike a direct ConfigEntity property, a non-matching
                                    // ConfigEntity element is searched recursively.
                                    replaced = (introspect(elementEntity, childToBeSearched, toBeReplacedChild))
                                            || replaced;
                                }
                            } else {
                                replaced = (introspect(elementEntity, childToBeSearched, toBeReplacedChild))
                                        || replaced;
                            }
                        }
                        for (ConfigEntity removeEntity : removedEntities) {
                            // remove matched entity and add its replacement
                            entityCollection.remove(removeEntity);
                            // One replacement is added for each removed element, at the position
                            // the collection's add chooses, for example the end of a List.
                            entityCollection.add((Entity) toBeReplacedChild);
                            replaced = true;

                        }
                    }
                }
            }
        }
        return replaced;
    }

    private PropertyDescriptor[] getPropertiesForClass(Class<?> clazz) {
        PropertyDescriptor[] propDescriptors = null;
        try {
            // Using Object.class as the stop class leaves out inherited Object properties such as
            // getClass.
            propDescriptors = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();
        } catch (IntrospectionException ie) {
            // The checked IntrospectionException is turned into the unchecked ApplicationException
            // with a general error key.
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        return propDescriptors;
    }

    private Entity getEntity(Entity parentEntity, PropertyDescriptor descriptor) {
        Entity childEntity = null;
        try {
            // Invokes the property's getter. A null return is passed through, and the callers skip
            // it.
            childEntity = (Entity) descriptor.getReadMethod().invoke(parentEntity);
        } catch (IllegalAccessException | InvocationTargetException iae) {
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        return childEntity;
    }

    private Collection<Entity> getEntities(Entity parentEntity, PropertyDescriptor descriptor) {
        Collection<Entity> childEntity = null;
        try {
            // Unchecked cast. Elements are treated as Entity because the element type was checked
            // against Entity before this is called.
            childEntity = (Collection<Entity>) descriptor.getReadMethod().invoke(parentEntity);
        } catch (IllegalAccessException | InvocationTargetException iae) {
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        return childEntity;
    }

}
