/*
 * Reads and writes interface (port) configuration on the SSP platform, mapping between the onbox
 * OnboxInterfaceWrapper (a list of InterfaceBase) and the SSP Ports model. Fetches go through a
 * PortsRepo built per call by RetrofitUtils. Writes serialise a wrapper to JSON and hand it either
 * to APIService.replaceObjects or to the inherited replaceObjects. deleteAllPortChannels queries
 * for port channels, pushes the current onbox interface config, then queries again to confirm none
 * remain. disableInterfaces fetches the interface list, switches off physical interfaces not named
 * in an allow set, and pushes the list back.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.ssp.models.OnboxInterfaceWrapper;
import com.cisco.ngfw.onbox.ssp.models.PortChannel;
import com.cisco.ngfw.onbox.ssp.models.PortTypes;
import com.cisco.ngfw.onbox.ssp.models.Ports;
import com.cisco.ngfw.onbox.ssp.repos.PortsRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InterfaceBaseService  extends BaseService<OnboxInterfaceWrapper, Ports> {

	private static Logger logger = LoggerFactory.getLogger(InterfaceBaseService.class);
    @Autowired
    RetrofitUtils retrofitUtils;
    
    @Autowired
    APIService apiService;
    
    @PostConstruct
    public void initializePortsService() {
        createConverterFactory(OnboxInterfaceWrapper.class, Ports.class);
    }
    
    /**
     * Merge level reported to the base class through getSSPConfigMergeLevel.
     */
    private final int mergeLevel = 1;
    
    private PortsRepo getPortsRepo() {
        return retrofitUtils.getRetrofit(PortsRepo.class, OnboxInterfaceWrapper.class, ngfwJsonConverter, true); 
    }
   
    @Override
    protected OnboxInterfaceWrapper getObjectImpl() throws IOException {
    	return retrofitUtils.execute(getPortsRepo().getObject()).body();
    }
    
    @Override
    protected Ports getSSPObjectFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getPortsRepo().getSSPObjectFromChassis()).body();
    }
    
    @Override
    protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getPortsRepo().getJsonNodeFromChassis()).body();
    }
    
    public String interfacesToJson(List<InterfaceBase> interfaceBases){
    	// Wraps the caller's list so it serialises through the same objectToJson path as a wrapper
    	// fetched from the repo.
    	OnboxInterfaceWrapper onboxInterfaceWrapper = new OnboxInterfaceWrapper();
    	onboxInterfaceWrapper.setInterfaceBaseList(interfaceBases);
    	return objectToJson(onboxInterfaceWrapper);
    }
    
    public List<InterfaceBase> getInterfaces(){
         // Uses the inherited getObject, which does not declare IOException, unlike the Impl
         // method below.
         return getObject().getInterfaceBaseList();
    }
    
    // The port channels the chassis reports under its ports
    public List<PortChannel> getPortChannels() throws IOException {
        List<PortChannel> portChannels = new ArrayList<>();
        // Flattens the port channels of every fabricEthLan entry. A null Ports, a null
        // fabricEthLan or entries with no channels add nothing, so the result is an empty list,
        // never null; for example, two entries with 2 channels and none give a list of 2.
        Ports ports = getSSPObjectFromChassisImpl();
        if (ports != null && ports.getFabricEthLan() != null) {
            for (PortTypes portTypes : ports.getFabricEthLan()) {
                if (portTypes.getFabricEthLanPc() != null) {
                    portChannels.addAll(portTypes.getFabricEthLanPc());
                }
            }
        }
        return portChannels;
    }

    public boolean deleteAllPortChannels() throws IOException {
        logger.debug("Deleting port channels on ssp side");
        String returnedJson;
        try {
            // StringUtils.isEmpty is true for both null and "", so either answer means there are
            // no port channels; the method then returns false without writing anything.
            returnedJson = apiService.getSSPObjectJsonFromChassis(Arrays.asList(new String[] { "ports/pc" }));
            if (StringUtils.isEmpty(returnedJson)) {
                logger.debug("Port channels do not exist on ssp side... nothing to delete");
                return false;
            } else {
                logger.debug("Port channels exist on ssp side");
            }
        } catch (IOException e) {
            logger.error("Cannot retrieve port channels on ssp side");
            // Rethrown after logging so callers still see the IOException.
            throw e;
        }

        try {
            // Replaces the SSP config with the onbox interface wrapper fetched now; success is
            // judged only by the follow-up query.
            OnboxInterfaceWrapper onboxIntfWrapper = getObjectImpl();
            returnedJson = objectToJson(onboxIntfWrapper);

            apiService.replaceObjects(returnedJson);
            returnedJson = apiService.getSSPObjectJsonFromChassis(Arrays.asList(new String[] { "ports/pc" }));
            // Any port-channel JSON left after the replace raises ApplicationException, which is
            // not an IOException and so passes through the catch below unchanged.
            if (!StringUtils.isEmpty(returnedJson)) {
                logger.error("Error while deleting port channels on SSP side");
                throw new ApplicationException("Error while deleting port channels on SSP side", new String[] {});
            } else {
                logger.debug("Port channels successfully deleted on SSP side");
            }

        } catch (IOException exp) {
            logger.error("Exception occured while deleting Port channels on SSP side : " + exp);
            throw exp;
        }
        
        // Reached only when port channels existed and the second query came back empty.
        return true;
    }
    
    public void applyConfig(List<InterfaceBase> interfaceBases) {
        // Pushes through APIService, whereas disableInterfaces uses the inherited replaceObjects.
        apiService.replaceObjects(interfacesToJson(interfaceBases));
    }
    
    // Disables all physical data interfaces on the SSP side
    public boolean disableInterfaces() {
    	// An empty allow set means every physical interface in the list gets disabled.
    	return disableInterfaces(Collections.emptySet());
    }

    // Disables the physical data interfaces on the SSP side, except those whose hardware name is given
    public boolean disableInterfaces(Set<String> hardwareNamesToStayEnabled) {
    	try {
    		OnboxInterfaceWrapper onboxInterfaceWrapper = getObjectImpl();
    		List<InterfaceBase> intfBaseList = onboxInterfaceWrapper.getInterfaceBaseList();
    		// With no interfaces nothing is sent and the result is false.
    		if (intfBaseList.isEmpty()) return false;
    		logger.info("disabling all data interfaces");
    		for (InterfaceBase intfBase : intfBaseList) {
    			// Only PhysicalInterface instances are touched, so other InterfaceBase subtypes
    			// keep their state. Interfaces whose hardware name is in the set are left as they
    			// were, not switched on; for example, with one name in the set and three physical
    			// interfaces, two are set to disabled.
    			if(intfBase instanceof PhysicalInterface && !hardwareNamesToStayEnabled.contains(intfBase.getHardwareName())) {
    				intfBase.setEnabled(false);
    			}
			}
    		String json = interfacesToJson(intfBaseList);
    		replaceObjects(json);
    		return true;
    	} catch (IOException ioe) {
            logger.error("Error disabling interfaces", ioe);
            // IOException is wrapped in ApplicationException with the cause kept.
            throw new ApplicationException("Disableinterfaces on SSP side failed", ioe, new String[] {});
        } 
    }
    
	@Override
	public String getDnOfSSPObject() {
	    return "dn=ports";
	}

	@Override
	public Integer getSSPConfigMergeLevel() {
	    return mergeLevel;
	}

	@Override
	public String getSSPOtherKeysToReplace() {
	    // Returns null rather than throwing, so callers get no extra keys.
	    return null;
	}

}
