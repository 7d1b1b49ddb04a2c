package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportExportFileInfo;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ConfigImportExportFileInfoRepository extends OperationalEntityRepository<ConfigImportExportFileInfo> {
    //---------------------------------------------
    // Private Constants
    //---------------------------------------------
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigImportExportFileInfoRepository.class);

    //---------------------------------------------
    // Private and Protected Variables
    //---------------------------------------------
    @Value("${ConfigImportExport.config.files}")
    protected String configImportExportConfigFilesDirPath;

    /**
     * A shared SimpleDateFormat is not thread-safe, so concurrent formatting through this field
     * can corrupt output. The X pattern with UTC renders the offset as "Z", e.g. 2020-01-02
     * 03:04:05Z.
     */
    public static final DateFormat DATE_FORMAT  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Deletes the config file whose file-name is passed in as the UUID.
     * @param entityClass  will be ignored, it is not applicable
     *
     * @param uuidToDelete  The UUID passed in is actually the file-name for the config file to be deleted.
     * @param param
     */
    public void delete(Class<ConfigImportExportFileInfo> entityClass, String uuidToDelete, RepositoryParam param) {
        // uuidToDelete is actually the file-name of the config file.
        boolean fileFoundAndDeleted = deleteConfigFile(uuidToDelete);
        // A missing file is reported as an invalid UUID, because the file name serves as this
        // entity's id.
        if (! fileFoundAndDeleted) {
            throw new ValidationException("VAL.invalidUuid", new String[] { uuidToDelete });
        }
    }

    /**
     *
     * @param configFileName  This argument is just the file-name of the config file, not the full-path.
     * @return
     */
    public boolean deleteConfigFile(String configFileName) {
        // Only a bare file name is accepted; the name check below rejects any value whose last
        // path element differs from the whole value, so a path such as "../x" is refused.
        File configFile = new File(configImportExportConfigFilesDirPath, configFileName);
        // a name with path parts would point outside the config directory
        if (! configFile.getName().equals(configFileName) || ! configFile.exists() || ! configFile.isFile()) {
            LOGGER.info("Config-File doesn't exist: {}", configFile.getAbsolutePath());
            return false;
        }

        LOGGER.info("Deleting file: {}", configFile.getAbsolutePath());
        // The return value of deleteQuietly is ignored, so true means the file existed, not that
        // the delete succeeded.
        FileUtils.deleteQuietly(configFile);
        return true;
    }

    /**
     * Sorting, paging and the class argument are not applied; every regular file in the directory
     * is returned, in listFiles order.
     */
    public EntityList<ConfigImportExportFileInfo> getAll(Class<ConfigImportExportFileInfo> entityClass,
            Collection<String> sortBy, Long skip, Long limit, RepositoryParam param) {

        File dir = new File(configImportExportConfigFilesDirPath);
        if (! dir.exists()) {
            return makeEntityList(null);
        }

        // Subdirectories are skipped; only regular files count as config files.
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
        // listFiles returns null on an I/O error; that case and an empty directory both give an
        // empty list, never null.
        if (files == null || files.length == 0) {
            return makeEntityList(null);
        }

        List<ConfigImportExportFileInfo> infoEntries = new ArrayList<>(files.length);
        for (File f : files) {
            infoEntries.add(makeFileEntry(f));
        }

        return makeEntityList(infoEntries);
    }

    @Override
    public ConfigImportExportFileInfo getEntity(String uuid, RepositoryParam<?> param) {
        // uuid is actually the file-name of the config file.
        File file = new File(configImportExportConfigFilesDirPath, uuid);
        // Same rule as deleteConfigFile: a value carrying path parts, or one naming a missing file
        // or a non-file, returns null.
        if (! file.getName().equals(uuid) || ! file.exists() || ! file.isFile()) {
            return null;
        }

        return makeFileEntry(file);
    }

    @Override
    public ConfigImportExportFileInfo createEntity(Class<ConfigImportExportFileInfo> entityClass,
            ConfigImportExportFileInfo newObject, RepositoryParam param) {
        throw new ApplicationException("VAL.invalidMethod", new String[] {"Unsupported operation"});
    }

    // make sure the files are all in UTC standard time.
    private ConfigImportExportFileInfo makeFileEntry(File configFile) {
        ConfigImportExportFileInfo entry = new ConfigImportExportFileInfo();
        // Timestamps come from the file modification time, formatted in UTC by DATE_FORMAT.
        entry.setDateModified(DATE_FORMAT.format(new Date(configFile.lastModified())));
        entry.setDiskFileName(configFile.getName());
        entry.setSizeBytes(configFile.length());
        return entry;
    }

    /**
     * A null argument becomes an empty list, so callers always receive a non-null entity list.
     */
    private EntityList<ConfigImportExportFileInfo> makeEntityList(List<ConfigImportExportFileInfo> infoEntries) {
        if (infoEntries == null) {
            infoEntries = new ArrayList<>(0);
        }
        EntityList<ConfigImportExportFileInfo> entityList = new EntityList<>();
        // remember that it doesn't matter what the "start" and "limit" values are; it only matters how many
        // file info entries we actually have to return.
        entityList.setCount(infoEntries.size());
        entityList.setEntities(infoEntries);
        entityList.setIndexList(new ArrayList<>());  // don't need to supply this.

        return entityList;
    }
}
