/*
 * Serves a read-only GET that exports the pending changes as a Clipboard and returns it wrapped,
 * with the request's resource reference, in a RESTResponse that the parent's toRepresentation
 * renders. A null export yields 404, and export or serialization failures are logged and mapped to
 * HTTP error statuses. The prototype scope makes each lookup of this bean produce a new instance.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.Exporter;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Clipboard;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PendingChangesClipboardResource extends OperationalEntityResource<Clipboard> {

    private static final Logger logger =
            LoggerFactory.getLogger(PendingChangesClipboardResource.class);

    /**
     * The qualifier picks the clipboard exporter bean among the Exporter implementations; get
     * calls it only with the argument true.
     */
    @Autowired
    @Qualifier("pendingChangesClipboardExporter")
    private Exporter<Clipboard> clipboardExporter;

    @Override
    protected Representation get() throws ResourceException {

        try {
            Clipboard clipboard = clipboardExporter.export(true);
            // A null clipboard is answered with 404 rather than an empty response body.
            if (clipboard == null) {
                throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
            } else {
                RESTResponse restResponse = new RESTResponse(clipboard, getRequest().getResourceRef());
                Representation response = super.toRepresentation(restResponse);
                return response;
            }
        } catch (JsonProcessingException je) {
            logger.error("Error processing json data:" + je.getMessage());
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        } catch (IOException e) {
            logger.error("Error processing json data:" + e.getMessage());
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        } catch (NGFWApplicationException e) {
            // Application errors keep their cause by being wrapped in NGFWResourceException with
            // status 500.
            throw new NGFWResourceException(Status.SERVER_ERROR_INTERNAL, e);
        }
    }
}
