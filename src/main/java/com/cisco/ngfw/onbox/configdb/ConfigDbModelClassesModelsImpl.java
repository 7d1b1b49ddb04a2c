package com.cisco.ngfw.onbox.configdb;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.RBACResource;
import com.cisco.ngfw.onbox.models.RBACResourceBase;
import com.cisco.ngfw.onbox.models.RBACResourceGroup;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.relations.Next;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigDbModelClassesModelsImpl implements ConfigDbModelClasses {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigDbModelClassesModelsImpl.class);
    
    /**
     * SmartCli, FlexConfig and RBACResource have references to specified classes that are not 
     * actual Identities in config db, but have a mapping to Identity instead.
     * 
     * @return map of the from [class][classWithReferenceToClass] ->  [returned class list]
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Map<Class, Map<Class, Class[]>>  getClassRefReplacementMap() {
        // The outer key is the class holding the reference. The inner map takes the referenced
        // class to the classes that replace it.
        Map<Class, Map<Class, Class[]>> refClassReplacementMap = new HashMap<>(); 
        //"fromClassReplacement" "classThatReferencesFromClass" "[toClassReplacements]"
        //Flexconfig configuration.
       
            Collection<Class> entityVariableTypes = VariableType.allSupportedEntityVarClasses();
            // The Class array is sized to the collection, so toArray fills it in place.
            Class[] classArray = entityVariableTypes.toArray(new Class[entityVariableTypes.size()]);
            Map<Class, Class[]> classMap = new HashMap<Class, Class[]>(1);
            classMap.put(ConfigEntity.class, classArray);
            // FlexConfigObject and SmartCLI share the same inner map instance, so changing one
            // changes the other.
            refClassReplacementMap.put(FlexConfigObject.class, classMap);
            refClassReplacementMap.put(SmartCLI.class, classMap);
            
            Map<Class, Class[]> rbacMap = new HashMap<Class, Class[]>(1);
            // An empty replacement array means references to RBACResourceBase map to no classes.
            rbacMap.put(RBACResourceBase.class, new Class[0]);
            refClassReplacementMap.put(RBACResource.class, rbacMap);
        
        return refClassReplacementMap;
    }

    @Override
    public void processSortedClasses(List<Class> sortedClasses) {
        // Removing first and then inserting at index 0 keeps SerializationKey from appearing twice
        // and makes it first in the order.
        sortedClasses.remove(SerializationKey.class);
        sortedClasses.add(0, SerializationKey.class);
        
        // move SSL certificate to end
        sortedClasses.remove(WebUICertificate.class);
        sortedClasses.add(WebUICertificate.class);
        
        // move DeployedConfigChecksum to end
        sortedClasses.remove(DeployedConfigChecksum.class);
        sortedClasses.add(DeployedConfigChecksum.class);
    }
    
    /**
     * Gets a list of all uuids of the references, that this entity has to any other entity.
     */
    @Override
    public Collection<String> getOneToManyReferenceUuids(IdEntity idEntity) {
        // Returns null, not an empty list, for unmatched types and for RBAC entities with no
        // children. NetworkObjectGroup always gets a list, even an empty one.
        List<String> refUuids = null;
        if (idEntity instanceof RBACResource) {
            RBACResource resource = (RBACResource) idEntity;
            if (resource.getDependentResources() != null && resource.getDependentResources().size() > 0) {
                refUuids = new ArrayList<>(resource.getDependentResources().size());
                for (RBACResourceBase child : resource.getDependentResources()) {
                    // if its a child resource, add the uuid
                    if (child instanceof RBACResource) {
                        refUuids.add(child.getUuid());
                    }
                }
            }
        }
        else if (idEntity instanceof RBACResourceGroup) {
            RBACResourceGroup resourceGroup = (RBACResourceGroup) idEntity;
            if (resourceGroup.getResources() != null && resourceGroup.getResources().size() > 0) {
                refUuids = new ArrayList<>(resourceGroup.getResources().size());
                for (RBACResourceBase child : resourceGroup.getResources()) {
                    // if its a child group, add the uuid
                    if (child instanceof RBACResourceGroup) {
                        refUuids.add(child.getUuid());
                    }
                }
            }
        }
        else if (idEntity instanceof NetworkObjectGroup) {
            // No null check here, so a null network object list throws.
            refUuids = new ArrayList<>();
            // Only nested groups are kept. Plain network objects are dropped.
            refUuids.addAll(((NetworkObjectGroup) idEntity).getNetworkObjects().stream()
                    .filter(NetworkObjectGroup.class::isInstance)
                    .map(IdEntity::getUuid)
                    .collect(Collectors.toList()));
        }
        else if(idEntity instanceof IntrusionPolicy) {
        	IntrusionPolicy policy = (IntrusionPolicy)idEntity;
        	if(null != policy.getBasePolicy()) {
                 refUuids = new ArrayList<>();
                 refUuids.add(policy.getBasePolicy().getUuid());
        	}
        }
        return refUuids;
    }

    /**
     * Gets the uuid of any one ( there cannot be more than 1) ContainedObject nodes.
     */
    @Override
    public String getOneToOneReferenceUuid(IdEntity idEntity) {
        // Returns null for any entity that is not a ContainedObject, or that has no next
        // relationship.
        if (idEntity instanceof ContainedObject) {
            ContainedObject co = (ContainedObject) idEntity;
            // If the ContainedObject has some reference saved
            List<Next> nexts = co.getNextRelationships();
            if (nexts != null && nexts.size() > 0) {
                // this is imposible scenario
                if (nexts.size() > 1) {
                    LOGGER.error("ContainedObject has {} next nodes: {}", nexts.size(), co);
                    throw new IllegalStateException("A ContainedObject should not have more than one Next nodes: " + co);
                }
                // The ContainedObject is pointing to some other object. Get the uuid of the other object
                return nexts.iterator().next().getEnd().getUuid();
            }
        }
        return null;
    }
}
