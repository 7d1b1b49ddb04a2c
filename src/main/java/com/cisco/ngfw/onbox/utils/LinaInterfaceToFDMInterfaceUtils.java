/*
 * Turns device CLI configuration lines into interface model arrays using an injected backend
 * parser. Both methods wrap the lines in a reader, parse them into a data holder and return one of
 * its interface lists. Parse or model-construction failures become a generic application error.
 * The methods share no state beyond the injected parser.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.BackendModelParserFactory;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigDataHolder;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.StringArrayReader;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so the parser factory can be injected; an instance built with
 * new would leave parserFactory null.
 */
@Component
public class LinaInterfaceToFDMInterfaceUtils {

	private static Logger logger = LoggerFactory.getLogger(LinaInterfaceToFDMInterfaceUtils.class);

	/**
	 * Both conversion methods call this, so it must be injected before either one runs.
	 */
	@Autowired
	BackendModelParserFactory parserFactory;

	/**
	 * Parses the CLI lines with the backend parser and returns every interface found; any parse or
	 * model-construction error becomes a generic ApplicationException whose cause is discarded.
	 */
	public PhysicalInterface[] convertLinaCliToPhysicalInterface(String[] linaCli) {
		try {
			logger.info("Reading is done and parsing the CLI next...");
			StringArrayReader cliReader = new StringArrayReader(linaCli);
			ConfigDataHolder configDataHolder;
			configDataHolder = parserFactory.parseCliLines(cliReader);
			logger.info("parsing is done and saving to DB next...");
			logger.info("Number of Interfaces parsed is {}", configDataHolder.getAllInterfaces().length);
			return configDataHolder.getAllInterfaces();
		} catch (ParseConfigException | ModelDataConstructIf.ModelConstructError e) {
			logger.error("Unable to convert lina interface to FDM model");
			// Callers get only the GENERAL.unknownError key with no arguments, so they cannot tell
			// a parse error from a construction error.
			throw new ApplicationException("GENERAL.unknownError", new String[0]);
		}
	}

	/**
	 * Same parse as convertLinaCliToPhysicalInterface, but returns the VLAN interfaces; the logged
	 * count is the total interface count, not the VLAN count.
	 */
	public VlanInterface[] convertLinaCliToVlanInterface(String[] linaCli) {
		try {
			logger.info("Reading is done and parsing the CLI next...");
			StringArrayReader cliReader = new StringArrayReader(linaCli);
			ConfigDataHolder configDataHolder;
			// The whole CLI is parsed exactly as for physical interfaces; only the list taken from
			// the holder differs.
			configDataHolder = parserFactory.parseCliLines(cliReader);
			logger.info("parsing is done and saving to DB next...");
			logger.info("Number of Interfaces parsed is {}", configDataHolder.getAllInterfaces().length);
			return configDataHolder.getAllVlanInterfaces();

		} catch (ParseConfigException | ModelDataConstructIf.ModelConstructError e) {
			logger.error("Unable to convert lina interface to FDM model");
			throw new ApplicationException("GENERAL.unknownError", new String[0]);
		}
	}
}
