package com.cisco.ngfw.onbox.importer.services;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.importer.upgrader.ConfigEntityHandler;
import com.cisco.ngfw.onbox.importer.upgrader.ManagementEntityHandler;
import com.cisco.ngfw.onbox.importer.upgrader.UpgradeHandler;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Upgrade Handler Provider
 *
 */
@Component
@Scope("prototype")
public class UpgradeHandlerProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeHandlerProvider.class);
    public static final String UPGRADER_PACKAGE = "com.cisco.ngfw.onbox.importer.upgrader.";
    public static final String MODEL_PACKAGE = "com.cisco.ngfw.onbox.models.";

    public static final String EXTENSION = ".upgradeRule";
    public static final String EVERCLEAR = "6.1.0";
    public static final String FRANGELICO = "6.2.0";
    public static final String GALLIANO = "6.2.1";
    public static final String GALLIANO_PLUS = "6.2.2";
    public static final String GLENFIDDICH = "6.2.3";
    public static final String SIX_THREE_ZERO = "6.3.0";
    public static final String SIX_FOUR_ZERO = "6.4.0";

    public static final String SIX_FIVE_ZERO = "6.5.0";
    public static final String SIX_SIX_ZERO = "6.6.0";
    public static final String SIX_SIX_RELEASE = "6.6.";
    public static final String SIX_SEVEN_RELEASE = "6.7.";
    public static final String DEFAULT_IMPORTER_PACKAGE = "com/cisco/ngfw/onbox/importer/";
    public static final String CLASS_PATH_VARIABLE = "classpath*:com/cisco/ngfw/onbox/importer/";

    @Autowired
    protected ApplicationContext applicationContext;


    protected String sourceVersion = null; //SW version of the imported config file.
    protected String destinationVersion = null; // SW version of the currently running SW.
    protected String rulesPath = "./"; // Path to the rules location: default is current path

    protected Map<String, UpgradeHandler> handlersMap = null;
    protected ConfigEntityHandler defaultConfigEntityHandler = null;
    protected ManagementEntityHandler defaultManagementEntityHandler = null;

    /**
     * Returns the handlers Map
     *
     * @return the handlersMap
     */
    public Map<String, UpgradeHandler> getHandlersMap() {
        return handlersMap;
    }

    /**
     * Get the sourceVersion
     *
     * @return the sourceVersion
     */
    public String getSourceVersion() {
        return sourceVersion;
    }

    /**
     * Get the destinationVersion
     *
     * @return the destinationVersion
     */
    public String getDestinationVersion() {
        return destinationVersion;
    }

    public void findAndLoadRuleFile(String rulesPath, String sourceVersion, String destinationVersion) throws NGFWApplicationException {

        this.rulesPath = rulesPath;
        this.sourceVersion = sourceVersion;
        this.destinationVersion = destinationVersion;

        BufferedReader reader = null;

        // Keys are matched without regard to case, so a rule for "NetworkObject" and a lookup for
        // "networkobject" reach the same handler. Lower-casing keys on insert does not change
        // this.
        handlersMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		LOGGER.info("findAndLoadRuleFile() - Starts, rulesPath = {}", rulesPath);
		// Any path that contains the default package, even as a substring of a longer path, takes
		// the version-search branch, and the path's own file name is ignored. A folder of the file
		// system (-rulesPath DIR, or the working folder "./" by default) is searched the same way.
		File rulesFolder = rulesPath.contains(DEFAULT_IMPORTER_PACKAGE) ? null : new File(rulesPath);
		if (rulesFolder == null || rulesFolder.isDirectory()) {
			// Rules path is the default importer package.  Look for rule file using the configurable source and destination versions.
			LOGGER.info("Rules path is the default importer package or a folder.");
			// Only the source version is checked here; an empty source or a null or empty
			// destination is rejected inside findUpgradeRuleFile.
			if (null == sourceVersion) {
				LOGGER.error("Invalid Source SW Version. Potentially corrupted import file.");
				throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
			}
			
			String location = (rulesFolder == null) ? CLASS_PATH_VARIABLE : "file:" + rulesFolder.getAbsolutePath() + "/";
			String ruleFile = findUpgradeRuleFile(sourceVersion, destinationVersion, location);
			if (null == ruleFile) {
				LOGGER.error("Unable to find an upgrade rule file:" + sourceVersion +"-->"+ destinationVersion +" in:"+ rulesPath);
				throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
			}
			LOGGER.info("Using import file:" + ruleFile);
    
			LOGGER.info("We are using rule file "+ ruleFile + " in " + location);
			// The rule file is resolved again under the fixed package (or in the folder), not under
			// rulesPath, so only the file name found by the search is used.
			InputStream in;
			if (rulesFolder == null) {
				in = UpgradeHandlerProvider.class.getResourceAsStream("/"+DEFAULT_IMPORTER_PACKAGE + ruleFile);
			} else {
				try {
					in = new FileInputStream(new File(rulesFolder, ruleFile));
				} catch (IOException e) {
					LOGGER.error("Unable to open the upgrade rule file " + ruleFile + " in " + rulesPath, e);
					throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
				}
			}
			reader = new BufferedReader(new InputStreamReader(in));
		} else {
			LOGGER.info("Received a specific resource file, proceed with getting the rule file");
			// rulesPath is passed as is to Class.getResourceAsStream, so a path without a leading
			// '/' resolves relative to this class's package.
			InputStream in = UpgradeHandlerProvider.class.getResourceAsStream(rulesPath);
			if (null == in) {
				LOGGER.error("Unable to find the upgrade rule file " + rulesPath);
				throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
			}
			reader = new BufferedReader(new InputStreamReader(in));
		}
		
        // This call closes the reader whether parsing succeeds or fails.
        loadUpgradeRuleFile(reader);
		LOGGER.info("findAndLoadRuleFile() - Ends, startVersion is {}, destinationVersion is {}", sourceVersion, destinationVersion);
	}

    /** Finds a matching rule file in the default import package (location CLASS_PATH_VARIABLE) or a folder ("file:DIR/").  Only the part of each version before the first '-' is used.
     * The following patterns are searched in order:
     *
     * 1. Exact match: <originalSwVersion>_<currentSwVersion>.upgradeRule
     * 2. <originalSwVersion.Major>.<originalSwVersion.Minor>.*_<currentSwVersion>.upgradeRule
     * 3. <originalSwVersion>_<currentSwVersion.Major>.<currentSwVersion.Minor>.*.upgradeRule
     * 4. <originalSwVersion.Major>.<originalSwVersion.Minor>.*_<currentSwVersion.Major>.<currentSwVersion.Minor>.*.upgradeRule
     *
     * The first file found matching a search criteria is returned.
     *
     * @param originalSwVersion - Source Version
     * @param currentSwVersion  -  Current SW version
     * @return rule file to be used in import upgrade, or null if none is found
     */
    public static String findUpgradeRuleFile(String originalSwVersion, String currentSwVersion, String location) throws NGFWApplicationException {

        if (StringUtils.isEmpty(originalSwVersion) || StringUtils.isEmpty(currentSwVersion)){
            LOGGER.error("original or current version cannot be empty");
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }
        LOGGER.info("Starting findUpgradeRuleFile with rulesPath: " + location + " and originalSwVersion "+  originalSwVersion + " and currentSwVersion is " + currentSwVersion);
        // Build suffixes after the first '-' are dropped, so "6.4.0-102" and "6.4.0-7" both search
        // as "6.4.0".
        String[] original = originalSwVersion.split("-");
        String[] current = currentSwVersion.split("-");

        // String.split never returns null, and it returns at least one element for a non-empty
        // string, so this early return does not run after the emptiness check above.
        if (original == null || current == null || original.length <=0 || current.length <= 0){
            LOGGER.info("Ending findUpgradeRuleFile with rulesPath: " + DEFAULT_IMPORTER_PACKAGE);
            LOGGER.info("Could not find a valid rule file in the default importer package.");
            return null;
        }

        String[] origToks = original[0].split("\\.");
        // "6.4.0" becomes "6.4.", so with "*" the pattern matches "6.4.0" and "6.4.1" but not
        // "6.40.0". A version with no dot is used whole.
        String originalMajorversion = origToks.length >= 2 ? String.format("%s.%s.", origToks[0], origToks[1]) : original[0];

        String[] currToks = current[0].split("\\.");
        String currentMajorVersion = currToks.length >= 2 ? String.format("%s.%s.", currToks[0], currToks[1]) : current[0];

        List<String> searchCriteria = new ArrayList<>();
        // 1. Exact Match The order is <original>_<current>.upgradeRule
        searchCriteria.add(original[0]+"_"+ current[0]+ ".upgradeRule");
        // 2. Any build of the original major release to the exact current version
        searchCriteria.add(originalMajorversion.concat("*").concat("_").concat(current[0]).concat(EXTENSION));
        // 3. The exact original version to any build of the current major release
        searchCriteria.add(original[0].concat("_").concat(currentMajorVersion).concat("*").concat(EXTENSION));
        // 4. Any build of the original major release to any build of the current major release
        searchCriteria.add(originalMajorversion.concat("*").concat("_").concat(currentMajorVersion).concat("*").concat(EXTENSION));

        // Search for each variant in default importer package in order until there is a match
        for (int i=0; i< searchCriteria.size(); i++){
            String currentSearchCriteria = searchCriteria.get(i);
            LOGGER.info("Searching " + location + " for files matching "+ currentSearchCriteria);
            // Patterns are tried from most to least specific, and the first hit wins. Adding a
            // file can therefore change which rule applies to a pair that used to match a broader
            // pattern.
            String matchingFile = findRuleFileBasedOnPattern(location, currentSearchCriteria);

            if (matchingFile != null){
                LOGGER.info("Ending findUpgradeRuleFile with rulesPath: " + DEFAULT_IMPORTER_PACKAGE);
                return matchingFile;
            }
        }

        LOGGER.info("Ending findUpgradeRuleFile with rulesPath: " + DEFAULT_IMPORTER_PACKAGE);
        LOGGER.info("Could not find a valid rule file in the default importer package.");
        return null;
    }

    /** Search using just the currentSearchCriteria  location + currentSearchCriteria  using Springs "classpath*:" or "file:" pattern.  Note: only the first matching result is returned
     *
     * @param location
     * @param currentSearchCriteria
     * @return matching file or null if no matching files found
     */
    private static String findRuleFileBasedOnPattern(String location, String currentSearchCriteria) {
        LOGGER.info("Starting - findRuleFileBasedOnPattern with search criteria: " + currentSearchCriteria);
        PathMatchingResourcePatternResolver pathMatchingResourcePatternResolver = new PathMatchingResourcePatternResolver();

        try {
            // With "classpath*:" every jar and directory on the classpath is searched, so the same
            // file name can be found more than once. The order of results across locations is not
            // defined by this code.
            Resource[] resources = pathMatchingResourcePatternResolver.getResources(location + currentSearchCriteria);

            // Add all returned resources to Log for Deubugging
            for (Resource resource : resources) {
                LOGGER.info("Found Search Results for Criteria "+ currentSearchCriteria + " are " + resource.getFilename());
            }

            //If no resources are found then nothing is returned
            if (resources!=null&& resources.length >=1){
                //Return the first file found.  Note: Pattern matching should be specific enough to only find one file.
                LOGGER.info("Ending - findRuleFileBasedOnPattern with found file " +resources[0].getFilename());
				// Only the file name is returned, not its location. The caller loads it from the
				// default package on this class's class loader, which may not be the location that
				// matched.
				return resources[0].getFilename();
            }
        } catch (IOException e){
            // A lookup error is logged and treated as no match, so the search moves on to the
            // next, broader pattern.
            LOGGER.error("Caught an error while trying to find matching resources "+e.getMessage());
        }
        LOGGER.info("Ending - findRuleFileBasedOnPattern with no files found matching the search criteria");
        return null;
    }

    /**
     * Loads the upgrade rule file and populates the handlersMap
     *
     * @param rulesFileReader the rules file reader with the content of the rules file
     * @throws NGFWApplicationException any Exception occurring while execution
     */
    protected void loadUpgradeRuleFile(BufferedReader rulesFileReader) throws NGFWApplicationException {
        String line = null;

        try {
            UpgradeHandler handlerInstance = null;
            AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();

            // first initialize a ConfigEntityHandler as the default UpgradeHandler for ConfigEntity
            handlerInstance = new ConfigEntityHandler();
            factory.autowireBean(handlerInstance);
            handlersMap.put(ConfigEntity.class.getSimpleName(), handlerInstance);
            defaultConfigEntityHandler = (ConfigEntityHandler) handlerInstance;

            // second initialize a ManagementEntityHandler as the default UpgradeHandler for ManagementEntity
            handlerInstance = new ManagementEntityHandler();
            factory.autowireBean(handlerInstance);
            handlersMap.put(ManagementEntity.class.getSimpleName(), handlerInstance);
            defaultManagementEntityHandler = (ManagementEntityHandler) handlerInstance;

            // read each entry
            while ((line = rulesFileReader.readLine()) != null) {
                line = line.trim();
                // Text after '#' is dropped before splitting, so a '#' cannot appear inside a rule
                // value.
                if ((0 <= line.indexOf('#'))) {
                    line = line.substring(0, line.indexOf('#'));

                }

                if (0 >= line.length()) {//empty line or comment line
                    continue;
                }

                String[] tokens = line.split(",");

                // A line needs at least a class name and an action. Lines that are too short, or
                // whose action is longer than one character, are skipped without logging.
                if (1 >= tokens.length) {//invalid line missing action parameter
                    continue;
                }

                String originalClassName = tokens[0].trim();

                if (0 >= originalClassName.length()) {//invalid line missing class name
                    continue;
                }

                String actionStr = tokens[1].trim();

                if (1 != actionStr.length()) {//invalid line: action is not a single char
                    continue;
                }

                // Actions are case-insensitive: "E", "S" and "R" are accepted as well as their
                // lower-case forms.
                char action = actionStr.toLowerCase().charAt(0);

                if ('e' == action) {
                    if (2 >= tokens.length) {
                        // this should be a handler rule but we missing the Handler class name
                        LOGGER.error("Invalid E(dit) rule:" + line + " in RulesFile.");
                        continue;
                    }

                    String handler = tokens[2].trim();

                    int endOfToken = 0; // find trailing end of token

                    // The handler name is cut at the first space or tab. This check needs the
                    // space at index greater than 0, but the trim above already ensures that.
                    if (0 < handler.indexOf(' ')) {
                        endOfToken = handler.indexOf(' ');
                    }

                    // If no space was found, endOfToken is still 0 here, so a tab or '#' is never
                    // used as the cut point.
                    if (endOfToken > handler.indexOf('\t')) {
                        endOfToken = handler.indexOf('\t');
                    }

                    if (endOfToken > handler.indexOf('#')) {
                        endOfToken = handler.indexOf('#');
                    }

                    if (0 < endOfToken) {
                        handler = handler.substring(0, endOfToken);
                    }

                    // Handlers are looked up as Spring beans by name, not by class name. A name
                    // that is not a bean fails the whole import.
                    handlerInstance = resolveUpgradeHandler(factory, handler);

                    if (null == handlerInstance) {
                        LOGGER.error("Unable to instantiate UpgradeHandler:" + handler);
                        // fail import meaningfully
                        LOGGER.error("Invalid E(dit) rule. Cannot find class " + UPGRADER_PACKAGE + handler
                                + " in RulesFile.");
                        throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
                    }

                    // A duplicate entry only logs an error, and the later entry replaces the
                    // earlier one.
                    if (handlersMap.containsKey(originalClassName)) {
                        LOGGER.error("RulesFile contains duplicate (E) entry for:" + originalClassName);
                    }

                    handlersMap.put(originalClassName.toLowerCase(), handlerInstance);
                } else if ('s' == action) {//skip classes
                    if (handlersMap.containsKey(originalClassName)) {
                        LOGGER.error("RulesFile contains duplicate (S) entry for:" + originalClassName);
                    }

                    // A null value marks the class as skipped. getUpgradeHandler returns this null
                    // instead of the default handler, because containsKey is true.
                    handlersMap.put(originalClassName.toLowerCase(), null);
                } else if ('r' == action) {//rename, nothing to do here

                } else {//invalid line: action is not valid
                    LOGGER.error("Invalid action in rule:" + line + " in RulesFile.");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to read the RulesFile:", e);
            // fail import meaningfully
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        } finally {
            try {
                // If the resource was not found, getResourceAsStream returned null and the
                // InputStreamReader constructor threw, so rulesFileReader is null here and close()
                // throws NullPointerException.
                rulesFileReader.close();
            } catch (IOException e) {
                LOGGER.error("Error closing the rule-file:", e);
            }
        }

        LOGGER.debug("Parsed RulesFile " + this.handlersMap.size() + " rules added");
    }

    /**
     * Get UpgradeHandler class for the specified handlerName
     *
     * @param factory      BeanFactory to instantiate the handler and autowire its fields
     * @param handlerName, name of the handler class to be instantiated, its has to subclass UpgradeHandler
     * @return instantiated UpgradeHandler, null if not possible to instantiate the handlerName
     */
    public static final UpgradeHandler resolveUpgradeHandler(AutowireCapableBeanFactory factory, String handlerName) {
        try {
            return factory.getBean(handlerName, UpgradeHandler.class);
        } catch (Exception ex) {//count not instantiate handler
            LOGGER.error("Unable to instantiate UpgradeHandler class for " + handlerName, ex);
            return null;
        }
    }

    /**
     * Method to get the UpgradeHandler for the specified entity
     *
     * @param baseClass       base class of entity
     * @param entityClassStr the class name of the entity to upgrade
     * @return UpgradeHandler to handle the upgrade of the specified entity or the default/particular handler for the type of entity
     */
    public UpgradeHandler getUpgradeHandler(Class<?> baseClass, String entityClassStr) {
        // The key is the class name after the model package, for example
        // "com.cisco.ngfw.onbox.models.Foo" gives "Foo". Classes in other packages get null and
        // fall through to the defaults.
        String simpleName = getHandlerMapKey(entityClassStr);

        if (!(StringUtils.isEmpty(simpleName)) && handlersMap.containsKey(simpleName)) {
            return handlersMap.get(simpleName);
        }

        // Not class specific rule so get the default Handler for the type of entity
        if (ConfigEntity.class.isAssignableFrom(baseClass)) {
            return defaultConfigEntityHandler;
        } else {// ManagementEntity
            return defaultManagementEntityHandler;
        }
    }
	 /**
     * Method to get the key used by handlersMap to locate an UpgradeHandler
     *
     * @param entityClassFullName the class name of the entity to upgrade
     * @return key used to look up the UpgradeHandler in the handlersMap
     */
    public String getHandlerMapKey(String entityClassFullName) {
        if ((null != entityClassFullName) && (entityClassFullName.startsWith(MODEL_PACKAGE))) {
            return entityClassFullName.substring(MODEL_PACKAGE.length());
        }
        LOGGER.warn("entity class does not start with model package string, entityClassFullName -- " + entityClassFullName);
        return null;
    }

    public Map<String, UpgradeHandler> getHandlerMap() {
        return this.handlersMap;
    }
}
