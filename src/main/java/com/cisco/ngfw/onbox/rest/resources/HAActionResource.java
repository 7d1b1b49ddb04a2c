/*
 * Create-only resource that runs a high-availability action named by the last segment of the
 * original request path. suspend, resume, failover and reset each delegate to HAActionService, and
 * any other segment gives 404. An application error that wraps an HAActionException becomes 422
 * with the first message's text; any other is rethrown as its wrapped exception.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.ha.HAActionService;
import com.cisco.ngfw.onbox.exceptions.HAActionException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("haActionResource")
@Scope("prototype")
public class HAActionResource<T extends HAStatus> extends OperationalEntityCreateOnlyResource<T> {
    @Autowired
    HAActionService haActionService;

    @SuppressWarnings("unchecked")
    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Example: a request ending in /failover selects failover; the request body is not used to
        // choose the action.
        final String haAction = getOriginalRef().getLastSegment();

        try {
            // The service result is cast to T without a check. Because the cast is erased, a
            // mismatch shows up only where a caller uses the value as T.
            switch (haAction) {
            case "suspend":
                return (T) haActionService.suspendHA(serviceParam);
            case "resume":
                return (T) haActionService.resumeHA(serviceParam);
            case "failover":
                return (T) haActionService.triggerFailover(serviceParam);
            case "reset":
                return (T) haActionService.resetHA(serviceParam);
            default:
                throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
            }
        } catch (NGFWApplicationException ngfwae) {
            if (HAActionException.class.isInstance(ngfwae.getApplicationException())) {
                // getAllMessages must hold at least one entry here, or get(0) throws; only that
                // first message reaches the client.
                final MessageData exceptionMessageData =
                        ngfwae.getApplicationException().getAllMessages().get(0);
                throw new ResourceException(422, "", exceptionMessageData.getMessage());
            }
            throw ngfwae.getApplicationException();
        }

    }
}
