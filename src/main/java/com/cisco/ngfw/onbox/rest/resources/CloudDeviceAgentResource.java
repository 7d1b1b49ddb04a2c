/*
 * Moves a device database between this box and a cloud agent as chunk files, under the directory
 * set by the CloudDeviceAgent.location property. GET exports the database to the device ID plus
 * .bin through CloudDeviceAgentService and records that device ID in a local file. PUT accepts
 * chunk information for a device ID, imports it through a temporary file, then deletes that file.
 * DELETE asks the service to remove the export chunks. The device-ID file ties the calls together:
 * a PUT goes ahead only when its ID matches the one that file holds. POST is refused with 405.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.cloud.CloudDeviceAgentService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.utils.FileChunksInfo;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.fasterxml.uuid.Generators;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.UUID;

import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CloudDeviceAgentResource extends ServerResource {
    private static Logger logger = LoggerFactory.getLogger(CloudDeviceAgentResource.class);

    /**
     * getExportFileName appends this suffix, so device ID abc123 maps to export file abc123.bin.
     */
    public static final String EXPORT_FILE_EXT = ".bin";
    /**
     * Holds the device ID of the last successful export; put compares the request ID against it.
     */
    private static final String DEVICE_ID_FILE_NAME = "cloud-device-id.txt";
    private static final String DEVICE_ID_KEY = "deviceId";

    @Autowired
    RestletFileUpload upload;

    @Autowired
    CloudDeviceAgentService cloudDeviceAgentService;

    /**
     * Root for export files, temporary import files and the device-ID file; the handlers that
     * write here create it with mkdirs when it is missing.
     */
    @Value("${CloudDeviceAgent.location}")
    private String agentRootDir;

    public static String getExportFileName(String deviceId) {
        return deviceId+EXPORT_FILE_EXT;
    }

    /**
     * Exports the database as chunk files. The resulting FileChunksInfo <br>
     * information is wrapped in a RESTResponse, which is then returned to the caller.
     */
    @Override
    protected Representation get() throws ResourceException {
        String deviceId = getAttribute(DEVICE_ID_KEY);
        if(deviceId == null) {
            logger.error("Attribute deviceId is not specified in the request");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }

        String outputFileName = getExportFileName(deviceId);
        // The ID comes from the URL, so it must be a bare file name before it is used under
        // agentRootDir. For example, ../etc yields ../etc.bin, whose last path element differs
        // from the whole name, and is answered with 400.
        if(!isPlainFileName(outputFileName)) {
            logger.error("Attribute deviceId is not a valid file name");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        Representation response = null;

        File dir = new File(agentRootDir);
        if(!dir.exists()) {
            boolean status = dir.mkdirs();
            if(!status) {
                logger.error("Faile to mkdirs: {}", dir.getAbsolutePath());
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }
        }
        File tmpFile = null;
        try{
            tmpFile = new File(dir, outputFileName);

            // A leftover export for the same device is removed before the service writes a new
            // one.
            if(tmpFile.exists()) {
                tmpFile.delete();
            }

            FileChunksInfo chunksInfo = cloudDeviceAgentService.exportDatabaseAsChunkFiles(tmpFile);

            RESTResponse restResponse = new RESTResponse(chunksInfo, getRequest().getResourceRef());
            response = toRepresentation(restResponse);

            // Saved only after the export and the response were built without error, so a failed
            // export leaves the earlier saved ID in place.
            saveDeviceIdToFile(deviceId);
        } catch (NGFWApplicationException aex) {
            logger.error("Error exporting database", aex);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, aex);
        } catch (IOException e) {
            logger.error("Error retrieving file", e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        } catch (Exception e) {
            logger.error("General Error", e);
            // The catch-all also receives InterruptedException, so the thread's interrupt flag is
            // restored before the 500 is thrown.
            if((e instanceof InterruptedException)) {
                Thread.currentThread().interrupt();
            }
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        } finally {
            // Logs whether the export file exists on disk, covering the failure paths as well as
            // success.
            if(tmpFile != null && tmpFile.exists()) {
                logger.info("Export file was generated: {}", tmpFile.getAbsoluteFile());
            } else {
                logger.info("Export file was not generated: {}", tmpFile.getAbsoluteFile());
            }
        }

        return response;
    }

    @Override
    protected Representation post(Representation entity) throws ResourceException {
        // Transfers into the box go through put; post is refused.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected Representation put(Representation representation) throws ResourceException {
        String deviceId = getAttribute(DEVICE_ID_KEY);
        if(deviceId == null) {
            logger.error("Attribute deviceId is not specified in the request");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }

        String savedDeviceId = getDeviceIdFromFile();
        // A missing or blank device-ID file gives null, which never equals the request ID, so a
        // PUT before any successful GET is refused with 400.
        if(!deviceId.equals(savedDeviceId)) {
            logger.error("Device-ID mismatch: request deviceId is {}, locally saved deviceId is {}",
                    deviceId, savedDeviceId);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }

        FileChunksInfo chunksInfo = toObject(representation, FileChunksInfo.class);

        // The disk name comes from a time-based UUID rather than from the request, so the request
        // cannot influence the temporary file's path.
        UUID uuid = Generators.timeBasedGenerator().generate();
        String diskFileName = uuid.toString()+EXPORT_FILE_EXT;

        File dir = new File(agentRootDir);

        File tmpFile = new File(dir, diskFileName);
        try {
            if(!dir.exists()) {
                boolean status = dir.mkdirs();
                if(!status) {
                    logger.error("Faile to mkdirs: {}", dir.getAbsolutePath());
                    // Thrown inside the try, so the catch-all below rewraps it as another 500.
                    throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
                }
            }
            cloudDeviceAgentService.importToDatabaseFromChunks(chunksInfo, tmpFile, deviceId);
        } catch (NGFWApplicationException aex) {
            logger.error("Error importing file", aex);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, aex);
        } catch (Exception e) {
            logger.error("Error processing uploaded file ", e);
            if((e instanceof InterruptedException)) {
                Thread.currentThread().interrupt();
            }
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        } finally {
            // The temporary file is removed whether the import succeeded or failed.
            if(tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        Representation response = null;
        try {
            // The response echoes the chunk information the client sent.
            RESTResponse restResponse = new RESTResponse(chunksInfo, getRequest().getResourceRef());
            response = toRepresentation(restResponse);

        } catch(Exception e) {
            logger.error("General Error", e);
            if((e instanceof InterruptedException)) {
                Thread.currentThread().interrupt();
            }
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }

        return response;
    }

    @Override
    protected Representation delete() throws ResourceException {
        String deviceId = getAttribute(DEVICE_ID_KEY);
        if (deviceId == null) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }

        // Applies the same plain-file-name check as GET before the derived name reaches the
        // service; success returns 204 with no body.
        String exportFileName = getExportFileName(deviceId);
        if (!isPlainFileName(exportFileName)) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        cloudDeviceAgentService.deleteFileChunks(exportFileName);
        setStatus(Status.SUCCESS_NO_CONTENT);
        return null;
    }

    /**
     * File.getName returns the last path element, so it equals the input only when the name has no
     * separator; empty, . and .. are rejected explicitly.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && new File(name).getName().equals(name);
    }

    /**
     * Creates agentRootDir if needed and overwrites the device-ID file with the ID followed by a
     * line separator; a file that cannot be opened becomes a 500.
     */
    protected void saveDeviceIdToFile(String deviceId) {
        File rootDir = new File(agentRootDir);
        if(!rootDir.exists()) {
            boolean res = rootDir.mkdirs();
            if(!res) {
                logger.error("Cannot mkdirs: {}", rootDir.getAbsolutePath());
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }
        }
        File file = new File(rootDir, DEVICE_ID_FILE_NAME);
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileOutputStream(file));
            pw.println(deviceId);
            pw.flush();
        } catch (FileNotFoundException e) {
            logger.error("Error opening deviceId file", e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        } finally {
            if(pw != null) {
                pw.close();
            }
        }

    }

    /**
     * Returns the first non-blank line of the device-ID file, trimmed, or null when the file is
     * missing or holds only blank lines. Read errors become a 500, while a failure to close the
     * reader is only logged.
     */
    protected String getDeviceIdFromFile() {
        File file = new File(agentRootDir, DEVICE_ID_FILE_NAME);

        if(!file.exists()) {
            return null;
        }
        BufferedReader br = null;
        String deviceId = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            for(String line=br.readLine(); line != null; line=br.readLine()) {
                line = line.trim();
                if(line.length() > 0) {
                    deviceId = line;
                    break;
                }
            }
        } catch (IOException e) {
            logger.error("Error opening deviceId file", e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        } finally {
            try {
                if(br != null) {
                    br.close();
                }
            } catch (IOException e) {
                logger.error("Error closing deviceId file", e);
            }
        }

        return deviceId;
    }
}
