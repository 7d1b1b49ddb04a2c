/*
 * REST resource for the single smart agent connection record: it refuses updates that change
 * neither the connection type nor the performance tier, and it adds job links to every response it
 * builds. To find those links it takes the license job route path from the router's mappings and
 * queries the repository for queued or in-progress registration and performance-tier jobs. It then
 * joins that path and each job's uuid onto an ancestor of the request URL. The entity is read
 * through Entities.getSingleton, so only one connection record is expected.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.JobHistoryEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.meta.JobLinks;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTierUpdateJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.rest.NgfwResourceFinder;
import com.cisco.ngfw.onbox.rest.NgfwResourceRouter;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.restlet.data.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link SmartAgentConnectionResource} handles the smart agent connection REST requests.
 *
 */
@Component
@Scope("prototype")
public class SmartAgentConnectionResource extends ManagementEntityResource<SmartAgentConnection> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartAgentConnectionResource.class);

    private final ManagementEntityRepository managementEntityRepository;
    private final JobHistoryEntityService jobHistoryEntityService;
    private final NgfwResourceRouter ngfwResourceRouter;

    /**
     * Spring passes in all three collaborators here, and because the scope is prototype, each
     * lookup from the context creates a fresh instance.
     */
    @Autowired
    public SmartAgentConnectionResource(ManagementEntityRepository managementEntityRepository,
                                        JobHistoryEntityService jobHistoryEntityService,
                                        NgfwResourceRouter ngfwResourceRouter) {
        this.managementEntityRepository = managementEntityRepository;
        this.jobHistoryEntityService = jobHistoryEntityService;
        this.ngfwResourceRouter = ngfwResourceRouter;
    }

    @SuppressWarnings("squid:S3252")
    @Override
    protected SmartAgentConnection updateEntity(Class<SmartAgentConnection> entityClass, SmartAgentConnection object,
                                                ServiceParam serviceParam) throws NGFWApplicationException {
        /* check if the connection type and performance tier is same as the existing single smart agent instance.
        if same then do not update the entity. */
        SmartAgentConnection currentConnection = Entities.getSingleton(managementEntityRepository,
                SmartAgentConnection.class);
        // A null current connection means no record exists yet, so the update goes ahead without
        // the comparison.
        if (currentConnection != null && isEquals(currentConnection, object)) {
            // Fails with the message key VAL.updateEntityWithoutChanges and no arguments when
            // nothing relevant differs, so the base update is never reached.
            throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.updateEntityWithoutChanges",
                    new String[0])));
        }
        // Any difference in connection type or performance tier reaches the inherited update
        // logic.
        return super.updateEntity(entityClass, object, serviceParam);
    }

    @SuppressWarnings("squid:S3252")
    @Override
    protected RESTResponse getRESTResponse(SmartAgentConnection entity, Reference resourceReference) {
        // Inject job links related to the smart agent configuration
        RESTResponse restResponse = super.getRESTResponse(entity, resourceReference);
        // The links built by the base class are replaced by a JobLinks object that keeps only the
        // same self link plus any job links.
        JobLinks jobLinks = createJobLinks(entity, restResponse, resourceReference);
        restResponse.setLinks(jobLinks);
        return restResponse;
    }

    /**
     * This ignores the uuid field since there is only a single record so this is not needed
     * @param connection1 connection1
     * @param connection2 connection2
     * @return true if equal else false
     */
    private boolean isEquals(SmartAgentConnection connection1, SmartAgentConnection connection2) {
        // The performance tier uses Objects.equals, so two null tiers count as equal. Fields other
        // than these two are not compared.
        return connection1.getConnectionType() == connection2.getConnectionType() &&
                Objects.equals(connection1.getPerformanceTier(), connection2.getPerformanceTier());
    }

    private JobLinks createJobLinks(SmartAgentConnection entity, RESTResponse restResponse,
                                    Reference resourceReference) {

        JobLinks jobLinks = new JobLinks(restResponse.getLinks().getSelf());
        // Job links are added only for queued or in-progress license jobs
        Optional<String> jobPath = getLicenseJobHistoryPath();
        // If no route is mapped for license jobs, the response carries only the self link and the
        // repository is never queried.
        if (!jobPath.isPresent()) {
            return jobLinks;
        }
        // Each job type is looked up on its own, so a response can hold a registration link, a
        // performance-tier link, both or neither.
        Optional<LicenseRegistrationJobHistory> registrationJob = getInProgressJobHistory(LicenseRegistrationJobHistory.class);
        Optional<PerformanceTierUpdateJobHistory> performanceTierUpdateJob = getInProgressJobHistory(PerformanceTierUpdateJobHistory.class);

        String parentURLRef = getParentURLRef(entity, resourceReference);
        // With a parent reference of "x" and a job path of "p", the result is "xp/", and each
        // job's uuid is appended after it.
        String jobURL = parentURLRef + jobPath.get() + '/';

        registrationJob.ifPresent(
                licenseRegistrationJobHistory -> jobLinks.setRegistrationJob(jobURL + licenseRegistrationJobHistory.getUuid()));
        performanceTierUpdateJob.ifPresent(
                performanceTierUpdateJobHistory -> jobLinks.setPerformanceTierUpdateJob(jobURL + performanceTierUpdateJobHistory.getUuid()));
        return jobLinks;
    }

    /**
     * The match is on the exact class LicenseJobHistory, so a mapping for one of its subclasses is
     * not picked. The first match wins if several exist.
     */
    private Optional<String> getLicenseJobHistoryPath() {
        // Find the path to license job
        Optional<NgfwResourceFinder> regJobResource =
                ngfwResourceRouter.getResourceMappings()
                        .stream()
                        .filter(m -> LicenseJobHistory.class == m.getEntityType())
                        .findFirst();

        return regJobResource.map(NgfwResourceFinder::getPath);
    }

    private <T extends LicenseJobHistory> Optional<T> getInProgressJobHistory(Class<T> jobHistoryClass) {
        // Selects jobs of the given class whose status is QUEUED or IN_PROGRESS. Finished jobs
        // produce no link.
        Collection<T> jobs =
                managementEntityRepository.getAllByPropertyValues(
                        jobHistoryClass,
                        "status",
                        new JobHistoryEntity.JobHistoryStatus[]{JobHistoryEntity.JobHistoryStatus.QUEUED, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS},
                        new RepositoryParam());

        // A null result is treated like an empty one. When several jobs match, the first in the
        // collection's iteration order is used.
        return jobs == null ? Optional.empty() : jobs.stream().findFirst();
    }

    /**
     * Gets the parent url reference for provided reference
     *
     * @param entity            entity used to generate the reference
     * @param resourceReference uri for the entity
     * @return url reference string
     */
    private static String getParentURLRef(SmartAgentConnection entity, Reference resourceReference) {
        // A URL ending in the entity's uuid points at the item, so it climbs three levels.
        // Otherwise it points at the collection and climbs two. For "/a/b/c/u" with uuid u, or for
        // "/a/b/c", both end at "/a/" and become "/a" once the trailing slash is removed.
        if (null != entity.getUuid() && entity.getUuid().equals(resourceReference.getLastSegment())) {
            return StringUtils.removeEnd(resourceReference.getParentRef().getParentRef().getParentRef().toString(), "/");
        }
        return StringUtils.removeEnd(resourceReference.getParentRef().getParentRef().toString(), "/");
    }
}
