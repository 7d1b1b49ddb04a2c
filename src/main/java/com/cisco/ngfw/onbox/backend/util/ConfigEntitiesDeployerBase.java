/*
 * Abstract base for deployers of configuration entities that gives subclasses field-injected
 * access to the entity, configuration, management and deployment repositories, plus a fixed set of
 * model classes held in skipMetadataSet.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.TrafficUser;
import com.cisco.ngfw.onbox.models.TrafficUserGroup;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConfigEntitiesDeployerBase {
    private static Logger logger = LoggerFactory.getLogger(ConfigEntitiesDeployerBase.class);

    /**
     * The classes are listed once here, and the static set below is filled from this array when
     * the class loads, so adding a class here is enough to put it in the set.
     */
    private static final Class[] skipMetadata = new Class[] {
            Application.class,
            ApplicationTag.class,
            ApplicationCategory.class,
            Country.class,
            Continent.class,
            TrafficUser.class,
            TrafficUserGroup.class,
            IntrusionRule.class,
            SRUIntrusionPolicy.class,
            FlowBit.class
    };

    /**
     * Filled by an instance initializer of an anonymous HashSet subclass. Lookups compare Class
     * objects, so a subclass of a listed class is not a member unless it is listed itself.
     */
    private final static HashSet<Class> skipMetadataSet = new HashSet<Class>() {{
        for (Class classToBeSkipped: skipMetadata) {
            add(classToBeSkipped);
        }
    }};

    @Autowired
    protected EntityRepository entityRepository;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    /**
     * These getters return the injected repositories, which stay null until the container has
     * injected this bean.
     */
    public ConfigurationEntityRepository getConfigurationEntityRepository() {
        return configurationEntityRepository;
    }

    public ManagementEntityRepository getManagementEntityRepository() {
        return managementEntityRepository;
    }

}
