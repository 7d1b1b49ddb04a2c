/*
 * Receives GeoDbEvent messages on the event bus and runs the remote or manual GeoDB update script
 * for the start or manual status. It reads the script's JSON status and, on success, copies the
 * installed database and country-code-map versions onto a GeolocationVersion record. It then
 * re-parses the geolocation CSV file and syncs Country and Continent entities inside a transaction
 * it opens itself. The outcome goes back on the same bus as a GeoDbEvent with status
 * ngfw.geodb.perl.complete and an error code. The event bus registration is tied to the bean's
 * lifecycle: register after construction, unregister before destruction.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.StatusObjectData;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.GeoDbEvent;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.CountryBase;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.jayway.jsonpath.JsonPath;
import com.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

@Component
public class GeoLocationBootstrap extends UpdateManager {

    private static Logger logger = LoggerFactory.getLogger(GeoLocationBootstrap.class);

    /**
     * Path of the geolocation CSV; it is passed through Utils.relocateFile before being opened.
     */
    @Value("${geoLocationFile.location}")
    private String geoLocationFileLocation;

    @Autowired
    private NGFWEventBus eventBus;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private NgfwTemplate template;

    /**
     * Script entry points passed to the process helper: the remote one runs for
     * ngfw.geodb.update.start, and the local one runs for ngfw.geodb.update.manual.
     */
    private static final String REMOTE_UPDATE = "SF::Updates::geoupdate";
    private static final String LOCAL_UPDATE = "SF::OnboxManualUpdateUtils::update_geo_location_manual";
    private static final String LOAD_GEO_DB_VERSION = "SF::GeoLocation::loadGeoDBVersion";
    /**
     * Prefix of the log line written after each completion event; the status and error code are
     * appended to it in the form "status:code)".
     */
    private static final String LOG_MESSAGE = "PerlGeoDBUpdater - Posted Response (Status:ErrorCode) (";

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void receiveEvents(GeoDbEvent event) {
        if (null == event) {
            return;
        }
        // Only the two trigger statuses start an update. The completion events that startUpdate
        // posts carry ngfw.geodb.perl.complete, so this handler ignores them instead of looping.
        if ("ngfw.geodb.update.start".equals(event.getStatus()) || "ngfw.geodb.update.manual".equals(event.getStatus())) {
            String lastSuccessVDBDate = event.getLastSuccessVDBDate();
            String uuid = event.getUuid();
            // Any status other than ngfw.geodb.update.start reaching this point is the manual
            // status, so it selects the local script.
            boolean isRemoteUpdate = "ngfw.geodb.update.start".equals(event.getStatus());
            startUpdate(uuid, lastSuccessVDBDate, isRemoteUpdate);
        }
    }

    /**
     * Runs the remote or manual GeoDB update and posts the result on the event bus.
     */
    public void startUpdate(String uuid, String lastSuccessVDBDate, boolean isRemoteUpdate) {

        // Internal request with an empty user name, used for both the version lookup and the
        // version update.
        RepositoryParam param = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // One event object is filled in and posted for whichever outcome the run ends with.
        GeoDbEvent event = new GeoDbEvent();

        try {
            // A null return is treated as a failed run and reported with error code 12 further
            // down (10 is the code of an installed database).
            String returncode = fetchUsingProcessTaskHelper(isRemoteUpdate?REMOTE_UPDATE:LOCAL_UPDATE, null);
            if (returncode != null) {
                StatusObjectData statusobject = convertJsonStrToObject(returncode);
                // Error code 0 from the script is the success path; only this branch touches the
                // version record and the entities.
                if(statusobject.getErrorcode() == 0) {
                    logger.info(uuid + ":" + statusobject.getStatusMess());
                    //Update geoLocation version to reflect installed version
                    returncode = pjbCommunicator.post(LOAD_GEO_DB_VERSION, "");

                    try {
                        // Both paths must exist in the reply from loadGeoDBVersion, otherwise JsonPath
                        // throws and the run is reported with error code 12 below.
                        String countryCodeMap = JsonPath.parse(returncode).read("$.data.country_code_map_version");
                        String dbVersion = JsonPath.parse(returncode).read("$.data.geodb_version");
                        // Fetches the GeolocationVersion record by a fixed UUID. If it is absent,
                        // the version fields are not written, but the run still continues to the
                        // entity bootstrap.
                        GeolocationVersion geolocationVersion = configurationEntityRepository.getObjectByUuid(
                                GeolocationVersion.class, "e2822936-b3ff-11e5-b2b0-75809939b187", param);
                        if (geolocationVersion != null) {
                            geolocationVersion.setGeolocationDbVersion(dbVersion);
                            // The date is copied unchanged from the GeoDbEvent that triggered the
                            // run.
                            geolocationVersion.setLastSuccessGeolocationDate(lastSuccessVDBDate);
                            geolocationVersion.setCountryCodeMapVersion(countryCodeMap);
                            configurationEntityRepository.update(GeolocationVersion.class, geolocationVersion, param);
                        }
                    } catch (Exception e) {
                        logger.error("Unable to update the geoLocation version to match the installed version");
                        event.setStatus("ngfw.geodb.perl.complete");
                        event.setErrorCode(12);
                        eventBus.post(event);
                        logger.info(LOG_MESSAGE + "ngfw.geodb.perl.complete" + ":" + 12 + ")");
                        return;
                    }

                    // bootstrapEntities is invoked on this, so with Spring's proxy-based
                    // transactions its @Transactional is not applied. The transaction is opened
                    // and committed here by hand instead.
                    DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
                    TransactionStatus txStatus = txManager.getTransaction(txDefinition);
                    try {
                        // A failure at any point inside the sync (reading the file, deprecating
                        // entities, creating entities) lands in the catch below. From there the
                        // whole sync is rolled back.
                        bootstrapEntities(false);
                        txManager.commit(txStatus);
                    } catch (NGFWApplicationException | RuntimeException e) {
                        logger.error("error running bootstrap for GeoDb", e);
                        // If the commit itself threw, the transaction may already be completed;
                        // rolling back again is skipped in that case.
                        if (!txStatus.isCompleted()) {
                            txManager.rollback(txStatus);
                        }
                        event.setStatus("ngfw.geodb.perl.complete");
                        event.setErrorCode(12);
                        eventBus.post(event);
                        logger.info(LOG_MESSAGE + "ngfw.geodb.perl.complete" + ":" + 12 + ")");
                        return;
                    }
                    logger.info("Dispatching a change event to eventserver");
                    // Posted only after a successful commit, and before the completion event.
                    eventBus.post(new ChangeEvent("ngfw.geodb.install.complete"));

                    event.setStatus("ngfw.geodb.perl.complete");
                    event.setErrorCode(BootstrapEvent.SUCCEEDED);
                    eventBus.post(event);
                    logger.info(LOG_MESSAGE + "ngfw.geodb.perl.complete" + ":" + BootstrapEvent.SUCCEEDED + ")");
                } else if(statusobject.getErrorcode() == 6) {
                    logger.info(uuid + ":" + statusobject.getStatusMess());
                    event.setStatus("ngfw.geodb.perl.complete");
                    event.setErrorCode(BootstrapEvent.ALREADY_INSTALLED);
                    eventBus.post(event);
                    logger.info(LOG_MESSAGE + "ngfw.geodb.perl.complete" + ":" + BootstrapEvent.ALREADY_INSTALLED + ")");
                } else {
                    // Any other script code is passed through unchanged as the event's error code,
                    // and the script's stderr and stdout are logged for diagnosis.
                    logger.error(uuid + ":GeoDB Installation Fail, errorcode is " + statusobject.getErrorcode()
                        + ".ErrorMessage is: " + statusobject.getStatusMess());
                    logger.error(uuid + ":STDERR from perl is " + statusobject.getStderror() + ". STDOUT from perl is "
                        + statusobject.getStdout());
                    event.setStatus("ngfw.geodb.perl.complete");
                    event.setErrorCode(statusobject.getErrorcode());
                    eventBus.post(event);
                    logger.info(LOG_MESSAGE + "ngfw.geodb.perl.complete" + ":" + statusobject.getErrorcode() + ")");
                }
            } else {
                logger.error("Error running GeoDB Update");
                event.setStatus("ngfw.geodb.perl.complete");
                event.setErrorCode(12);
                eventBus.post(event);
                logger.info(LOG_MESSAGE + "ngfw.geodb.perl.complete" + ":" + 12 + ")");
            }
        } catch (TimeoutException e) {
            event.setStatus("ngfw.geodb.perl.complete");
            event.setErrorCode(BootstrapEvent.OPERATION_TIMED_OUT);
            eventBus.post(event);
            logger.info(LOG_MESSAGE + "ngfw.geodb.perl.complete" + ":" + BootstrapEvent.OPERATION_TIMED_OUT + ")");
        }
    }

    /**
     * Parses the whole CSV into name-keyed maps first, then syncs countries and after them
     * continents. A parse failure therefore writes nothing.
     */
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("start - bootstrapping Geolocation info");
        Map<String, Country> countries = new HashMap<String, Country>();
        Map<String, Continent> continents = new HashMap<String, Continent>();
        try {
            parseGeoLocationInfo(countries, continents);
            logger.info("parsed geolocation information successfully");
            saveGeoLocationData(countries, Country.class);
            logger.info("saved countries info");
            saveGeoLocationData(continents, Continent.class);
            logger.info("saved continents info");
        } catch (FileNotFoundException fne) {
            logger.error("File not found ", fne);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError");
            throw new NGFWApplicationException(appExp);
        } catch (IOException ioe) {
            // cannot read the geolocation text file.
            logger.error("Could not geolocation info ", ioe);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError");
            throw new NGFWApplicationException(appExp);
        }
        logger.info("end - bootstrapping Geolocation info");
    }

    /**
     * Persist geolocation data
     * @throws NGFWApplicationException
     */
    private <T extends CountryBase> void saveGeoLocationData(Map<String, T> nameToCountryMap, Class<T> entityClass)
            throws NGFWApplicationException {
        // References are loaded one level deep. Entities are matched by name only.
        ServiceParam serviceParam = new ServiceParam()
                .userName("")
                .numRefLevels(1)
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Every stored entity of the class is loaded, including ones deprecated by earlier runs.
        Collection<T> existingCountries = this.configurationEntityService.getAll(entityClass, serviceParam)
                .getEntities();
        // from db
        Map<String, T> existingCountriesMap = new HashMap<String, T>();
        for (T country : existingCountries) {
            existingCountriesMap.put(country.getName(), country);
        }
        // Both sets are views on the map key sets. Example: file names {A, B} and stored names {B,
        // C} give added {A} and removed {C}; B is left as stored even if its other fields differ
        // in the file.
        Sets.SetView<String> addedCountryNames = Sets.difference(nameToCountryMap.keySet(),
                existingCountriesMap.keySet());
        Sets.SetView<String> deletedCountryNames = Sets.difference(existingCountriesMap.keySet(),
                nameToCountryMap.keySet());

        List<T> deletedCountries = new ArrayList<T>();
        List<T> addedCountries = new ArrayList<T>();

        for (String name : addedCountryNames) {
            addedCountries.add(nameToCountryMap.get(name));
        }
        T country = null;
        // Entities missing from the file are flagged deprecated rather than deleted.
        for (String name : deletedCountryNames) {
            country = existingCountriesMap.get(name);
            country.setDeprecated(true);
            deletedCountries.add(country);
        }
        // Deprecations are written before creations. Empty lists skip the service call entirely.
        if (deletedCountries.size() > 0) {
            this.configurationEntityService.update(entityClass, deletedCountries, serviceParam);
            logger.info("deprecated " + deletedCountries.size() + " countries/continents");
        }
        if (addedCountries.size() > 0) {
            this.configurationEntityService.create(entityClass, addedCountries, serviceParam);
            logger.info("added " + addedCountries.size() + " countries/continents");
        }
        if (addedCountries.size() == 0 && deletedCountries.size() == 0) {
            logger.info("geo location package is installed, but {} information hasnt changed", entityClass.getName());
        }
    }


    /**
     * Expects six columns per row: country name, country code, continent name, continent code, and
     * two more values that go to the Country constructor in the order column 5 and then column 4.
     * Example: "X, 12, Y, 3, p, q" yields Country("X", 12, "q", "p") attached to Continent("Y",
     * 3).
     */
    private void parseGeoLocationInfo(Map<String, Country> countries, Map<String, Continent> continents)
            throws FileNotFoundException, IOException {
        String countryName, continentName;
        // continentCode is initialised here; countryCode is always set by the parse below before
        // it is read.
        int countryCode, continentCode = 0;
        Country country = null;
        Continent continent = null;
        continentName = "";
        countryName = "";
        // The reader is closed by try-with-resources, including when a read throws.
        try (CSVReader reader = getReader(Utils.relocateFile(geoLocationFileLocation))) {
            String[] geoLocationInfo = null;
            while ((geoLocationInfo = reader.readNext()) != null) {
                // Rows with any other column count are logged and skipped; the rest of the file is
                // still read.
                if (geoLocationInfo.length != 6) {
                    logger.error("ignoring line: {}", Arrays.toString(geoLocationInfo));
                    continue;
                }
                try {
                    // A non-integer code in either column skips the row. Both values are trimmed
                    // first, so " 12 " parses as 12.
                    countryCode = Integer.parseInt(geoLocationInfo[1].trim());
                    continentCode = Integer.parseInt(geoLocationInfo[3].trim());
                } catch (final NumberFormatException nfe) {
                    logger.error("Invalid geo location data: {}", Arrays.toString(geoLocationInfo));
                    continue;
                }

                countryName = geoLocationInfo[0].trim();
                continentName = geoLocationInfo[2].trim();
                // Test if geolocationinfo[0] (countryName) and
                // geoLocationInfo[2] (continentName)
                // are there and are > 0.
                if (StringUtils.isEmpty(countryName) || StringUtils.isEmpty(continentName)) {
                    logger.error("ignoring line: {} as data is not valid", Arrays.toString(geoLocationInfo));
                    continue;
                }
                country = new Country(countryName, countryCode, geoLocationInfo[5].trim(), geoLocationInfo[4].trim());
                // Continents are shared by name. The code from the first row that names a
                // continent is kept, and later rows only add countries to it.
                if (continents.containsKey(continentName)) {
                    // if the continent already exists in the map, use the
                    // existing continent object.
                    continent = continents.get(continentName);
                } else {
                    // else add a new continent
                    continent = new Continent(continentName, continentCode);
                    continents.put(continentName, continent);
                }
                // A repeated country name replaces the earlier entry in the countries map.
                countries.put(countryName, country);
                continent.getCountries().add(country);
            }
        }
    }

}
