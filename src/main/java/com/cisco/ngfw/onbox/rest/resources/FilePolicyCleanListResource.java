/*
 * Handles clean-list files. An upload creates a CleanList entity named after the uploaded file and
 * stamped with the current time in milliseconds. It then stores the file under rootDir, keyed by
 * the new UUID. A download looks the entity up by UUID, reads rootDir/<uuid>_<name>, zips it into
 * the archive location as <uuid>.zip and returns the archive. The two paths are joined only by
 * that file name, so a file found on download must match the entity's current UUID and name.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.repositories.CapturedFileRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.utils.FilePolicyUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.filepolicy.CleanList;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.joda.time.DateTime;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@ApiFileTransfer(upload = true, download = true)
public class FilePolicyCleanListResource extends AbstractFileListUploadResource {
    private static final Logger logger = LoggerFactory.getLogger(FilePolicyCleanListResource.class);

    @Autowired
    protected RestletFileUpload upload;

    /**
     * Folder that holds the stored list files; upload and download both build their paths from it.
     */
    @Value("${fileList.location}")
    private String rootDir;

    /**
     * The relocated value and the UUID are joined by string concatenation, not as a child path, so
     * the value must end with a separator for the zip to land inside the folder.
     */
    @Value("${archiveList.location}")
    private String archiveFileLocation;

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    CapturedFileRepository capturedFileRepository;

    @Override
    public String downloadFile(FileItem fileItem, ServiceParam param) {
        return null;
    }

    @Override
    protected File getFileByObjId(String objId) throws NGFWApplicationException {
        File root = new File(rootDir);
        ServiceParam param = new ServiceParam().numRefLevels(0);
        CleanList obj = configurationEntityService.getObjectByUuid(CleanList.class, objId, param);
        if (obj == null) {
            return null;
        }
        File file = new File(root, obj.getUuid() + "_" + obj.getName());
        if (file.exists() && file.isFile()) {
            File capturedArchiveFile = new File(Utils.relocateFile(archiveFileLocation) + obj.getUuid() + ".zip");
            capturedFileRepository.compressCapturedFile(capturedArchiveFile, file);
            return capturedArchiveFile;
        } else {
            return null;
        }
    }

    @Override
    protected RESTResponse getSHAListObject(FileItem uploadedFile, ServiceParam param)
            throws NGFWApplicationException {
        CleanList objectClass = new CleanList();
        objectClass.setName(uploadedFile.getName());
        objectClass.setTimeStamp(DateTime.now().getMillis());
        // The entity is created first because its UUID exists only after create, and the stored
        // file name needs that UUID. If create throws, the file is not stored.
        objectClass = configurationEntityService.create(CleanList.class, objectClass, param);
        // The upload wrote rootDir+name; the list's file is kept as <uuid>_<name>, as it is read.
        FilePolicyUtils.storeSHAFile(uploadedFile.getName(), objectClass.getUuid(), rootDir);
        RESTResponse restResponse = new RESTResponse(objectClass, getRequest().getResourceRef());
        return restResponse;
    }
}
