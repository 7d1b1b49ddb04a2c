/*
 * Accepts a multipart upload of a certificate or private key and works out which of the two it is,
 * either from the fileType form field or from the file name extension. It then validates the
 * content and converts it to a PEM string through the sanity and conversion tools. Finally it
 * returns a CertFileUploadStatus, filled in by reflection, wrapped in a REST response. The post
 * handler drives the flow: extractFile, then downloadCertificate (which picks the type and calls
 * downloadCertString or downloadKeyString), then getCertFileUploadStatus. The uploaded item is
 * deleted in the finally block whether processing succeeds or fails.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CertFileUploadStatus;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.cisco.ngfw.onbox.utils.security.CertificateConversionTools;
import com.cisco.ngfw.onbox.utils.security.CertificateSanityTools;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each request a fresh instance from the Spring context, so the injected
 * tools are not tied to an earlier request's instance.
 */
@Component
@Scope("prototype")
@ApiFileTransfer(upload = true)
public class CertificateUploadResource extends FileUploadResource<CertificateBase> {
    private static Logger logger = LoggerFactory.getLogger(CertificateUploadResource.class);

    @Autowired
    private RestletFileUpload upload;

    @Autowired
    CertificateSanityTools certificateSanityTools;

    @Autowired
    CertificateConversionTools certificateConversionTools;

    /**
     * These are the only values the fileType form field may carry; any other non-empty value makes
     * downloadCertificate reject the upload with 422.
     */
    private static final String CERT = "cert";
    private static final String KEY = "key";
    /**
     * Name of the multipart form field that states whether the uploaded file is a cert or a key.
     */
    private static final String FILETYPE = "fileType";

    @Override
    public Representation post(Representation representation) throws ResourceException {
        Representation response = null;
        RESTResponse restResponse = null;
        CertFileUploadStatus certFileUploadStatus = null;
        logger.debug("Inside post certificate upload");
        // The map is passed to extractFile and read afterwards, so fileType comes from the same
        // multipart body as the file.
        Map<String, String> formFields = new HashMap<>();

        FileItem fileToUpload = extractFile(representation, formFields);
        // An absent fileType field leaves the empty string, which makes downloadCertificate infer
        // the type from the file extension.
        String fileType = "";
        if(formFields.containsKey(FILETYPE)) {
            fileType = formFields.get(FILETYPE);
        }

        try {
            certFileUploadStatus = downloadCertificate(fileToUpload, fileType);
            clearUploadedFile(fileToUpload);

            restResponse = new RESTResponse(certFileUploadStatus, getRequest().getResourceRef());
            response = toRepresentation(restResponse);
        } catch(ResourceException e) {
            logger.error("FileType is not set or invalid cert/key type. ");
            throw e;
        } catch (Exception ex) {
            logger.error("General Error: "+ ex.getMessage());
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(),
                    ex.getMessage(), ex.getMessage());
        } finally {
            clearUploadedFile(fileToUpload);
        }
        logger.debug("Done post certificate upload");
        return response;
    }

    /**
     * Removes the stored content of the uploaded item through FileItem.delete; post calls it on
     * the success path and again in its finally block.
     */
    private void clearUploadedFile(FileItem fileToUpload) {
        fileToUpload.delete();
        fileToUpload = null;
    }

    /**
     * Returns an empty CertFileUploadStatus when no file item was extracted; otherwise the result
     * comes from the reflective builder, or a ResourceException is thrown.
     */
    private CertFileUploadStatus downloadCertificate(FileItem fileItem, String fileType) throws IOException {
        CertFileUploadStatus certFileUploadStatus = new CertFileUploadStatus();
        logger.debug("Start download certificate/key");

        if(fileItem != null) {

            // Certificates and keys both accept .pem and .der, so with no fileType such a file is
            // ambiguous and rejected with 422. For example, server.pem without fileType fails
            // here, server.crt falls through and becomes a cert, and server.key becomes a key.
            if(StringUtils.isEmpty(fileType) && isPemOrDerFormat(fileItem)) {
                MessageData msgData = new MessageData("VAL.certKeyTypeEmpty", new String[]{});
                throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(),
                        msgData.getMessage(), msgData.getMessage());
            } else if (StringUtils.isEmpty(fileType) && isValidCertificateFormat(fileItem)) {
                fileType = CERT;
            } else if (StringUtils.isEmpty(fileType) && isValidKeyFormat(fileItem)) {
                fileType = KEY;
            }

            // The extension must also fit the chosen type. A file named client.key sent with
            // fileType cert fails the certificate check and ends in the 422 unknown-type error. So
            // does an empty fileType with an unlisted extension such as .txt, because none of the
            // branches above set a type.
            if(CERT.equals(fileType) && isValidCertificateFormat(fileItem)) {
                String certString = downloadCertString(fileItem);
                certFileUploadStatus = getCertFileUploadStatus("generateCertUploadResponse", certString);
            } else if(KEY.equals(fileType) && isValidKeyFormat(fileItem)) {
                String keyString = downloadKeyString(fileItem);
                certFileUploadStatus = getCertFileUploadStatus("generateKeyUploadResponse", keyString);
            } else {
                logger.error("Not a valid upload Certificate/ Key format");
                MessageData msgData = new MessageData("VAL.unknownCertKeyType", new String[]{});
                throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(),
                        msgData.getMessage(), msgData.getMessage());
            }

        }
        logger.debug("Done download certificate/key");
        return certFileUploadStatus;
    }

    /**
     * Checks only the client-supplied file name; the content is examined later by the sanity
     * tools. endsWith is case-sensitive, so SERVER.CRT does not match.
     */
    private boolean isValidCertificateFormat(FileItem fileItem) {
        if(!fileItem.getName().endsWith(".pem") &&
                !fileItem.getName().endsWith(".cert") &&
                !fileItem.getName().endsWith(".cer") &&
                !fileItem.getName().endsWith(".crt") &&
                !fileItem.getName().endsWith(".der")) {
            return false;
        }
        return true;
    }

    /**
     * Key files may end in .key, .pem or .der; the last two overlap with the certificate
     * extensions, which is why isPemOrDerFormat is needed.
     */
    private boolean isValidKeyFormat(FileItem fileItem) {
        if(!fileItem.getName().endsWith(".key") &&
                !fileItem.getName().endsWith(".pem") &&
                !fileItem.getName().endsWith(".der")) {
            return false;
        }
        return true;
    }

    /**
     * True for the extensions valid for both certificates and keys, which therefore cannot decide
     * the type on their own.
     */
    private boolean isPemOrDerFormat(FileItem fileItem) {
        if(!fileItem.getName().endsWith(".pem") && !fileItem.getName().endsWith(".der")) {
            return false;
        }
        return true;
    }

    /**
     * Sanitizes the raw upload, converts it to a PEM string, then checks the converted
     * certificate. Each step calls getInputStream again rather than sharing one stream. A failed
     * sanitize check is reported as a 500 with the invalid-certificate message key.
     */
    private String downloadCertString(FileItem fileItem) throws IOException {
        String response = "";

        logger.debug("Extracting contents from uploaded certificate file");
        if(!certificateSanityTools.sanitizeCertificateContents(fileItem.getInputStream())) {
            MessageData msgData = new MessageData("VAL.invalidCertificate", new String[]{});
            logger.error("Certificate uploaded is invalid.");
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(),
                    msgData.getMessage());
        } else {
            response = certificateConversionTools.getCertPEMString(fileItem.getInputStream());
            // A failed validity check on the PEM result is reported with the expired-certificate
            // message key, also as a 500.
            if(!certificateSanityTools.checkCertificateValidity(response)) {
                MessageData msgData = new MessageData("VAL.expiredCertificateUpload", new String[]{});
                logger.error("Certificate uploaded is expired.");
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(),
                        msgData.getMessage());
            }
        }
        logger.debug("Done extracting contents of uploaded certificate file");
        return response;
    }

    /**
     * Follows the same pattern as downloadCertString but without a validity check: sanitize the
     * raw key, then convert it to a PEM private-key string.
     */
    private String downloadKeyString(FileItem fileItem) throws IOException {
        String response = "";

        logger.debug("Extracting contents from uploaded key file");
        if (!certificateSanityTools.sanitizeKeyContents(fileItem.getInputStream())) {
            MessageData msgData = new MessageData("VAL.invalidKey", new String[]{});
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(),
                    msgData.getMessage());
        } else {
            response = certificateConversionTools.getPrivateKeyPEMString(fileItem.getInputStream());
        }
        logger.debug("Done extracting contents of uploaded key file");
        return response;
    }

    /**
     * Looks up a public one-argument String method by name on CertFileUploadStatus and invokes it
     * with the PEM text; downloadCertificate passes generateCertUploadResponse or
     * generateKeyUploadResponse. If the lookup or the call throws, the stack trace is printed and
     * the status object is returned as created.
     */
    private CertFileUploadStatus getCertFileUploadStatus(String uploadType, String string) {
        CertFileUploadStatus uploadStatus = new CertFileUploadStatus();

        Method method = null;
        try {
            method = uploadStatus.getClass().getMethod(uploadType, new Class[]{String.class});
            method.invoke(uploadStatus, string);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return uploadStatus;
    }

    @Override
    public String downloadFile(FileItem fileItem, ServiceParam param) {
        return null;
    }

}
