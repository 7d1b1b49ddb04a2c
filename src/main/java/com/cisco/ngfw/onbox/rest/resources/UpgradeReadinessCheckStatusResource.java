package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.utils.UpgradeReadinessUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.UpgradeReadinessCheckStatus;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each request its own instance, so the command line and process fields are
 * not shared between requests.
 */
@Component
@Scope("prototype")
public class UpgradeReadinessCheckStatusResource extends OperationalEntityReadOnlyResource<UpgradeReadinessCheckStatus> {

	@Autowired
	UpgradeReadinessUtils upgradeReadinessUtils;

	private static final String UPGRADE_STATUS_CMD[] = {
			"sudo", "/usr/bin/python3", Utils.relocateFile("/ngfw/usr/local/sf/bin/fdm_upgrade_status.py") }; // TODO: get python path from spring

	private String scriptFile = Utils.relocateFile("/ngfw/usr/local/sf/bin/fdm_upgrade_status.py"); // TODO: get from spring

	private String[] cli = UPGRADE_STATUS_CMD;

	private Process process = null;

	/**
	 * Logger reference.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeReadinessCheckStatusResource.class);

	/**
	 * Returns Upgrade Readiness Status object with a given uuid.
	 */
	@Override
	protected UpgradeReadinessCheckStatus getEntity(Class<UpgradeReadinessCheckStatus> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
		setReadinessCheckCli();
		LOGGER.info("UpgradeStatusResource.getEntity: entered");
		UpgradeReadinessCheckStatus result = getUpgradeStatusWithUuid(uuid);
		LOGGER.info("UpgradeStatusResource.getEntity: leaving");
		return result;
	}

	// The readiness script's command line for the package named in the upgrade file.
	private void setReadinessCheckCli() throws NGFWApplicationException {
		setCli(new String[] {
				"sudo", upgradeReadinessUtils.getPythonPath(), getScriptFile(), "-u",
				upgradeReadinessUtils.getPackageNameFromUpgradeFile() });
	}

	/**
	 * Returns the list of all the Upgrade Readiness Status objects.
	 */
	protected EntityList<UpgradeReadinessCheckStatus> getEntities(Class<UpgradeReadinessCheckStatus> entityClass, Collection<String> sortBy, Long skip, Long limit,
			ServiceParam serviceParam) throws NGFWApplicationException {

		// The command line is rebuilt on every list request so the package name from the upgrade
		// file is read fresh; getEntity does the same.
		setReadinessCheckCli();
		LOGGER.info("UpgradeStatusResource.getEntities: entered");
		EntityList<UpgradeReadinessCheckStatus> result = new EntityList<UpgradeReadinessCheckStatus>();
		ArrayList<UpgradeReadinessCheckStatus> usList = readUpgradeStatusList();
		result.setEntities(usList);
		result.setCount(usList.size());
		LOGGER.info("UpgradeStatusResource.getEntities: leaving");
		return result;
	}

	/**
	 * Find the Upgrade Readiness Status object with the given uuid
	 * 
	 * @param uuid
	 * @return Entity object
	 */
	public UpgradeReadinessCheckStatus getUpgradeStatusWithUuid(String uuid) {
		ArrayList<UpgradeReadinessCheckStatus> usList = readUpgradeStatusList();

		UpgradeReadinessCheckStatus result = null;

		for (int i = 0; i < usList.size(); i++) {
			UpgradeReadinessCheckStatus entry = usList.get(i);

			// Matching ignores case; the first matching entry wins and null is returned when none
			// matches.
			if (entry.getUuid().equalsIgnoreCase(uuid)) {
				result = entry;
				break;
			}
		}

		return result;
	}

	/**
	 * Read the upgrade readiness check status list from upgrade status python
	 * script
	 * 
	 * @return the upgrade readiness check status list
	 */
	private ArrayList<UpgradeReadinessCheckStatus> readUpgradeStatusList() {

		String json = null;
		try {
			// An IOException from starting or reading the script becomes an HTTP 500
			// ResourceException.
			json = upgradeReadinessUtils.readJsonFromScript(getScriptFile(), getProcess());
		} catch (IOException e) {
			LOGGER.error("Failed to run upgrade status script.");
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
		}

		// A null result from the script is read as an empty list, so callers get zero entries
		// instead of a parse failure.
		if (json == null) {
			json = "[]";
		}

		json = json.trim();

		// Output that is only whitespace also becomes "[]", since trimming leaves an empty string
		// that would not parse as JSON.
		if (json.length() == 0) {
			json = "[]";
		}

		return upgradeReadinessUtils.getReadinessCheckStatusFromJSONString(json);
	}

	/**
	 * Overrides the script file, command line and process used to read the status.
	 */
	protected void setScriptFile(String scriptFile) {
		this.scriptFile = scriptFile;
	}

	protected void setCli(String[] cli) {
		// The array is cloned so later changes to the caller's array do not alter the command that
		// gets run.
		this.cli = cli.clone();
	}

	protected void setProcess(Process process) {
		this.process = process;
	}

	private String getScriptFile() {
		return this.scriptFile;
	}

	private String[] getCli() {
		return this.cli;
	}

	/**
	 * A preset process is returned as is and reused; otherwise a new process is started from the
	 * current command line on each call.
	 */
	private Process getProcess() throws IOException {
		if (this.process != null)
			return this.process; // preset process

		String cli[] = getCli();
		ProcessBuilder pb = new ProcessBuilder(cli);
		return pb.start();
	}

}
