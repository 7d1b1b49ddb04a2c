/*
 * Brings the stored URL categories and URL reputations into line with freshly parsed data.
 * Categories come from the helper keyed by UUID and are compared with the stored set to build
 * added, deleted and changed lists, written in that order. Reputations are read from a CSV file:
 * if none are stored, every parsed row is created; otherwise new UUIDs are created and stored rows
 * are overwritten field by field when they differ. The category-id map is shared state filled
 * during each run, and I/O failures are logged and rethrown as a generic application error.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.helpers.URLCategoryHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.cisco.ngfw.onbox.models.enums.URLCategoryState;
import com.google.common.collect.Sets;
import com.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class URLCategoryBootstrap extends SFDataBootstrap {
    private static Logger logger = LoggerFactory.getLogger(URLCategoryBootstrap.class);

    /**
     * Path of the reputation CSV that parseURLReputationInfo reads.
     */
    @Value("${urlRepFile.location}")
    private String urlRepFileLocation;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    ContainerEntityService containerEntityService;

    @Autowired
    URLCategoryHelper urlCategoryHelper;

    /**
     * Inclusive bounds a parsed start or end percentage must fall within; a row outside them is
     * skipped.
     */
    private final static int START_PERCENTAGE = 0;
    private final static int END_PERCENTAGE = 100;

    /**
     * Maps each numeric category id to its UUID, filled from stored and added categories. Nothing
     * here removes entries, so ids from earlier calls and from deleted categories stay mapped.
     */
    private HashMap<Integer, String> categoryIdToUuidMap = new HashMap<>();

    /**
     * Synchronized so two runs on this bean cannot interleave their diffs or writes to the shared
     * map. deltaBootstrap is not read; every call does the full comparison.
     */
    public synchronized void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").numRefLevels(1).
                requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        logger.info("start - saving URL info");
        try {
            // Keys are UUIDs, which the set differences below rely on.
            Map<String, URLCategory> urlCategories = urlCategoryHelper.parseURLCategoryInfo();
            logger.info("parsed url categories info");
            // Compute the added, deleted categories
            Collection<URLCategory> existingCategories = configurationEntityService.getAll(URLCategory.class, serviceParam).getEntities();
            Map<String, URLCategory> existingCategoriesMap = new HashMap<>();

            for(URLCategory category : existingCategories) {
                existingCategoriesMap.put(category.getUuid(), category);
                categoryIdToUuidMap.put(category.getUrlCategoryId(), category.getUuid());
            }

            // Sets.difference gives views over the two key sets. Example: parsed {A, B} and stored
            // {B, C} give added {A} and deleted {C}.
            Set<String> addedCategoryUuids = Sets.difference(urlCategories.keySet(), existingCategoriesMap.keySet());
            Set<String> deletedCategoryUuids = Sets.difference(existingCategoriesMap.keySet(), urlCategories.keySet());

            List<URLCategory> addedCategories = addedCategoryUuids.stream().map(e -> {
                URLCategory urlCategory = urlCategories.get(e);
                categoryIdToUuidMap.put(urlCategory.getUrlCategoryId(), urlCategory.getUuid());
                return urlCategory;
            }).collect(Collectors.toList());

            // Deleted rows are soft-deleted by flag and state, then written with update rather
            // than removed.
            List<URLCategory> deletedCategories = deletedCategoryUuids.stream().map(e -> {
                URLCategory cat = existingCategoriesMap.get(e);
                // The category with this UUID is still placed in the deleted list but keeps its
                // flags, so the update writes it back unchanged.
                if (!cat.getUuid().equals("abba9b63-bb10-4729-b901-2e2aa0f65534")) {
                    cat.setDeleted(true);
                    cat.setState(URLCategoryState.URL_CATEGORY_DELETED);
                }
                return cat;
            }).collect(Collectors.toList());

            // A category present on both sides whose stored copy is not equal to the parsed one is
            // replaced by the parsed object carrying the stored version. Example: stored B at
            // version 3 differs from parsed B, so parsed B is updated with version 3. Since
            // deleted UUIDs are filtered out first, the lookup always finds a parsed object.
            List<URLCategory> updatedCategories = existingCategories.stream().
                    filter(e -> !deletedCategoryUuids.contains(e.getUuid()) && !e.equals(urlCategories.get(e.getUuid())))
                    .map(e -> {
                        URLCategory updatedObj = urlCategories.get(e.getUuid());
                        updatedObj.setVersion(e.getVersion());
                        return updatedObj;
                    }).collect(Collectors.toList());

            // Each list is written only when non-empty, creations before soft deletes before
            // updates.
            if (addedCategories.size() > 0) {
                configurationEntityService.create(URLCategory.class, addedCategories, serviceParam);
                logger.info("saved {} added categories to database", addedCategories.size());
            }
            if (deletedCategories.size() > 0) {
                configurationEntityService.update(URLCategory.class, deletedCategories, serviceParam);
                logger.info("saved {} deleted categories to database", deletedCategories.size());
            }
            if (updatedCategories.size() > 0) {
                configurationEntityService.update(URLCategory.class, updatedCategories, serviceParam);
                logger.info("Updated {} URL Category objects in the database", updatedCategories.size());
            }
            logger.info("saved url categories info");

            EntityList<URLReputation> urlReputationEntityList  = configurationEntityRepository.getAll(URLReputation.class,
                    serviceParam);

            // With no stored reputations, every parsed row is created in one call.
            if (urlReputationEntityList.getCount() == 0) {
                logger.info("Parsing URL Reputation info and creating them.");
                List<URLReputation> urlReps = parseURLReputationInfo();
                configurationEntityService.create(URLReputation.class, urlReps, serviceParam);
            }
            else {
                logger.info("Parsing URL Reputation info and updating existing objects.");
                // Collectors.toMap throws IllegalStateException if the file repeats a UUID.
                Map<String, URLReputation> uuidToUrlReputationMap = parseURLReputationInfo().stream().
                        collect(Collectors.toMap(IdEntity::getUuid, urlRep -> urlRep));
                Set<String> existingReputationUuids = urlReputationEntityList.getEntities().stream().
                        map(IdEntity::getUuid).collect(Collectors.toSet());

                Set<String> addedReputations = Sets.difference(uuidToUrlReputationMap.keySet(), existingReputationUuids);
                logger.info("Number of newly added reputations " + addedReputations.size());
                // One repository create call per UUID found in the file but not in storage.
                addedReputations.forEach(uuid -> {
                    URLReputation reputation = configurationEntityRepository.create(URLReputation.class,
                            uuidToUrlReputationMap.get(uuid), serviceParam);
                });

                for (URLReputation urlReputation : urlReputationEntityList.getEntities()) {
                    URLReputation parsedReputation = uuidToUrlReputationMap.get(urlReputation.getUuid());
                    // A row with a null unknown field is rewritten even when it is otherwise
                    // equal. A stored UUID missing from the file has nothing to copy and is left
                    // as stored.
                    if (null != parsedReputation && (!urlReputation.equals(parsedReputation) || null == urlReputation.getUnknown())) {
                        logger.info("Update the reputation " + urlReputation.getName() + " to the new value.");
                        // Fields are copied onto the stored entity, so its identity and stored
                        // state are kept while its values match the file.
                        urlReputation.setEndPercentage(parsedReputation.getEndPercentage());
                        urlReputation.setStartPercentage(parsedReputation.getStartPercentage());
                        urlReputation.setIndex(parsedReputation.getIndex());
                        urlReputation.setName(parsedReputation.getName());
                        urlReputation.setUnknown(parsedReputation.getUnknown());

                        configurationEntityRepository.update(URLReputation.class, urlReputation, serviceParam);
                    }
                    else {
                        logger.info("No need to update the reputation for " + urlReputation.getName());
                    }
                }
            }
            logger.info("saved url reputation info");

        } catch (FileNotFoundException fne) {
            logger.error("File not found ", fne);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[]{});
            throw new NGFWApplicationException(appExp);
        } catch (IOException ioe) {
            logger.error("Could not save URL info ", ioe);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[]{});
            throw new NGFWApplicationException(appExp);
        }

    }

    /**
     * Reads rows laid out as uuid, index, start, end, name and an optional sixth unknown column.
     * Example: the row u1, 2, 0, 40, Low gives index 2, start 0, end 40, name Low and a null
     * unknown. Rows with a bad column count, a non-numeric number, a blank name or uuid, or a
     * percentage outside 0..100 are logged and skipped.
     */
    private List<URLReputation> parseURLReputationInfo() throws IOException {
        List<URLReputation> urlReps = new ArrayList<>();
        URLReputation urlReputation;
        String[] reputationInfo;
        int index,startPercentage,endPercentage = START_PERCENTAGE;
        Integer unknown;
        String name;
        String uuid = "";

        urlReputation = null;
        // Try-with-resources closes the reader even when a read throws.
        try (CSVReader reader = getReader(urlRepFileLocation)) {

            while (null != (reputationInfo = reader.readNext())) {

                // Rows with 5 or 6 columns pass this check; a 5-column row has no unknown column.
                if (reputationInfo.length < 5 || reputationInfo.length > 6) {
                    logger.error("ignoring line: {}", Arrays.toString(reputationInfo));
                    continue;
                }

                try {
                    // Every numeric column is trimmed before parsing; any NumberFormatException
                    // skips only that row.
                    index = Integer.parseInt(reputationInfo[1].trim());
                    startPercentage = Integer.parseInt(reputationInfo[2].trim());
                    endPercentage = Integer.parseInt(reputationInfo[3].trim());
                    unknown = reputationInfo.length > 5 ? Integer.valueOf(reputationInfo[5].trim()) : null;
                } catch (NumberFormatException nfe) {
                    logger.error("Invalid url reputation data: {}", Arrays.toString(reputationInfo));
                    continue;
                }
                name = reputationInfo[4].trim();
                uuid = reputationInfo[0].trim();
                // Checked after trimming, so a name or uuid of spaces alone counts as empty.
                if (StringUtils.isEmpty(name) ||
                        StringUtils.isEmpty(uuid) ||
                        startPercentage < START_PERCENTAGE ||
                        startPercentage > END_PERCENTAGE ||
                        endPercentage < START_PERCENTAGE ||
                        endPercentage > END_PERCENTAGE) {
                    logger.error("ignoring line: {} as data is not valid", Arrays.toString(reputationInfo));
                    continue;
                }
                // The constructor takes index, name and percentages; unknown and uuid are set
                // afterwards.
                urlReputation = new URLReputation(index, name, startPercentage, endPercentage);
                urlReputation.setUnknown(unknown);
                urlReputation.setUuid(uuid);
                urlReps.add(urlReputation);
            }
        }
        return urlReps;
    }

}
