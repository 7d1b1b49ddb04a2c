package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks whether there is a configuration element that:
 * 1. Depends (upward) on an interface, and
 * 2. the interface is missing and has not been plugged in, and
 * 3. the dependency is not via SyslogServer, or EtherChannel/BVI port, or Security Zone.
 */

@Component
public class MissingInterfaceDependencyValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(MissingInterfaceDependencyValidator.class);
    /**
     * Cached label string shared by all instances; volatile so the value written inside the
     * synchronized loader is seen by the unsynchronized fast-path read.
     */
    private static volatile String interfaceBaseLabel = null;

    /**
     * List the classes that are exempt from this check.
     */
    public static Set<Class<?>> classesExemptedFromMissingInterfaceCheck =
            new HashSet<Class<?>>(Arrays.asList(SecurityZone.class,
                                                EtherChannelInterface.class,
                                                BridgeGroupInterface.class,
                                                SyslogServer.class));
    private final Neo4jLabelsProvider neo4jLabelsProvider;
    private final NgfwTemplate template;
    private final List<ConfigEntityValidator<? extends ConfigEntity>> configEntityValidators;

    /**
     * %s is filled with the interface-base label string at query time, so the first MATCH only
     * sees interface nodes flagged present=false that are not the predecessor target of another
     * node.
     */
    static final String FIND_DEPENDENCIES_TO_MISSING_INTERFACE = 
        "MATCH (n:%s) "
        + "WHERE n.present=false AND NOT ()-[:PREDECESSOR]->(n) "
        + "OPTIONAL MATCH (m) WHERE m.uuid IN {targetUuid} AND NOT ()-[:PREDECESSOR]->(m) " +
        "WITH n, collect(ID(m)) AS x " +
        "CALL cisco.dependencies.incoming.checkDependentsOfNodeWithExcludes(n, x, {excludeLabels}) "
        + "YIELD value " 
        + "RETURN DISTINCT(value) as r;";

    @Autowired
    public MissingInterfaceDependencyValidator(Neo4jLabelsProvider neo4jLabelsProvider,
                                               NgfwTemplate template,
                                               List<ConfigEntityValidator<? extends ConfigEntity>> configEntityValidators) {
        this.neo4jLabelsProvider = neo4jLabelsProvider;
        this.template = template;
        this.configEntityValidators = configEntityValidators;

        // Each config entity validator gets the same four hooks, so every CREATE/EDIT, including
        // contained ones, runs this check for REST and import/export sources.
        configEntityValidators.forEach(
                (validator) ->
                {
                    validator.register(ActionType.CREATE, (this::validateInterfaceDependencyCreate));
                    validator.register(ActionType.CREATE_CONTAINED, (this::validateInterfaceDependencyCreate));
                    validator.register(ActionType.EDIT, (this::validateInterfaceDependencyUpdate));
                    validator.register(ActionType.EDIT_CONTAINED, (this::validateInterfaceDependencyUpdate));
                }
        );
    }

    /**
     * On update:
     * Only applies to requests from the REST client or config import/export.
     * Fails when the entity itself or one of its references depends on a
     * missing interface that has not been plugged in.
     */
    public <T extends ConfigEntity> List<MessageData> validateInterfaceDependencyUpdate(
            T entity,
            ValidationContext context) {
        
        if (context.getParam().isFromEitherOf(
                RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {

            final long st = System.currentTimeMillis();

            //check to see if the entity uuid or a child has a parent uuid that
            //is missing and has not been plugged in.
            Set<String> uuidSet = new HashSet<>();
            // On update the entity's own node may already hang off a missing interface, so its
            // uuid is checked together with its references.
            uuidSet.add(entity.getUuid());
            uuidSet.addAll(collectChildrenUuids(entity));
            boolean missing = isDbNodesRelatedToMissingInterface(uuidSet);
            if (missing) {
                //on a missing dependency, return an error message
                return new ArrayList<>(returnAnError());
            }
        }
        return Collections.emptyList();
    }

    /**
     * On create:
     * Only applies to requests from the REST client or config import/export.
     * Fails when one of the entity's references depends on a missing
     * interface that has not been plugged in.
     */
    public <T extends ConfigEntity> List<MessageData> validateInterfaceDependencyCreate(
            T entity,
            ValidationContext context) {

        if (context.getParam().isFromEitherOf(
                RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {

            final long st = System.currentTimeMillis();

            // Check to see if a child has a parent uuid that
            // is missing and has not been plugged in.
            Set<String> uuidSet = new HashSet<>();
            // On create the entity has no node yet, so only its references are checked; an entity
            // with no references sends an empty set.
            uuidSet.addAll(collectChildrenUuids(entity));
            boolean missing = isDbNodesRelatedToMissingInterface(uuidSet);

            if (missing) {
                //on a missing dependency, return an error message
                return new ArrayList<>(returnAnError());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Collects UUIDs for every reference under the specified entity.
     * ConfigEntity properties and ConfigEntity elements of collections
     * are recorded directly; nested entities are recursed into.
     * Exempted classes contribute nothing.
     */
    private Set<String> collectChildrenUuids(Entity entity) {
        Set<String> uuidSet = new HashSet<>();

        // Exact class match only: a subclass of an exempt class is not exempt here.
        if (classesExemptedFromMissingInterfaceCheck.contains(entity.getClass())) {
            return Collections.EMPTY_SET;
        }

        for(PropertyDescriptor propDesc : getPropertiesForClass(entity.getClass())) {
            if (propDesc.getPropertyType() != null) {
                if (ConfigEntity.class.isAssignableFrom(propDesc.getPropertyType())) {
                    if (classesExemptedFromMissingInterfaceCheck.contains(propDesc.getPropertyType())) {
                        continue;
                    }

                    // Only the direct reference uuid is taken; references of that entity are not
                    // walked.
                    ConfigEntity childEntity = (ConfigEntity) getEntity(entity, propDesc);
                    // Null or empty uuids are skipped so unsaved children never reach the query.
                    if (childEntity != null && childEntity.getUuid() != null && !childEntity.getUuid().isEmpty()) {
                        uuidSet.add(childEntity.getUuid());
                    }
                    //no need to collect children of children; assume the children will be validated

                } else if (NestedEntity.class.isAssignableFrom(propDesc.getPropertyType())) {
                    NestedEntity childNest = (NestedEntity) getEntity(entity, propDesc);
                    if (childNest != null) {
                        uuidSet.addAll(collectChildrenUuids(childNest)); //nest should be recursed because it can be Entity
                    }
                } else if (Collection.class.isAssignableFrom(propDesc.getPropertyType())) {
                    // Returns null when the collection is empty, holds non-entities, or cannot be
                    // read, so such properties add nothing.
                    Collection<Entity> entityCollection = getManyEntities(entity, propDesc);

                    if (entityCollection != null) {
                        for (Entity elementEntity : entityCollection) {
                            // Collection elements are checked against ConfigEntity but not against
                            // the exempt set, unlike single-valued properties.
                            if (ConfigEntity.class.isAssignableFrom(elementEntity.getClass())) {
                                ConfigEntity configElementEntity = (ConfigEntity) elementEntity;
                                if (configElementEntity != null && configElementEntity.getUuid() != null && !configElementEntity.getUuid().isEmpty()) {
                                    uuidSet.add(configElementEntity.getUuid());
                                }
                                //no need to collect children of children; assume the children will be validated
                            } else {
                                uuidSet.addAll(collectChildrenUuids(elementEntity)); //nest should be recursed
                            }
                        }
                    }
                }
            }
        }
        return uuidSet;
    }

    private PropertyDescriptor[] getPropertiesForClass(Class<?> clazz) {
        PropertyDescriptor[] propDescriptors = null;
        try{
            // Stopping at Object.class keeps getClass out of the property list.
            propDescriptors = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();
        } catch (IntrospectionException ie) {
            LOGGER.error("Failed to get bean info on " + clazz);
            throw new ApplicationException("GENERAL.unknownError", new String[]{ });
        }
        return propDescriptors;
    }

    /** Use the reflection API to get the value of a class property */
    private Entity getEntity(Entity parentEntity, PropertyDescriptor descriptor) {

        Entity childEntity = null;
        try
        {
            childEntity = (Entity) descriptor.getReadMethod().invoke(parentEntity);
        }
        catch ( IllegalAccessException | InvocationTargetException iae )
        {
            LOGGER.error("Unable to read field " + descriptor.getName());
            throw new ApplicationException("GENERAL.unknownError", new String[]{ });
        }
        return childEntity;
    }

    private Collection<Entity> getManyEntities(Entity parentEntity, PropertyDescriptor descriptor) {
        Collection<Entity> childEntity = null;
        Collection<Object> possibleChildEntities = null;

        try
        {
            possibleChildEntities = (Collection<Object>) descriptor.getReadMethod().invoke(parentEntity);
            if(possibleChildEntities != null && possibleChildEntities.size() > 0) {

                // Only the first element's type is checked; the whole collection is then treated
                // as entities.
                if(Entity.class.isAssignableFrom(possibleChildEntities.iterator().next().getClass())) {
                    // The getter runs a second time; the result is whatever that second call
                    // returns.
                    childEntity = (Collection<Entity>) descriptor.getReadMethod().invoke(parentEntity);
                }
            }

        }
        catch ( IllegalAccessException | InvocationTargetException | ClassCastException iae )
        {
            LOGGER.error("Unable to read field for missing interface validation "
                            + descriptor.getName() );

            // Read failures here are logged and skipped rather than failing the request, unlike
            // getEntity.
            return null;
        }
        return childEntity;
    }

    /**
     * Checks whether any of the given nodes has a dependency on an interface base
     * (interface/eth channel/bvi) that is missing and has not been plugged in.
     * Exclude dependents that are SyslogServer, EtherChannel/BVI port, SecurityZone)
     */
    private boolean isDbNodesRelatedToMissingInterface(Set<String> uuidSet) {
        // Label lookup is done once and cached, since it is the same for every call.
        String labels = getInterfaceBaseLabel();
        String query = String.format(FIND_DEPENDENCIES_TO_MISSING_INTERFACE, labels);

        Map<String, Object> params = new HashMap<>(2);
        params.put("targetUuid", uuidSet);

        // These simple class names must match the node labels; keep them in step with the exempt
        // class set.
        List<String> excludeLabels = new ArrayList<>(4);
        excludeLabels.add(SyslogServer.class.getSimpleName());
        excludeLabels.add(EtherChannelInterface.class.getSimpleName());
        excludeLabels.add(BridgeGroupInterface.class.getSimpleName());
        excludeLabels.add(SecurityZone.class.getSimpleName());
        params.put("excludeLabels", excludeLabels);

        Result result = template.query(query, params);
        for(Map<String,Object> row : result) {
            Boolean foundDependent = (Boolean) row.get("r");
            // A null "r" value would throw on unboxing; any single true row is enough to fail.
            if (foundDependent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return a collection with 1 error
     */
    private Collection<MessageData> returnAnError() {
        Collection<MessageData> error = new ArrayList<>();
        error.add(new MessageData("VAL.configDependentOnMissingInterface", new String[] { }));
        return error;
    }

    private String getInterfaceBaseLabel() {
        // Double-checked lazy init: the fast path skips the lock once the label is set.
        if (null != interfaceBaseLabel) {
            return interfaceBaseLabel;
        } else {
            return getInterfaceBaseLabelString();
        }
    }

    private synchronized String getInterfaceBaseLabelString() {
        if (null != interfaceBaseLabel) {
            return interfaceBaseLabel;
        } else {
            final String label = neo4jLabelsProvider.getRelevantLabelsAsString(InterfaceBase.class);
            interfaceBaseLabel = label;
            return label;
        }
    }
}
