/*
 * Serves an internal CA certificate as a file download, looked up by the UUID in the objId path
 * attribute, and answers 405 to POST, PUT and DELETE. get fetches the certificate through the
 * configuration entity service under the current user's name and decrypts the stored certificate.
 * It returns the result as an attachment, or redirects to the not-found page when no certificate
 * matches.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.IOException;

import org.restlet.data.Disposition;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@ApiFileTransfer(download = true)
public class InternalCACertDownloadResource extends ServerResource {

    private static Logger logger = LoggerFactory
            .getLogger(InternalCACertDownloadResource.class);
    @Autowired
    ConfigurationEntityService configurationEntityService;

    public Representation get() {
        // Stays null on the redirect path, so that response has no body.
        Representation response = null;
        String id = getAttribute("objId");
        InternalCACertificate cert = null;
        try {
           cert = getCertByUuid(id);
        } catch (NGFWApplicationException e) {
            // Any lookup error becomes 400 without passing on its details.
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        if (cert == null) {
            // cert not found
            logger.error("cert with id " + id + " does not exist");
            getResponse().redirectTemporary("/#/not-found");
        } else {
            try {
                // The decrypted certificate text is returned as the body, named from the id; for
                // example, id "abc" gives the file "abc_internalCA.crt".
                response = toRepresentation(EncryptionUtil.decrypt(cert.getCert().getEncryptedString()));
                Disposition disposition = new Disposition();
                disposition.setFilename(id + "_internalCA.crt");
                disposition.setType("attachment");
                response.setDisposition(disposition);

            } catch (IOException e) {
                // A decryption or conversion IOException becomes 500.
                logger.error("Error retrieving cert:" + e.getMessage());
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }
        }
        return response;
    }

    private InternalCACertificate getCertByUuid(String uuid) throws NGFWApplicationException {
        // The user name comes from the security context, or is the empty string when no
        // authentication is bound, so the lookup always receives a non-null name.
        ServiceParam param = new ServiceParam().numRefLevels(2);
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (null != auth) {
            param.userName(auth.getName());
        } else {
            param.userName("");
        }
        return this.configurationEntityService.getObjectByUuid(InternalCACertificate.class, uuid, param);
    }

    /**
     * The certificate is read-only here, so POST, PUT and DELETE all answer 405.
     */
    public Representation post(Representation representation) throws ResourceException {
       throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    public Representation put(Representation representation) throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    public Representation delete() throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
