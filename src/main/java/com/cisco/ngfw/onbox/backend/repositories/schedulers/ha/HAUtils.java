/*
 * Answers whether HA is set up on this device and which interface uuids it uses, reading the HA
 * configuration from the configuration repository whenever the caller passes null.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.ha;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HAUtils {

    private static final Logger logger = LoggerFactory.getLogger(HAUtils.class);

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * True only when a configuration exists, has a node role and is in DEPLOYED state; a null
     * argument is replaced by a repository lookup.
     */
    public boolean isHAConfigured(HAConfiguration haConfig) {
        if(null == haConfig)
            haConfig = getHAConfiguration();

        if (null != haConfig && null != haConfig.getNodeRole() && ObjectState.DEPLOYED == haConfig.getObjectState()) {
            logger.debug("Current device's HA NodeRole is: " + haConfig.getNodeRole());
            return true;
        }
        return false;
    }

    public Set<String> getInterfaceUuidsUsedInHA(HAConfiguration haConfig)
    {
        // Returns null, not an empty set, when HA is not configured.
        if(!isHAConfigured(haConfig))
            return null;

        // The lookup inside isHAConfigured changed only its own copy of the parameter, so a null
        // argument needs a second lookup here.
        if(null == haConfig)
            haConfig = getHAConfiguration();

        Set<String> haInterfaceUuids = null;

        if(null != haConfig)
        {
            // A set, so when failover and stateful failover share one interface the result holds a
            // single uuid.
            haInterfaceUuids = new HashSet<String>();
            haInterfaceUuids.add( haConfig.getFailoverInterface().getUuid());
            haInterfaceUuids.add( haConfig.getStatefulFailoverInterface().getUuid());
            logger.debug("Interfaces used in HA :"+haInterfaceUuids.size());
        }

        return haInterfaceUuids;
    }

    public HAConfiguration getHAConfiguration()
    {
        EntityList<HAConfiguration> haConfigsCollection = this.configurationEntityRepository.getAll(HAConfiguration.class,new RepositoryParam());

        // Takes the first entity the collection yields; null when the repository returns nothing
        // or an empty list.
        if(null != haConfigsCollection && haConfigsCollection.getCount() >0)
            return haConfigsCollection.getEntities().iterator().next();
        else
            return null;
    }
}
