/*
 * Handles custom detection-list files the same way. An upload creates a CustomDetectionList entity
 * with the uploaded file's name and the current time in milliseconds, then stores the file under
 * rootDir by the new UUID. A download resolves the UUID to rootDir/<uuid>_<name>, compresses that
 * file to <uuid>.zip in the archive location and returns the zip. A missing entity or file makes
 * the download lookup return null.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.repositories.CapturedFileRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.utils.FilePolicyUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.filepolicy.CustomDetectionList;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.joda.time.DateTime;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@ApiFileTransfer(upload = true, download = true)
public class FilePolicyDetectionListResource extends AbstractFileListUploadResource {

    /**
     * Folder for stored list files, shared by the upload and download paths.
     */
    @Value("${fileList.location}")
    private String rootDir;

    /**
     * Appended to by plain string concatenation below, so the relocated value needs a trailing
     * separator for the zip to sit inside that folder.
     */
    @Value("${archiveList.location}")
    private String archiveFileLocation;

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    protected RestletFileUpload upload;
    @Autowired
    FileDownloadResource fileDownloadResource;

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
        CustomDetectionList obj =
            configurationEntityService.getObjectByUuid(CustomDetectionList.class, objId, param);
        if (obj == null) {
            return null;
        }
        File file = new File(root, obj.getUuid() + "_" + obj.getName());
        if (file.exists() && file.isFile()) {
            // For a given list, each download compresses into the same path, <uuid>.zip.
            File capturedArchiveFile = new File(Utils.relocateFile(archiveFileLocation) + obj.getUuid() + ".zip");
            capturedFileRepository.compressCapturedFile(capturedArchiveFile, file);
            fileDownloadResource.isGZCompressed(file);
            return capturedArchiveFile;
        } else {
            return null;
        }
    }

    @Override
    protected RESTResponse getSHAListObject(FileItem uploadedFile, ServiceParam param)
            throws NGFWApplicationException {
        CustomDetectionList objectClass = new CustomDetectionList();
        objectClass.setName(uploadedFile.getName());
        objectClass.setTimeStamp(DateTime.now().getMillis());
        // The UUID is assigned only by create, and the stored name is built from it, so create
        // must come before storeSHAFile. A failed create stores nothing.
        objectClass = configurationEntityService.create(CustomDetectionList.class, objectClass, param);
        // The upload wrote rootDir+name; the list's file is kept as <uuid>_<name>, as it is read.
        FilePolicyUtils.storeSHAFile(uploadedFile.getName(), objectClass.getUuid(), rootDir);
        RESTResponse restResponse = new RESTResponse(objectClass, getRequest().getResourceRef());
        return restResponse;
    }
}
