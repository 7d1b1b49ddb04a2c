package com.cisco.ngfw.onbox.rest.resources;

import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is involved in the error path of processing a request.
 * It redirects known error codes to the matching UI page.
 *
 */
@Component
@Scope("prototype")
public class ErrorRedirectResource extends ServerResource {

    @Override
    protected Representation get() {
        final String errorCode = getAttribute("errorCode");
        // A missing errorCode attribute makes this switch throw a NullPointerException.
        switch(errorCode){
            case "404":
                // bad uri request
                getResponse().redirectTemporary("/#/not-found");
                break;
            case "403":
                // forbidden request
                getResponse().redirectTemporary("/#/forbidden");
                break;
            // Codes other than 404 and 403 keep their original status, and no body is returned.
            default: // keep the status as it is
                break;
        }
        return null;
    }
}
