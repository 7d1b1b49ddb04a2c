/*
 * Finds the stored upgrade file and derives a package name from its file name. It also reads the
 * standard output of an already started status-script process once that process exits with code 0,
 * and maps the output from JSON into readiness-check status objects whose start and end times are
 * rewritten through DateUtils. The text returned by readJsonFromScript is meant to feed
 * getReadinessCheckStatusFromJSONString. Upgrade-file problems raise NGFWApplicationException,
 * while script and JSON problems raise Restlet ResourceException with status 422 or 500.
 */
package com.cisco.ngfw.onbox.backend.utils;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.UpgradeFileRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.UpgradeReadinessCheckStatus;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class has utility methods for the upgrade readiness check
 *
 */
@Component
public class UpgradeReadinessUtils{

	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeReadinessUtils.class);

	/**
	 * Injected by Spring, so getUpgradeFile works only on a container-managed instance.
	 */
	@Autowired
	UpgradeFileRepository upgradeFileRepository;

	/**
	 * Keeps the first two hyphen-separated pieces of the upgrade file name. For a name of the form
	 * a-b-c.sh the split gives [a, b, c.sh] and the result is a-b. A missing file and a name with
	 * no hyphen both raise NGFWApplicationException, under different message keys.
	 */
	public String getPackageNameFromUpgradeFile() throws NGFWApplicationException {
		UpgradeFile upgradeFile = getUpgradeFile();

		if (upgradeFile == null) {
			throw new NGFWApplicationException(new ApplicationException("VAL.upgradeFileNotFound", new String[0]));
		}

		String[] upgradePackageNameParts = upgradeFile.getUpgradeFileName().split("-");

		// String.split drops trailing empty pieces, so a name like a- also yields one part and is
		// rejected here.
		if (upgradePackageNameParts.length < 2) {
			throw new NGFWApplicationException(new ApplicationException("VAL.invalidSystemUpgradeFile", new String[0]));
		}

		return upgradePackageNameParts[0] + "-" + upgradePackageNameParts[1];
	}

	/**
	 * Returns the first stored upgrade file when at least one exists, logging an error if there
	 * are several. Returns null when none is stored or the repository gives no list, so callers
	 * must check for null, as getPackageNameFromUpgradeFile does.
	 */
	public UpgradeFile getUpgradeFile() {
		//get the existing upgrade file
		EntityList<UpgradeFile> list = upgradeFileRepository.getAll(UpgradeFile.class, new ArrayList<>(), null, null, new ServiceParam());

		if (list != null && list.getCount() == 1) {
			return list.getEntities().iterator().next();
		} else if (list != null && list.getCount() > 1) {
			// This should never happen, but if it does then use the first upgrade file
			LOGGER.error("There are more than one upgrade files in the database when there shouldn't be, we will just use the first one ");
			return list.getEntities().iterator().next();
		} else if(list != null && list.getCount() == 0){
			LOGGER.error("There are no upgrade files found on the system");
			return null;
		} else{
			LOGGER.error("Error getting upgrade file information from the database");
			return null;
		
		}
	}

	/**
	 * Get the ArrayList of UpgradeReadinessCheckStatus object from JSON string.
	 * 
	 * @return ArrayList<UpgradeReadinessCheckStatus>
	 */
	public ArrayList<UpgradeReadinessCheckStatus> getReadinessCheckStatusFromJSONString(String json) {

		LOGGER.info("Getting the UpgradeReadinessCheckStatus objects from the JSON");
		ArrayList<UpgradeReadinessCheckStatus> result = null;

		try {
			ObjectMapper mapper = new ObjectMapper();
			// The anonymous TypeReference keeps the element type, so Jackson builds
			// UpgradeReadinessCheckStatus objects rather than maps. An unknown state name fails
			// here as an IOException and becomes a 500.
			result = mapper.readValue(json, new TypeReference<ArrayList<UpgradeReadinessCheckStatus>>() {
			});

			// A malformed time makes the conversion throw an unchecked DateTimeParseException,
			// which the IOException handler below does not catch.
			result = modifyTimeStamp(result);

			LOGGER.info("Got the UpgradeReadinessCheckStatus objects from the JSON");

		} catch (IOException e) {
			LOGGER.error("Failed to convert upgrade status JSON to java object.");
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
		}
		return result;
	}

	/**
	 * Update the time stamps of a single readiness check result from ISO format to the UTC output format
	 * 
	 * @param readinessCheckStatuses
	 *            readinessCheckStatuses
	 * 
	 * @return modified readinessCheckStatuses
	 */
	private ArrayList<UpgradeReadinessCheckStatus> modifyTimeStamp(ArrayList<UpgradeReadinessCheckStatus> readinessCheckStatuses) {

		// Only a list of exactly one status is converted. A null, empty or multi-entry list is
		// logged and returned unchanged.
		if (readinessCheckStatuses != null && readinessCheckStatuses.size() == 1) {
			UpgradeReadinessCheckStatus readinessCheckStatus = readinessCheckStatuses.get(0);
			String startTime = readinessCheckStatus.getStartTime();
			String endTime = readinessCheckStatus.getEndTime();

			// Both times must be non-empty. If either is missing, neither is converted, so the two
			// fields never end up in different formats.
			if(startTime != null && !startTime.equals("") && endTime != null && !endTime.equals("")){
				readinessCheckStatuses.get(0).setStartTime(convertISOFormatToDateWithUTCFormat(startTime));
				readinessCheckStatuses.get(0).setEndTime(convertISOFormatToDateWithUTCFormat(endTime));
			}
		} else {
			LOGGER.error("Readiness check result is empty so we cannot convert the timestamp to UTC");
		}

		return readinessCheckStatuses;
	}

	/**
	 * Convert the time string from ISO_LOCAL_DATE_TIME format into UTC time format
	 * 
	 * @param time
	 *            time in ISO_LOCAL_DATE_TIME format
	 * 
	 * @return time in UTC format
	 */
	protected String convertISOFormatToDateWithUTCFormat(String time) {

		// ISO_LOCAL_DATE_TIME takes text with no offset, such as YYYY-MM-DDTHH:MM:SS with optional
		// fractional seconds. Text carrying an offset or zone fails with DateTimeParseException.
		TemporalAccessor ta = DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(time);
		LocalDateTime localDateTime = LocalDateTime.from(ta);
		// The local time is taken as already being UTC, so the clock fields are not shifted. For
		// example, 10:00 in stays 10:00 UTC before DateUtils formats it.
		Date date = Date.from(localDateTime.toInstant(ZoneOffset.UTC));
		String dateString = DateUtils.getDateTimeString(date);
		return dateString;
	}

	/**
	 * Read the JSON from the upgrade status script
	 * @param script -path to the upgrade status script
	 * @param process-needed to get the exit code and the output of the script
	 * @return - the json printed by the script
	 *
	 */
	public String readJsonFromScript(String script, Process process) {
		LOGGER.info("Started reading JSON from the script file");
		File file = null;
		// A null path leaves file null, which routes to the file-not-found branch below.
		if (script != null) {
			file = new File(script);

		}
		String result = null;
		if (file != null && file.isFile()) {
			try {

				// Blocks until the process ends, and the exit code is checked before any output is
				// read, so a nonzero exit never returns partial output.
				int exitCode = process.waitFor();
				LOGGER.info("UpgradeReadinessCheckStatus - exit code from the script: " + exitCode);

				if (exitCode != 0) {
					LOGGER.error("UpgradeReadinessCheckStatus - unexpected exit code from the script: " + exitCode);
					MessageData msgData = new MessageData("VAL.unExpectedExitCodeFromScript", new String[0]);
					// ResourceException is unchecked and is not caught by the handler below, so
					// this 422 reaches the caller with the exit code appended to the message text.
					throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage() + exitCode);
				}

				BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = stdout.readLine()) != null) {
					builder.append(line);
					// Every line gets a newline back, so the result ends with one even if the
					// script's last line did not.
					builder.append('\n');
				}
				result = builder.toString();
				process.getInputStream().close();

			} catch (IOException | InterruptedException e) {
				LOGGER.error("Failed to run upgrade status script due to " + e.getMessage());
				throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
			}
		} else {
			MessageData msgData = new MessageData("VAL.fileNotFound", new String[0]);
			String msg = msgData.getMessage();
			LOGGER.error(msg);
			throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msg);
		}
		return result;
	}

	/**
	 * Prefers /usr/bin/python3, then /ngfw/usr/bin/python3, and otherwise returns /usr/bin/python
	 * without checking that it exists.
	 */
	public String getPythonPath() {
		LOGGER.info("Starting Python 3 search...");
		String pythonExec = "";
		String python3Path = "/usr/bin/python3";
		String python3PathAlt = "/ngfw/usr/bin/python3";
		File python3 = new File(python3Path);
		File python3Alt = new File(python3PathAlt);

		if (python3.exists()) {
			pythonExec = python3Path;
			LOGGER.info("Found Python 3 binary at " + pythonExec);
		}
		else if (python3Alt.exists()) {
			pythonExec = python3PathAlt;
			LOGGER.info("Found Python 3 binary at " + pythonExec);
		}
		else {
			pythonExec = "/usr/bin/python";

			LOGGER.info("Found Python 2 binary at " + pythonExec);

		}
		return pythonExec;
	}

}
