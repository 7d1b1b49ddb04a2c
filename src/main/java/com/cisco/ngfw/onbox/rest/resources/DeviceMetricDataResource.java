/*
 * Serves read-only device metric data entities by handing list and single-item lookups to the
 * inherited resource. Any application failure from those lookups is rethrown as a resource
 * exception whose status comes from a metric-specific handler. The class is a prototype-scoped
 * Spring bean, so each request for it from the container yields a fresh instance with its own
 * injected handler.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ExceptionStatusHandler;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeviceMetricDataResource extends OperationalEntityReadOnlyResource<DeviceMetricData> {

    /**
     * The qualifier selects which ExceptionStatusHandler bean is injected, and the node resource
     * injects the same-named bean, so both resources map failures to statuses the same way.
     */
    @Autowired
    @Qualifier("deviceMetricExceptionStatusHandler")
    private ExceptionStatusHandler exceptionStatusHandler;

    /**
     * Paging and property arguments pass through unchanged, and only the failure path differs from
     * the parent.
     */
    @Override
    protected EntityList<DeviceMetricData> getEntities(Class<DeviceMetricData> entityClass,
                                                       Collection<String> properties,
                                                       Long offset,
                                                       Long count,
                                                       ServiceParam serviceParam) throws NGFWApplicationException {
        try {
            return super.getEntities(entityClass, properties, offset, count, serviceParam);
        } catch (NGFWApplicationException ngfwApplicationException) {
            // The status is chosen from the wrapped inner application exception, while the caught
            // exception is kept as the cause for logging and tracing.
            throw new NGFWResourceException(exceptionStatusHandler.getStatus(
                ngfwApplicationException.getApplicationException()),
                ngfwApplicationException);
        }
    }

    @Override
    protected DeviceMetricData getEntity(Class<DeviceMetricData> entityClass,
                                         String uuid,
                                         ServiceParam serviceParam) throws NGFWApplicationException {
        try {
            return super.getEntity(entityClass, uuid, serviceParam);
        } catch (NGFWApplicationException ngfwApplicationException) {
            // This uses the same mapping as the list path, so a failing single lookup reports the
            // handler's status instead of propagating the raw application exception.
            throw new NGFWResourceException(exceptionStatusHandler.getStatus(
                ngfwApplicationException.getApplicationException()),
                ngfwApplicationException);
        }
    }

}
