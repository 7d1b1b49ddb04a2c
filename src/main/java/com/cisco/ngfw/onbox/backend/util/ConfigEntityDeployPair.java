/*
 * Pairs the deploying and deployed versions of a config entity; the constructor rejects two nulls,
 * but unlike newEntry it checks neither state nor uuid.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.ConfigEntity;

public class ConfigEntityDeployPair
{
    private ConfigEntity deployingEntity;
    private ConfigEntity deployedEntity;


    public ConfigEntityDeployPair(ConfigEntity deployingEntity, ConfigEntity deployedEntity)
    {
        super();

        if (deployingEntity == null && deployedEntity == null) {
            throw new IllegalArgumentException("Both deployingEntity and deployedEntity are null!");
        }

        this.deployingEntity = deployingEntity;
        this.deployedEntity = deployedEntity;
    }
    
    public ConfigEntity getDeployingEntity()
    {
        return deployingEntity;
    }

    public ConfigEntity getDeployedEntity()
    {
        return deployedEntity;
    }

    /**
     * Never returns null, because the fields have no setters and the constructor refuses two
     * nulls.
     */
    public ConfigEntity getDeployingOrDeployedEntity()
    {
        return deployingEntity != null ? deployingEntity : deployedEntity;
    }
}
