package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.BackendModelParserFactory;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigDataHolder;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.StringArrayReader;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Handles creation of the watched notification file by creating entities for interfaces the
 * backend reports as present but not yet in the config.
 */
@Component
@Qualifier("addIntf")
public class AddNewInterfacesEvent implements HandleChangeEvent { 

	@Autowired InterfaceInfoRepository interfaceInfoRepo;
	@Autowired ConfigurationEntityService configEntityService;
	@Autowired BackendModelParserFactory parserFactory;
	
    @Value("${addNewInterfacesNotify.directory}")
    public String newInterfacesDir;
    
    @Value("${addNewInterfacesNotify.file}")
    public String newInterfacesFile;
    
    private static Logger LOGGER = LoggerFactory.getLogger(AddNewInterfacesEvent.class);

	@Override
	public String getPathOfFileToBeWatched() {
		// Plain concatenation, so the directory property must end with a path separator or the
		// file name is glued onto the directory name.
		return newInterfacesDir + newInterfacesFile;
	}

	@Override
	public boolean isMonitoringForCreation() {
		return true;
	}

	/**
	 * Returns false if any interface failed to be added; the watched file is deleted either way,
	 * so a failed run is not retried by the same file.
	 */
	@Override
	public boolean respondtoEvent(File f) {
		boolean isSuccessful = true;
		List<PhysicalInterface> physicalInterface = new ArrayList<>();
		try {
			LOGGER.debug("adding missing interfaces");
			physicalInterface = addMissingInterfaces();
		}
		catch(Exception e){
			LOGGER.error("adding missing interfaces failed");
			LOGGER.error(ExceptionUtils.getStackTrace(e));
			isSuccessful = false;
		}
		finally {
			// Stays empty when addMissingInterfaces throws, because the assignment never
			// completes, so interfaces created before the failure do not trigger a re-initialize.
			if (physicalInterface.size() > 0) {
				//re-initialize the interface info after new interfaces were created
				interfaceInfoRepo.setSkipNextAdd(true);
				interfaceInfoRepo.initializeInterfaceInfo();
			}
			File watchedFile = new File(getPathOfFileToBeWatched());
			if (watchedFile.exists()) {
				//delete the file we're watching
				watchedFile.delete();
			}else {
				LOGGER.warn("expected addNewInterface file to exist but did not");
			}
		}
		return isSuccessful;
	}
	
	/**
	 * this method will poll the backend for any interfaces in the system response that
	 * are not present in the config
	 * if those are found, it will ask for more info about the interfaces from lina
	 * the info will be used to create the entityModel object
	 * @return list of created interfaces
	 * @throws ParseConfigException from parsing the lina output
	 * @throws ModelDataConstructIf.ModelConstructError from building the interface model
	 * @throws NGFWApplicationException from creating the interface entity
	 */
	public List<PhysicalInterface> addMissingInterfaces() throws ParseConfigException, ModelDataConstructIf.ModelConstructError, NGFWApplicationException {
		// Zero reference levels and an internal source, since only the flat entry list is read
		// here.
		RepositoryParam param = new RepositoryParam()
				.numRefLevels(0)
				.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
		InterfaceInfo interfaceInfo = interfaceInfoRepo.getEntity(null, param);
		List<PhysicalInterface> createdIntfs = new ArrayList<>();
		// No interface info means nothing to compare against, so an empty list is returned and no
		// re-initialize happens.
		if (interfaceInfo == null) {
			return createdIntfs;
		}

		for (InterfaceInfoEntry entry : interfaceInfo.getInterfaceInfoList())
		{

			//check if this is a new interface
			if(entry.getInterfacePresent() && StringUtils.isEmpty(entry.getInterfaceId())) {
				//get the cli output
				LOGGER.info("need to add " + entry.getHardwareName() + " to interfaces");
				
				List<String> command = new ArrayList<String>(1);
				command.add("show run interface " + entry.getHardwareName());
				
				String[] cliLines = interfaceInfoRepo.getLinaOutput(command);
				StringArrayReader cliReader = new StringArrayReader(cliLines);
					
				//parse it
				ConfigDataHolder configDataHolder = parserFactory.parseCliLines(cliReader);
				// The cast assumes the parsed output holds a physical interface with this hardware
				// name; any other result throws and stops the loop for the remaining entries.
				PhysicalInterface newInterface = (PhysicalInterface) configDataHolder.getInterfaceByHardwareName(entry.getHardwareName());
				//make a guess about what the default interface speed type should be
				newInterface.setSpeedType(InterfaceSpeedType.getHighestSpeedAvailable(entry.getSpeedCapability()));
				//create the entity in the backend
				ServiceParam serviceParam = new ServiceParam().numRefLevels(0);
				// The returned entity replaces the local one so the list holds what the backend
				// created.
				newInterface = configEntityService.create(PhysicalInterface.class, newInterface, serviceParam);
				LOGGER.info("created interface " + entry.getHardwareName());
				createdIntfs.add(newInterface);
			}
		}
		return createdIntfs;
	}

}
