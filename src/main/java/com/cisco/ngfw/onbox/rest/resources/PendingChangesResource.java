/*
 * Lists the differences since the last deployment and discards them on DELETE, delegating both
 * operations to PendingChangesAnalyser. Listing passes sort order, skip, limit and the filter
 * criteria from the service parameters straight through. A listing failure becomes
 * NGFWResourceException with 500, and a discard failure becomes one with 422.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PendingChangesResource extends OperationalEntityResource<BaseEntityDiff> {

    @Autowired
    private PendingChangesAnalyser pendingChangesAnalyser;

    @Override
    protected EntityList<BaseEntityDiff> getEntities(Class<BaseEntityDiff> entityClass,
            Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) {

        try {
            // The entityClass argument is not used; only the sort order, paging values and filter
            // criteria from serviceParam reach the analyser.
            return pendingChangesAnalyser.analyzeChangesSinceLastDeployment(sortBy, skip, limit,
                    serviceParam.getFilterCriterias());
        } catch (NGFWApplicationException e) {
            throw new NGFWResourceException(Status.SERVER_ERROR_INTERNAL, e);
        }
    }

    @Override
    protected Representation delete() throws ResourceException {

        try {
            pendingChangesAnalyser.discardPendingChanges(getServiceParam());
            // A successful discard answers 204 with no body, so null is returned.
            setStatus(Status.SUCCESS_NO_CONTENT);
            return null;
        } catch (NGFWApplicationException e) {
            // Discard failures are reported as 422, unlike the 500 used when listing fails.
            throw new NGFWResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e);
        }
    }
}
