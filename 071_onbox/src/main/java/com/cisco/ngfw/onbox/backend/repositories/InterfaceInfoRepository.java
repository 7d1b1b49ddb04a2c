package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Interface info repository. Holds transient/runtime information about
 * interfaces, such as which speed and duplex capabilities are supported, and
 * signals newly added interfaces.
 *
 */
public abstract class InterfaceInfoRepository extends OperationalEntityRepository<InterfaceInfo> {
	@Value("${addNewInterfacesNotify.directory}")
	public String newInterfacesDir;
	@Value("${addNewInterfacesNotify.file}")
	public String newInterfacesFile;
	@Autowired
	ConfigurationEntityRepository configurationEntityRepository;
	@Autowired
	ConfigDispatcherCommunicator cd;
	/**
	 * Timeout in milliseconds passed to each LINA command dispatch.
	 */
	private final Long TIME_OUT = 30000L;
	/**
	 * Matches names like "GigabitEthernet0/1.100": a slash, digits, a dot and digits at the end
	 * mark a subinterface.
	 */
	protected static final String SUBINTF_REGEX = ".*/[0-9]+\\.[0-9]+";
	private static Logger LOGGER = LoggerFactory.getLogger(InterfaceInfoRepository.class);
	protected InterfaceInfo interfaceInfo;
	protected boolean skipNextAdd = false;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.cisco.ngfw.onbox.backend.repositories.EntityRepository#getEntity(
	 * java.lang.String, com.cisco.ngfw.onbox.backend.repositories.RepositoryParam)
	 */
	@Override
	public InterfaceInfo getEntity(String uuid, RepositoryParam<?> param) {
		// Once built, the cached snapshot is returned as is; it is refreshed only when
		// getInterfaceInfo runs again, e.g. from initializeInterfaceInfo.
		if (interfaceInfo != null) {
			return interfaceInfo;
		}
		return getInterfaceInfo();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository#
	 * createEntity(java.lang.Class,
	 * com.cisco.ngfw.onbox.models.OperationalEntity,
	 * com.cisco.ngfw.onbox.backend.repositories.RepositoryParam)
	 */
	@Override
	public InterfaceInfo createEntity(Class<InterfaceInfo> entityClass, InterfaceInfo newObject,
			RepositoryParam param) {
		LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
		throw new ApplicationException("VAL.invalidMethod", new String[0]);
	}

	/**
	 * Rebuilds the runtime interface information and stores it in this
	 * repository.
	 *
	 * @return object containing runtime observable interface properties such as
	 *         which hw names in the LINA config are not tracked in db.
	 */
	protected abstract InterfaceInfo getInterfaceInfo();

	/**
	 * Assesses the interfaces and, if an interface is present but not yet stored
	 * in the db, creates the watched file that triggers adding new interfaces.
	 */
	@PostConstruct
	public void initializeInterfaceInfo() {
		// A LINA timeout leaves no snapshot, so getEntity builds it again on the next read.
		try {
			getInterfaceInfo();
		} catch (IllegalStateException e) {
			LOGGER.error("Interface info not built: " + e.getMessage());
			interfaceInfo = null;
			return;
		}

		// notify app state watcher here on new interfaces added
		if (!StringUtils.isEmpty(newInterfacesDir) && !skipNextAdd) {
			// Relies on getInterfaceInfo having assigned interfaceInfo just above; subclasses must
			// set the field, not only return the value.
			for (InterfaceInfoEntry intf : this.interfaceInfo.getInterfaceInfoList()) {
				// if interface (with hardwarename) is present but does not have an interfaceID
				// associated, alert
				if (intf.getInterfacePresent() != null && intf.getInterfacePresent()
						&& StringUtils.isEmpty(intf.getInterfaceId())) {
					LOGGER.info("newly added interfaces detected, adding to db");
					// Directory and file name are joined without a separator, so the directory
					// value must end with one.
					File watchedFile = new File(newInterfacesDir + newInterfacesFile);
					boolean status = false;
					try {
						status = watchedFile.createNewFile();
					} catch (IOException e) {
						LOGGER.error("IOException occurred while creating file for adding new interfaces");
						LOGGER.error(e.getMessage());
					}
					// createNewFile returns false when the file already exists, so a pending
					// trigger is also logged here as a failure.
					if (!status) {
						LOGGER.error("was not able to create file for addNewInterfaceEvent trigger");
					}
					// One trigger file covers all new interfaces, so the scan stops at the first
					// present entry without an id.
					break;
				}
			}
		} else {
			// The skip flag is consumed by one initialization: it is cleared here so the next run
			// notifies again.
			skipNextAdd = false;
		}
		return;
	}

	/**
	 * Runs the commands on the LINA CLI and returns the output lines
	 */
	public String[] getLinaOutput(List<String> COMMAND) {
		List<String> scannedList = new ArrayList<String>();
		LOGGER.info("Dispatching " + COMMAND.toString() + " command to LINA...");
		try {
			List<LinaCommandResponse> list = cd.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
					ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
					ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, COMMAND, TIME_OUT);
			for (LinaCommandResponse response : list) {
				// Each response may hold many lines; all are flattened into one list in response
				// order.
				try (Scanner scanner = new Scanner(response.getResponse())) {
					while (scanner.hasNext()) {
						String line = scanner.nextLine();
						scannedList.add(line);
					}
				} catch (IllegalStateException ie) {
					LOGGER.error("Error in parsing speeds:" + response.getResponse() + ". Continuing");
				}
			}
		} catch (TimeoutException e) {
			LOGGER.error("Error in parsing commands, runLinaCommand timed out");
			throw new IllegalStateException("runLinaCommand timed out for " + COMMAND, e);
		}
		String[] cliLines = scannedList.toArray(new String[scannedList.size()]);
		return cliLines;

	}

	/**
	 * Set true to suppress the new-interface trigger on the next initialization only.
	 */
	public void setSkipNextAdd(boolean skipNextAdd) {
		this.skipNextAdd = skipNextAdd;
	}
}
