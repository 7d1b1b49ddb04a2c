/*
 * Serves read-only device metric tree nodes and adds to each node's response a target link
 * pointing at the metrics resource. Lookups go to the parent class, and failures are mapped to
 * resource exceptions through the metric exception handler. Both a single-node fetch and each item
 * of a paginated list pass through getRESTResponse. It builds the default response, derives a
 * target URL from the node and the request reference, and swaps the links for a TargetLinks that
 * keeps the original self link and adds that target.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ExceptionStatusHandler;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricNode;
import com.cisco.ngfw.onbox.models.meta.TargetLinks;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.rest.models.PaginatedRESTResponse;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;

import java.util.Collection;
import java.util.Objects;

import org.restlet.data.Reference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeviceMetricNodeResource extends OperationalEntityReadOnlyResource<DeviceMetricNode> {

    /**
     * This segment is concatenated with no separator, so any slash must already end the parent
     * reference string.
     */
    private static final String METRICS_RESOURCE_REFERENCE_LAST_SEGMENT = "metrics";

    @Autowired
    @Qualifier("deviceMetricExceptionStatusHandler")
    private ExceptionStatusHandler exceptionStatusHandler;

    @Override
    protected EntityList<DeviceMetricNode> getEntities(Class<DeviceMetricNode> entityClass,
                                                       Collection<String> properties,
                                                       Long offset,
                                                       Long count,
                                                       ServiceParam serviceParam) throws NGFWApplicationException {
        try {
            return super.getEntities(entityClass, properties, offset, count, serviceParam);
        } catch (NGFWApplicationException ngfwApplicationException) {
            throw new NGFWResourceException(exceptionStatusHandler.getStatus(
                ngfwApplicationException.getApplicationException()),
                ngfwApplicationException);
        }
    }

    @Override
    protected DeviceMetricNode getEntity(Class<DeviceMetricNode> entityClass,
                                         String uuid,
                                         ServiceParam serviceParam) throws NGFWApplicationException {
        try {
            return super.getEntity(entityClass, uuid, serviceParam);
        } catch (NGFWApplicationException ngfwApplicationException) {
            throw new NGFWResourceException(exceptionStatusHandler.getStatus(
                ngfwApplicationException.getApplicationException()),
                ngfwApplicationException);
        }
    }

    @Override
    protected RESTResponse getRESTResponse(DeviceMetricNode entity, Reference resourceReference) {
        // A null entity yields a null response rather than a response without links.
        if (Objects.nonNull(entity)) {
            RESTResponse restResponse = new RESTResponse(entity, resourceReference);
            String targetUrl = createTargetUrl(entity, resourceReference);
            // The self link computed by the default response is kept, and only the link object is
            // replaced by one that also carries the target.
            TargetLinks targetLinks = createTargetLinks(restResponse.getLinks().getSelf(), targetUrl);
            restResponse.setLinks(targetLinks);
            return restResponse;
        }
        return null;
    }

    protected PaginatedRESTResponse getPaginatedRESTResponse(Collection<? extends IdEntity> idEntities,
                                                             Class<? extends IdEntity> entityClass,
                                                             Reference resourceReference,
                                                             Long count,
                                                             Long offset,
                                                             Long totalSize,
                                                             String filter,
                                                             String sort) {
        // An anonymous subclass is returned so every list item gets the same target link as a
        // single fetch.
        return new PaginatedRESTResponse(idEntities, entityClass, resourceReference, count, offset, totalSize,
            filter, sort) {
            @Override
            protected RESTResponse toRESTResponse(IdEntity idEntity, Reference resourceRef) {
                if (idEntity instanceof DeviceMetricNode) {
                    return getRESTResponse((DeviceMetricNode) idEntity, resourceRef);
                } else {
                    // Items of any other type fall back to the default conversion without a target
                    // link.
                    return super.toRESTResponse(idEntity, resourceRef);
                }
            }
        };
    }

    private TargetLinks createTargetLinks(String self, String targetUrl) {
        TargetLinks targetLinks = new TargetLinks(self);
        targetLinks.setTarget(targetUrl);
        return targetLinks;
    }

    private String createTargetUrl(DeviceMetricNode entity, Reference resourceReference) {
        String metricsResourceBaseUrl = getMetricsResourceBaseUrl(entity, resourceReference);
        // A node holding a value links straight to its metric, as in base/metrics/abc for uuid
        // abc. Otherwise it links to a metrics list filtered by name with the SIMILAR operator, as
        // in base/metrics?filter=name followed by that operator and cpu for a node named cpu.
        if (entity.isContainsValue()) {
            return String.format("%s/%s", metricsResourceBaseUrl, entity.getUuid());
        } else {
            return String.format("%s?filter=name%s%s", metricsResourceBaseUrl,
                FilterCriteria.Operator.SIMILAR.getOperator(), entity.getName());
        }
    }

    private String getMetricsResourceBaseUrl(DeviceMetricNode entity, Reference resourceReference) {
        String parentReference = getParentReference(entity, resourceReference);
        return parentReference.concat(METRICS_RESOURCE_REFERENCE_LAST_SEGMENT);
    }

    /**
     * When the request addresses this node directly, its last segment equals the uuid, so two
     * levels are climbed to drop both the uuid and the collection segment. For a list request, one
     * level drops only the collection segment. For example, .../nodes/abc and .../nodes both
     * reduce to .../, which then becomes .../metrics.
     */
    private String getParentReference(DeviceMetricNode entity, Reference resourceReference) {
        if (entity.getUuid().equals(resourceReference.getLastSegment())) {
            return resourceReference.getParentRef().getParentRef().toString();
        } else {
            return resourceReference.getParentRef().toString();
        }
    }
}
