/*
 * Turns a file list into the JSON exported for Snort, always tagged with the type FileList.
 * serializeEntityToJson picks which lists to embed by the entity's UUID, fetches every entity of
 * that list type from the deployment context, wraps them with the file list in a FileListEOData
 * and serializes that through the inherited serializeObjectToJson. Because the output depends on
 * other entities, each deployment recalculates it and nothing is carried over from the previous
 * one.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.FileListEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.models.filepolicy.CleanList;
import com.cisco.ngfw.onbox.models.filepolicy.CustomDetectionList;
import com.cisco.ngfw.onbox.models.filepolicy.FileList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FileListSnortExporter extends BasePolicyObjectSnortExporter<FileList> implements OnDeploymentSnortExporter<FileList> {

    private static final String FILE_LIST_TYPE = "FileList";
    private static final Logger LOGGER = LoggerFactory.getLogger(FileListSnortExporter.class);

    @Override
    protected String serializeEntityToJson(FileList configEntity, DeltaGenContext context) {
        FileListEOData fileListEOData;
        // the clean list file list is built from clean lists, any other from custom detection lists
        if (configEntity.getUuid().equals("00000008-0000-0000-0000-000000000001")) {
            // Only an exact match of this one UUID selects clean lists; every other file list,
            // including any new one, gets all custom detection lists.
            EntityList<CleanList> cleanListsEntities = context.fetchAllEntitiesOfType(CleanList.class);
            // The raw List cast turns the fetched entity collection into the typed list passed to
            // FileListEOData.
            List<CleanList> cleanLists = (List) cleanListsEntities.getEntities();
            fileListEOData = new FileListEOData(cleanLists, configEntity);
        } else {
            EntityList<CustomDetectionList> customListsEntities = context.fetchAllEntitiesOfType(CustomDetectionList.class);
            List<CustomDetectionList> detectionLists = (List) customListsEntities.getEntities();
            fileListEOData = new FileListEOData(detectionLists, configEntity);
        }
        LOGGER.info("File list objects are exported. ");
        return serializeObjectToJson(fileListEOData);
    }

    @Override
    public boolean shouldDataBeRecalculated(FileList deployingEntity, FileList deployedEntity, DeltaGenContext context) {
        // Always true, since the JSON embeds all current clean or custom detection lists, which
        // can change while this file list itself stays the same.
        return true;
    }

    @Override
    public void copyDataFromPreviousDeployment(FileList entity, SnortDbOperations dbOperations) {
        // nothing to do
    }

    protected Class<?> getEODataClass() {
        return FileListEOData.class;
    }

    @Override
    protected String getEoType(FileList configEntity) {
        return FILE_LIST_TYPE;
    }
}
