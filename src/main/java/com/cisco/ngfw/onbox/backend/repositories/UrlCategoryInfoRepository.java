/*
 * Operational repository that reports when the URL category database was last refreshed. getEntity
 * ignores the uuid and fills a new entity with a timestamp taken from files in the cloud download
 * directory, or null when none qualify. Creation is rejected with an application error.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.UrlCategoryInfo;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UrlCategoryInfoRepository extends OperationalEntityRepository<UrlCategoryInfo> {

    private static Logger LOGGER = LoggerFactory.getLogger(OperationalEntityRepository.class);
    private static String CLOUD_DOWNLOAD_PATH = "/var/sf/cloud_download";
    private static String CISCO_URIDB = "cisco_uridb";
    private static String PART = "part";

    @Override
    public UrlCategoryInfo getEntity(String uuid, RepositoryParam<?> param) {
        UrlCategoryInfo entity = new UrlCategoryInfo();

        String timeStamp = getTimeStamp();
        entity.setLastUpdatedOn(timeStamp);

        return entity;
    }

    protected String getTimeStamp(){
        // The path goes through Utils.relocateFile before listing; listFiles gives null for a
        // missing directory, and that or an empty directory yields a null timestamp.
        File cloudDownloadDir = new File(Utils.relocateFile(CLOUD_DOWNLOAD_PATH));
        File[] cloudDownloadFiles = cloudDownloadDir.listFiles();

        if(null == cloudDownloadFiles || cloudDownloadFiles.length == 0){
            return null;
        }

        // A file counts only if its name contains cisco_uridb and does not contain part, e.g.
        // cisco_uridb.bin is kept and cisco_uridb.part is dropped; if none remain, null is
        // returned.
        List<Long> timeStamps = Arrays.stream(cloudDownloadFiles).filter(file -> file.getName().contains(CISCO_URIDB)
                && !file.getName().contains(PART)).map(File::lastModified).collect(Collectors.toList());
        if (timeStamps.isEmpty()) {
            return null;
        }
        // Sorted descending, so get(0) is the newest matching modification time.
        Collections.sort(timeStamps, Collections.reverseOrder());

        // Formatted with the JVM default locale and time zone; the hour pattern H is not
        // zero-padded, so early hours print as one digit.
        DateFormat dateFormatter = new SimpleDateFormat("MMM dd H:mm:ss yyyy z");
        return dateFormatter.format(new Date(timeStamps.get(0)));
    }
    /**
     * Creating this entity is not supported; always fails.
     */
    @Override
    public UrlCategoryInfo createEntity(Class<UrlCategoryInfo> entityClass, UrlCategoryInfo newObject, RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }
}
