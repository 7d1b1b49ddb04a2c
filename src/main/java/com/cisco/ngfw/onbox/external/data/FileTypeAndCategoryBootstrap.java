/*
 * Reads three CSV files that describe file types, the link from categories to file types, and the
 * categories themselves. It turns them into FileType and FileTypeCategory objects and writes them
 * to the configuration store, creating new entries and updating changed ones. The bean registers
 * on the event bus after construction and reloads whenever a successful VDb event with status
 * ngfw.vdb.perl.complete arrives; bootstrapEntities can also be called directly. Parsing runs in a
 * fixed order: file types, then the mapping, then categories, which take their FileType objects
 * from the map built first. Most malformed rows are logged and skipped, while I/O and other
 * failures are rethrown as NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.VDbEvent;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.filepolicy.FileType;
import com.cisco.ngfw.onbox.models.filepolicy.FileTypeBase;
import com.cisco.ngfw.onbox.models.filepolicy.FileTypeCategory;
import com.cisco.ngfw.onbox.models.filepolicy.enums.DynamicAnalysis;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileDirection;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileRuleActionType;
import com.cisco.ngfw.onbox.models.filepolicy.enums.LocalMalwareAnalysis;
import com.cisco.ngfw.onbox.models.filepolicy.enums.MalwareCapabilities;
import com.cisco.ngfw.onbox.models.filepolicy.enums.SperoAnalysis;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@BootstrapComponent(name = "FileTypeAndCategoryBootstrap", description = "Setting up File Types and Categories for File Policies", timeUnit = 2L, requires = {"VDBVersionBootstrap"})
public class FileTypeAndCategoryBootstrap extends UpdateManager {

    private static Logger logger = LoggerFactory.getLogger(FileTypeAndCategoryBootstrap.class);
    // Routine name posted through the PJB communicator, with an empty argument, when the file-type
    // CSV is absent.
    private static final String GENERATE_FILE_TYPE_AND_CATEGORY_CSV = "SF::DumpAppsInfo::dumpFileTypesInfo";

    // Each of the three CSV locations is passed through Utils.relocateFile before it is checked or
    // opened.
    @Value("${fileTypeCategory.location}")
    private String fileTypeCategoryLocation;

    @Value("${fileTypeCategoryMap.location}")
    private String fileTypeCategoryMapLocation;

    @Value("${fileType.location}")
    private String fileTypeLocation;

    @Autowired
    protected PJBCommunicator pjbCommunicator;

    @Autowired
    protected ConfigurationEntityService configurationEntityService;

    @Autowired
    private NGFWEventBus eventBus;

    @PostConstruct
    public void register() {
        // Without this registration, the bus never delivers VDbEvent instances to receiveEvents.
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        // Removes the bean from the bus on shutdown so that no further events reach it.
        eventBus.unregister(this);
    }

    @Subscribe
    public void receiveEvents(VDbEvent event) throws NGFWApplicationException {
        if (null == event) {
            return;
        }

        // Only one status string paired with BootstrapEvent.SUCCEEDED triggers a reload; every
        // other status or error code is ignored, as is a null event.
        if ("ngfw.vdb.perl.complete".equals(event.getStatus()) && event.getErrorCode() == BootstrapEvent.SUCCEEDED) {
            bootstrapEntities(false);
        }
    }

    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // Only the file-type CSV's existence is checked; the mapping and category files are
        // assumed to come from the same generation step.
        File fileTypeCsv = new File(Utils.relocateFile(fileTypeLocation));
        if (!fileTypeCsv.exists()) {
            logger.info("CSV files were not generated during upgrade. Hence, generating them.");
            pjbCommunicator.post(GENERATE_FILE_TYPE_AND_CATEGORY_CSV, "");
        }

        new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        try {

            // File types must be parsed first, because parseFileTypeCategory resolves each
            // category's type ids against this map.
            Map<Integer, FileType> fileTypeMap = new HashMap<>();
            parseFileType(fileTypeMap);
            logger.info("file_type  parsed successfully");

            Map<Integer, List<Integer>> fileCategoryToTypeMap = new HashMap<>();
            parseCategoryToFileTypeMap(fileCategoryToTypeMap);
            logger.info("file_type_category_map  parsed successfully");

            Map<Integer, FileTypeCategory> fileTypeCategoryMap = new HashMap<>();
            parseFileTypeCategory(fileTypeCategoryMap, fileCategoryToTypeMap, fileTypeMap);
            logger.info("file_type_category  parsed successfully");

            // File types are saved before categories, so the types a category holds are handled
            // before the category itself.
            logger.info("started to write fileType into repository");
            saveFileTypeAndCategory(fileTypeMap, FileType.class);
            logger.info("fileType saved successfully");

            logger.info("started to write fileTypeCategory into repository");
            saveFileTypeAndCategory(fileTypeCategoryMap, FileTypeCategory.class);
            logger.info("fileTypeCategory saved successfully");

        } catch (FileNotFoundException fne) {
            logger.error("File not found ", fne);
            ApplicationException appExp = new ApplicationException("GENERAL.fileTypeAndCategoryCsvFilesNotFound", new String[]{});
            throw new NGFWApplicationException(appExp);
        } catch (IOException ioe) {
            logger.error("Could not find CSV files ", ioe);
            ApplicationException appExp = new ApplicationException("GENERAL.fileTypeAndCategoryCsvFilesNotFound", new String[]{});
            throw new NGFWApplicationException(appExp);
        } catch (Exception exp) {
            logger.error("Error while Bootstrapping File Types and Categories", exp);
            ApplicationException appExp = new ApplicationException("GENERAL.fileTypeAndCategoryBootstrapFailure", new String[]{});
            throw new NGFWApplicationException(appExp);
        }
    }

    // Fills fileTypeMap, keyed by type id, from the file-type CSV. A row that fails to parse is
    // skipped with a warning, and reading continues with the next row.
    private void parseFileType(Map<Integer, FileType> fileTypeMap) throws IOException, NGFWApplicationException {

        try (CSVReader reader = getReader(Utils.relocateFile(fileTypeLocation))) {

            String[] fileTypeInfo;

            while ((fileTypeInfo = reader.readNext()) != null) {

                Set<MalwareCapabilities> malwareCapabilities = new HashSet<>();

                Set<FileRuleActionType> fileRuleActions = new HashSet<>();

                // fileTypeId[0], fileTypeName [1], fileRuleAction [2], fileTypeDescription [3], FileDirection [4], DynamicMalwareAnalysis [5], localMalwareAnalysis [6], Spero[7] , archive [8]
                final int EXPECTED_LINE_LENGTH = 10;

                // Rows must have exactly ten fields, otherwise they are logged and skipped. Only
                // indices 0 to 8 are read.
                if (fileTypeInfo.length != EXPECTED_LINE_LENGTH) {
                    logger.warn("ignoring line: {}", Arrays.toString(fileTypeInfo));
                    continue;
                }

                try {
                    Integer fileTypeId = Integer.parseInt(fileTypeInfo[0]);
                    String fileTypeName = fileTypeInfo[1].trim();

                    // Removes one leading and one trailing double quote, then trims, so a field
                    // holding "\" PDF \"" becomes PDF.
                    String description = fileTypeInfo[3].replaceAll("^\"|\"$", "").trim();
                    FileDirection fileDirection = FileDirection.valueOf(Integer.parseInt(fileTypeInfo[4]));
                    DynamicAnalysis dynamicAnalysis = DynamicAnalysis.valueOf(Integer.parseInt(fileTypeInfo[5]));
                    LocalMalwareAnalysis localMalwareAnalysis = LocalMalwareAnalysis.valueOf(Integer.parseInt(fileTypeInfo[6]));
                    SperoAnalysis speroAnalysis = SperoAnalysis.valueOf(Integer.parseInt(fileTypeInfo[7]));
                    // Only the exact text 1 counts as an archive; any other value, including an
                    // empty field, gives false.
                    boolean archive = fileTypeInfo[8].equals("1") ? true : false;

                    // Derive malware capabilities from the analysis columns
                    if(fileTypeInfo[5].equals("2")) {
                        malwareCapabilities.add(MalwareCapabilities.DYNAMIC_MALWARE_ANALYSIS_WITH_AUTOMATIC_SUBMISSION);
                    } else {
                        if (fileTypeInfo[5].equals("1")) {
                            malwareCapabilities.add(MalwareCapabilities.DYNAMIC_MALWARE_ANALYSIS_WITH_MANUAL_SUBMISSION);
                        }
                    }
                    if (fileTypeInfo[6].equals("2")) {
                        malwareCapabilities.add(MalwareCapabilities.LOCAL_MALWARE_ANALYSIS);
                    }
                    if (fileTypeInfo[7].equals("2")) {
                        malwareCapabilities.add(MalwareCapabilities.SPERO_ANALYSIS);
                    }
                    // Derive allowed file rule actions from the file rule action column
                    if (!fileTypeInfo[2].equals("0")) {
                        fileRuleActions.add(FileRuleActionType.BLOCK_FILES);
                        fileRuleActions.add(FileRuleActionType.DETECT_FILES);
                    }
                    if (fileTypeInfo[2].equals("2")) {
                        fileRuleActions.add(FileRuleActionType.MALWARE_BLOCK);
                        fileRuleActions.add(FileRuleActionType.MALWARE_CLOUD_LOOKUP);
                    }

                    // Checked only after every column has parsed, so a row with id 0 and a bad
                    // enum column is logged as invalid rather than skipped silently. Id 0 and
                    // blank names are dropped without a log line.
                    if (null == fileTypeId || null == fileTypeName || fileTypeId == 0 || fileTypeName.isEmpty()) {
                        continue;
                    }

                    FileType fileType = new FileType(fileTypeId, fileTypeName, fileRuleActions, description, fileDirection, dynamicAnalysis, localMalwareAnalysis, speroAnalysis, archive, malwareCapabilities);

                    // A later row with the same id replaces the earlier one.
                    fileTypeMap.put(fileTypeId, fileType);
                } catch (NumberFormatException nfe) {
                    logger.warn("Invalid fileTypeId: {}", Arrays.toString(fileTypeInfo));
                    logger.warn("{}: {}", nfe.getClass().getSimpleName(), nfe.getMessage());
                } catch (Exception e) {
                    logger.warn("Invalid file type information: {}", Arrays.toString(fileTypeInfo));
                }
            }
        }
    }

    // Groups type ids by category id. For example, rows (5,1), (7,1) and (5,2) give {1=[5,7],
    // 2=[5]}. A pair repeated in the file is added to the list twice; the TreeSet built later
    // collapses such repeats.
    private void parseCategoryToFileTypeMap(Map<Integer, List<Integer>> fileCategoryToTypeMap) throws IOException {

        Integer fileTypeId = 0;
        Integer fileTypeCategoryId = 0;

        try (CSVReader reader = getReader(Utils.relocateFile(fileTypeCategoryMapLocation))) {

            String[] fileTypeToCategoryInfo;

            while ((fileTypeToCategoryInfo = reader.readNext()) != null) {

                // fileTypeId[0], fileTypeCategoryId[1]
                final int EXPECTED_LINE_LENGTH = 4;

                // Rows must have exactly four fields, of which only the first two are read.
                if (fileTypeToCategoryInfo.length != EXPECTED_LINE_LENGTH) {
                    logger.warn("ignoring line: {}", Arrays.toString(fileTypeToCategoryInfo));
                    continue;
                }

                // Both ids are assigned fresh on every row that reaches this point, so a failed
                // parse never reuses values from the previous row, because the row is skipped.
                try {
                    fileTypeId = Integer.parseInt(fileTypeToCategoryInfo[0]);
                    fileTypeCategoryId = Integer.parseInt(fileTypeToCategoryInfo[1]);
                } catch (NumberFormatException nfe) {
                    logger.warn("Invalid fileTypeId/fileTypeCategoryId: {}", Arrays.toString(fileTypeToCategoryInfo));
                    logger.warn("{}: {}", nfe.getClass().getSimpleName(), nfe.getMessage());
                    continue;
                }

                if (fileCategoryToTypeMap.containsKey(fileTypeCategoryId)) {
                    fileCategoryToTypeMap.get(fileTypeCategoryId).add(fileTypeId);
                } else {
                    List<Integer> fileTypeList = new ArrayList<>();
                    fileTypeList.add(fileTypeId);
                    fileCategoryToTypeMap.put(fileTypeCategoryId, fileTypeList);
                }
            }

        }
    }

    // Builds one FileTypeCategory per category row with exactly three fields, a numeric id and a
    // non-blank name.
    private void parseFileTypeCategory(Map<Integer, FileTypeCategory> fileTypeCategoryMap, Map<Integer, List<Integer>> fileCategoryToTypeMap, Map<Integer, FileType> fileTypeMap) throws FileNotFoundException, IOException, NGFWApplicationException {

        FileTypeCategory fileTypeCategory = null;
        Integer fileTypeCategoryId = 0;
        String fileTypeCategoryName = "";

        try (CSVReader reader = getReader(Utils.relocateFile(fileTypeCategoryLocation))) {

            String[] categoryInfo;
            while ((categoryInfo = reader.readNext()) != null) {

                // Uses a new set for each row, so categories never share a set. TreeSet orders
                // entries by FileType's natural ordering and keeps only one of any entries that
                // compare equal.
                SortedSet<FileType> fileTypes = new TreeSet<>();
                // fileTypeCategoryId[0], fileTypeCategoryName [1]
                final int EXPECTED_LINE_LENGTH = 3;

                if (categoryInfo.length != EXPECTED_LINE_LENGTH) {
                    logger.warn("ignoring line: {}", Arrays.toString(categoryInfo));
                    continue;
                }

                try {
                    fileTypeCategoryId = Integer.parseInt(categoryInfo[0]);
                } catch (NumberFormatException nfe) {
                    logger.warn("Invalid tagId: {}", Arrays.toString(categoryInfo));
                    logger.warn("{}: {}", nfe.getClass().getSimpleName(), nfe.getMessage());
                    continue;
                }

                fileTypeCategoryName = categoryInfo[1].trim();
                if (StringUtils.isEmpty(fileTypeCategoryName)) {
                    logger.warn("ignoring line: {} as appName is empty", Arrays.toString(categoryInfo));
                    continue;
                }
                // Type ids that have no parsed FileType, for example because their row was
                // rejected, are dropped. A category with no mapping rows is still stored, with an
                // empty set.
                if (null != fileCategoryToTypeMap.get(fileTypeCategoryId)) {
                    for (Integer fileTypeId : fileCategoryToTypeMap.get(fileTypeCategoryId)) {
                        FileType fileType = fileTypeMap.get(fileTypeId);
                        if (null != fileType) {
                            fileTypes.add(fileType);
                        }
                    }
                }

                fileTypeCategory = new FileTypeCategory(fileTypeCategoryId, fileTypeCategoryName, fileTypes);
                // A repeated category id replaces the earlier category.
                fileTypeCategoryMap.put(fileTypeCategoryId, fileTypeCategory);
            }
        }
    }

    // Compares the parsed entities with the stored ones by type id or category id, creates those
    // not yet stored and updates those that differ. Stored entities missing from the parsed data
    // are only logged and are never deleted.
    private <T extends FileTypeBase> void saveFileTypeAndCategory(Map<Integer, T> idToEntityMap, Class<T> entityClass) throws NGFWApplicationException {

        ServiceParam serviceParam = new ServiceParam().userName("")
                .numRefLevels(1).requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        Collection<T> existingEntity = configurationEntityService.getAll(entityClass, serviceParam).getEntities();

        Map<Integer, T> existingMap = new HashMap<>();

        // The map is filled only for the two known classes; for any other class, every parsed
        // entity would be treated as new.
        if (entityClass.equals(FileType.class)) {
            for (T entity : existingEntity) {
                existingMap.put(((FileType) entity).getFileTypeId(), entity);
            }
        } else if (entityClass.equals(FileTypeCategory.class)) {
            for (T entity : existingEntity) {
                existingMap.put(((FileTypeCategory) entity).getFileTypeCategoryId(), entity);
            }
        }

        Set<Integer> addedEntityIds = Sets.difference(idToEntityMap.keySet(), existingMap.keySet());
        Set<Integer> updatedEntityIds = Sets.difference(existingMap.keySet(), addedEntityIds);

        List<T> addedEntityList = new ArrayList<>();
        List<T> updatedEntityList = new ArrayList<>();

        T entity = null;
        for (Integer addedEntityId : addedEntityIds) {
            addedEntityList.add(idToEntityMap.get(addedEntityId));
        }

        for (Integer updatedEntityId : updatedEntityIds) {
            entity = idToEntityMap.get(updatedEntityId);
            // Id 4 in that example reaches this branch: it is logged and left unchanged in the
            // store.
            if (entity == null) {
                logger.error("FileType/Category with the id " + updatedEntityId + " does not exist in the newly installed vdb");
                continue;
            }
            // Runs on the stored entity with the parsed one as target and must come before isSame.
            // The parsed entity, not the stored one, is what is sent to update.
            existingMap.get(updatedEntityId).copyIdsToTarget(entity);

            // Unchanged entities are skipped, so update receives only those that actually differ.
            if (existingMap.get(updatedEntityId).isSame(entity)) {
                continue;
            }

            updatedEntityList.add(entity);
        }


        // Service calls are made only for non-empty lists. Creates run before updates.
        if (addedEntityList.size() > 0) {
            configurationEntityService.create(entityClass, addedEntityList, serviceParam);
            logger.info("saved {} added fileType/fileTypeCategory to database", addedEntityList.size());
        }

        if (updatedEntityList.size() > 0) {
            configurationEntityService.update(entityClass, updatedEntityList, serviceParam);
            logger.info("saved {} updated fileType/fileTypeCategory to database", updatedEntityList.size());
        }
    }
}
