/*
 * Holds one config entity's deploy state, keyed by uuid: the node ids and names of its deployed
 * and deploying versions, the action, the container uuid and an export code. newEntry builds an
 * entry from a deploying/deployed pair after checking the pair's states and that both share a
 * uuid. The entity getters return a held entity when one is set. Otherwise they fetch it by node
 * id through the attached ConfigEntityNeo4jFetcher, adding a batchFetch parameter in batch fetch
 * mode. A fetched entity is not stored back into the fields, so each call fetches again.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Next;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.io.Serializable;
import java.util.Collection;

public class ConfigEntityDeployEntry implements Serializable
{
    private String uuid;
    
    /**
     * Set from the runtime class of the deploying or deployed entity; getModelClassSimpleName
     * throws NullPointerException while it is null.
     */
    private Class<? extends IdEntity> modelClass = null;
    
    // deployed_node is null when action is 'CREATE'.
    private Long deployedNodeId;

    // deploying_node is null when action is 'DEL'.
    private Long deployingNodeId;

    /**
     * newEntry sets this to true exactly when a deploying entity was given.
     */
    private boolean affected;

    /**
     * Left null by newEntry when there is no deploying entity, that is, when only a deployed
     * version exists.
     */
    private ActionType action;
    private String deployedName;
    private String deployingName;

    private boolean userEditable;

    /**
     * Held entity versions; when one is null but its node id is set, the public getter fetches it
     * instead.
     */
    private ConfigEntity deployedEntity;
    private ConfigEntity deployingEntity;
    
    private String containerUuid;
    
    /**
     * Code set by newEntry: 0 when the model class is not ExportToSqlite, 1 when it is, and 2 when
     * it also reports needsExtraChecks.
     */
    private int exportToSqlite;
    
    private boolean saveEntitiesToSqlite = true;
    
    private boolean inBatchFetchMode = false;
    
    /**
     * Used only by the entity getters when no entity is held and a node id is set; if it is
     * missing, that fetch throws NullPointerException.
     */
    private ConfigEntityNeo4jFetcher configEntityNeo4jFetcher = null;

    public ConfigEntityDeployEntry() {}
    
    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * The cast to the caller's T is unchecked, so a mismatched T only fails with
     * ClassCastException where the class is later used as T.
     */
    @SuppressWarnings("unchecked")
    public <T extends IdEntity> Class<T> getModelClass()
    {
        return (Class<T>) modelClass;
    }

    public void setModelClass(Class<? extends IdEntity> modelClass)
    {
        this.modelClass = modelClass;
    }

    public String getModelClassSimpleName()
    {
        return modelClass.getSimpleName();
    }

    public Long getDeployedNodeId()
    {
        return deployedNodeId;
    }

    public void setDeployedNodeId(Long deployedNodeId)
    {
        this.deployedNodeId = deployedNodeId;
    }

    public Long getDeployingNodeId()
    {
        return deployingNodeId;
    }

    public void setDeployingNodeId(Long deployingNodeId)
    {
        this.deployingNodeId = deployingNodeId;
    }

    public boolean isAffected()
    {
        return affected;
    }

    public void setAffected(boolean affected)
    {
        this.affected = affected;
    }

    public ActionType getAction()
    {
        return action;
    }

    public void setAction(ActionType action)
    {
        this.action = action;
    }

    public String getDeployedName()
    {
        return deployedName;
    }

    public void setDeployedName(String deployedName)
    {
        this.deployedName = deployedName;
    }

    public String getDeployingName()
    {
        return deployingName;
    }

    public void setDeployingName(String deployingName)
    {
        this.deployingName = deployingName;
    }

    public boolean isUserEditable()
    {
        return userEditable;
    }

    public void setUserEditable(boolean userEditable)
    {
        this.userEditable = userEditable;
    }
    
    /**
     * Returns a one-entry params object with batchFetch set to TRUE in batch fetch mode, and null
     * otherwise.
     */
    private ConfigEntityNeo4jFetcher.FetcherParams getFetcherParams()
    {
        if (inBatchFetchMode) {
            ConfigEntityNeo4jFetcher.FetcherParams params = new ConfigEntityNeo4jFetcher.FetcherParams(1);
            params.put("batchFetch", Boolean.TRUE);
            return params;
        }
        return null;
    }

    /**
     * Resolution order: the held entity, then a fetch by deployedNodeId, then null when neither is
     * set, as for a created entity.
     */
    public ConfigEntity getDeployedEntity()
    {
        if (null != deployedEntity) {
            return deployedEntity;
        }
        
        if (null != deployedNodeId) {
            return configEntityNeo4jFetcher.fetchConfigEntityByNodeId(deployedNodeId, getFetcherParams());
        }
        
        return null;
    }

    public void setDeployedEntity(ConfigEntity deployedEntity)
    {
        this.deployedEntity = deployedEntity;
    }

    /**
     * Same order as getDeployedEntity, using deployingNodeId, so an entry for a deletion with no
     * held deploying entity returns null.
     */
    public ConfigEntity getDeployingEntity()
    {
        if (null != deployingEntity) {
            return deployingEntity;
        }
        
        if (null != deployingNodeId) {
            return configEntityNeo4jFetcher.fetchConfigEntityByNodeId(deployingNodeId, getFetcherParams());
        }
        
        return null;
    }

    public void setDeployingEntity(ConfigEntity deployingEntity)
    {
        this.deployingEntity = deployingEntity;
    }
    
    public String getContainerUuid()
    {
        return containerUuid;
    }

    public void setContainerUuid(String containerUuid)
    {
        this.containerUuid = containerUuid;
    }

    // only for internal usage
    protected ConfigEntity getDeployingEntityField()
    {
        return deployingEntity;
    }
    
    protected ConfigEntity getDeployedEntityField()
    {
        return deployedEntity;
    }
    
    protected ConfigEntity getDeployingOrDeployedEntityField()
    {
        return deployingEntity != null ? deployingEntity : deployedEntity;
    }
    
    /**
     * Despite the boolean-style name, returns the 0/1/2 export code.
     */
    public int isExportToSqlite()
    {
        return exportToSqlite;
    }

    public void setExportToSqlite(int exportToSqlite)
    {
        this.exportToSqlite = exportToSqlite;
    }

    /**
     * Picks the side by node id rather than by held entity: any deploying node id selects the
     * deploying side, even when only the deployed entity is held.
     */
    public ConfigEntity getDeployingOrDeployedEntity()
    {
        if (deployingNodeId != null) {
            return getDeployingEntity();
        }
        
        return getDeployedEntity();
    }
    
    public Long getDeployingOrDeployedNodeId()
    {
        return deployingNodeId != null ? deployingNodeId : deployedNodeId;
    }

    public ConfigEntityNeo4jFetcher getConfigEntityNeo4jFetcher()
    {
        return configEntityNeo4jFetcher;
    }

    public void setConfigEntityNeo4jFetcher(ConfigEntityNeo4jFetcher configEntityNeo4jFetcher)
    {
        this.configEntityNeo4jFetcher = configEntityNeo4jFetcher;
    }

    public boolean isSaveEntitiesToSqlite()
    {
        return saveEntitiesToSqlite;
    }

    public void setSaveEntitiesToSqlite(boolean saveEntitiesToSqlite)
    {
        this.saveEntitiesToSqlite = saveEntitiesToSqlite;
    }

    public boolean isInBatchFetchMode()
    {
        return inBatchFetchMode;
    }

    public void setInBatchFetchMode(boolean inBatchFetchMode)
    {
        this.inBatchFetchMode = inBatchFetchMode;
    }

    // create and fill up ConfigEntityDeployEntry
    public static ConfigEntityDeployEntry newEntry(ConfigEntity deployingEntity, ConfigEntity deployedEntity, ConfigEntityNeo4jFetcher configEntityNeo4jFetcher)
    {
        if (deployingEntity != null && deployingEntity.getObjectState() != ObjectState.DEPLOYING) {
            throw new IllegalArgumentException("Param deployingEntity has unexpected state " + deployingEntity.getObjectState());
        }
        if (deployedEntity != null && deployedEntity.getObjectState() != ObjectState.DEPLOYED) {
            throw new IllegalArgumentException("Param deployedEntity has unexpected state " + deployedEntity.getObjectState());
        }

        if (deployingEntity != null && deployedEntity != null && !deployingEntity.getUuid().equals(deployedEntity.getUuid())) {
            throw new IllegalArgumentException("Param deployingEntity and deployedEntity have different uuid");
        }

        if (deployingEntity == null && deployedEntity == null) {
            throw new IllegalArgumentException("Param deployingEntity and deployedEntity are both null");
        }
        
        ConfigEntityDeployEntry entry = new ConfigEntityDeployEntry();
        entry.setConfigEntityNeo4jFetcher(configEntityNeo4jFetcher);
        
        ConfigEntity deployingOrDeployed = deployingEntity != null ? deployingEntity : deployedEntity;

        entry.setUuid(deployingOrDeployed.getUuid());
        entry.setModelClass(deployingOrDeployed.getClass());
        entry.setDeployedNodeId(deployedEntity == null ? null : deployedEntity.getNodeId());
        entry.setDeployingNodeId(deployingEntity == null ? null : deployingEntity.getNodeId());
        // True whenever a deploying version exists, whatever its action.
        entry.setAffected(deployingEntity != null);
        entry.setAction(deployingEntity == null ? null : 
            (deployingEntity.getPredecessor() == null ? ActionType.CREATE : deployingEntity.getPredecessor().getAction())
        );
        // if this object is sub object(contained object) of other object, change action from CREATE to CREATE_CONTAINED
        if (deployingOrDeployed instanceof ContainedObject) {
            if (entry.getAction() == ActionType.CREATE) {
                entry.setAction(ActionType.CREATE_CONTAINED);
            }
        }

        entry.setDeployedName(deployedEntity == null ? null : deployedEntity.getName());
        entry.setDeployingName(deployingEntity == null ? null : deployingEntity.getName());
        entry.setUserEditable(deployingOrDeployed.userEditable());
        
        entry.setDeployedEntity(deployedEntity);
        entry.setDeployingEntity(deployingEntity);
        
        // Takes the first container uuid found on the deploying version's next relations and falls
        // back to the deployed version's; it stays null for entities that are not ContainedObject.
        String containerUuid = null;
        if (deployingOrDeployed instanceof ContainedObject) {
            if (deployingEntity != null) {
                containerUuid = getContainerUuid((ContainedObject)deployingEntity);
            }
            if (containerUuid == null) {
                if (deployedEntity != null) {
                    containerUuid = getContainerUuid((ContainedObject)deployedEntity);
                }
            }
        }
        entry.setContainerUuid(containerUuid);
        
        // Chooses the export code from the deploying version when present, otherwise from the
        // deployed one: 2 if needsExtraChecks is true, 1 otherwise, and 0 when the class is not
        // ExportToSqlite.
        if (ExportToSqlite.class.isAssignableFrom(deployingOrDeployed.getClass())) {
            if (((ExportToSqlite) deployingOrDeployed).needsExtraChecks()) {
                entry.setExportToSqlite(2);
            } else {
                entry.setExportToSqlite(1);
            }
        } else {
            entry.setExportToSqlite(0);
        }
        
        return entry;
    }

    /**
     * Scans the next relationships in collection order and returns the first non-null container
     * uuid; it returns null when the collection is null, empty or has no container uuid.
     */
    static public String getContainerUuid(ContainedObject containedObject)
    {
        Collection<Next> nexts = containedObject.getNextRelationships();
        String cUuid = null;
        if (nexts != null) {
            for (Next next: nexts) {
                cUuid = next.getContainerUuid();
                if (cUuid != null) {
                    return cUuid;
                }
            }
        }
        return null;
    }
}
