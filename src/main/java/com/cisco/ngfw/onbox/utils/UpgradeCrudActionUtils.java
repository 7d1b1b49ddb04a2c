package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.constants.FtdLeanUpgradeCrudConstants;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpgradeCrudActionUtils {

	private static final String FTD_CONFIG_FILE = Utils.relocateFile("/ngfw/etc/sf/ims.conf");
	
	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeCrudActionUtils.class);
	
	/**
	 * Gets corresponding error message by exit code from the upgrade script
	 */
	public String getErrorMessageByCode(final int exitCode) {
		final String errMsg = FtdLeanUpgradeCrudConstants.EXIT_CODE_2_ERROR_MESSAGE.get(exitCode);
		final MessageData msgData;
		// Codes absent from the table still give a message, with the code itself as its argument.
		if (null == errMsg) {
			// this is an unexpected exit code
			LOGGER.error("getErrorMessageByCode - unexpected exit code from the script: " + exitCode);
			msgData = new MessageData("VAL.unExpectedExitCode", String.valueOf(exitCode));
		} else {
			msgData = new MessageData(errMsg);
		}
		return msgData.getMessage();
	}
	
	/**
	 * Gets the FTD device current version
	 */
	public String getDeviceCurrentVersion() {
		final Properties configFile = new Properties();
		final File file = new File(FTD_CONFIG_FILE);
		final String value;
		try {
			// The stream is never closed.
			final InputStream in = new FileInputStream(file);
			configFile.load(in);
		} catch (IOException e) {
			final MessageData msgData = new MessageData("VAL.noImsConfFile");
			LOGGER.error(msgData.getMessage());
			// A missing or unreadable file is reported to the caller as 422 Unprocessable Entity.
			throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage());
		}
		// Returns null when the file has no SWVERSION key, and compareVersions would then throw on
		// that null.
		value = configFile.getProperty("SWVERSION"); //$NON-NLS-1$
		return value;
	}
	
	/**
	 * Splits the version string to a integer array
	 * @throws NumberFormatException
	 */
	private static int [] splitVersion(final String versionStr) throws NumberFormatException {
		// The regex "[.]" matches a literal dot; a bare "." would match every character. Any part
		// that is not an integer, including an empty one from ".." or a trailing dot, makes
		// parseInt throw NumberFormatException.
		final String[] strings = versionStr.split("[.]"); //$NON-NLS-1$
		// find the integer array size
		
		final int [] digits = new int[strings.length];
		for (int i = 0 ;i < digits.length; i++) {
			digits[i] = Integer.parseInt(strings[i]);
		}
		return digits;
		
	}
	
	/**
	 * Compare two version string, without pre-release string
	 * 
	 * @param version1  version string, such as 6.0 or 6.2
	 * @param version2
	 * @return compare version1 with version2
	 *      <0 if version1 < version2,
	 *       0 if version1 = version2
	 *      >0 if version1 > version2
	 */
	public static int compareVersions(final String version1, final String version2) {
		
		
		// remove the pre-release string, or if not found, just keep the whole string
		int dashIndex = version1.indexOf('-');
		// Only the text before the first '-' is compared, so "6.2.0-1234" and "6.2.0" compare
		// equal.
		String  tmpVersion1 = (dashIndex > -1 ? version1.substring(0, dashIndex) : version1);
		dashIndex = version2.indexOf('-');
		String  tmpVersion2 = (dashIndex > -1 ? version2.substring(0, dashIndex) : version2);
		int number1[] = splitVersion(tmpVersion1);
		int number2[] = splitVersion(tmpVersion2);
		int max = (number1.length < number2.length ? number2.length : number1.length);
		// Missing trailing parts count as 0, so "6.2" and "6.2.0" compare equal, and "6.10" is
		// greater than "6.9".
		for (int i = 0; i < max; i++) {
			final int digit1 = (i < number1.length ? number1[i] : 0);
			final int digit2 = (i < number2.length ? number2[i] : 0);
			// Returns exactly -1, 0 or +1 rather than a difference of the two parts, and stops at
			// the first part that differs.
			if (digit1 < digit2)
				return -1;
			else if (digit1 > digit2)
				return +1;
		}
		return 0;
	}
	
	
}
