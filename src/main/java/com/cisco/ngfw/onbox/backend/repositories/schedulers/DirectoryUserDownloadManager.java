/*
 * A schedule handler that starts an on-demand download of directory users and groups for one
 * Active Directory realm. It marks its single history entry in progress, posts the realm uuid to
 * the backend through PJBCommunicator, and then records how long the trigger took. The history
 * entry is marked SUCCESS once the post returns, so the post's return code only ever reaches the
 * log.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.pjb.ObjectMapperFactory;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.DirectoryUserDownloadImmediate;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryDirectoryUserDownload;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DirectoryUserDownloadManager extends ScheduleHandler<DirectoryUserDownloadImmediate, JobHistoryDirectoryUserDownload>{
    private static Logger logger = LoggerFactory.getLogger(DirectoryUserDownloadManager.class);

    private static final String DIRECTORY_ON_DEMAND_DOWNLOAD = "SF::LDAP::on_demand_download";

    @Autowired
    EntityRepository repository;

    @Autowired
    protected PJBCommunicator pjbCommunicator;

    private ObjectWriter objMapperWriterWithDefaultPrettyPrinter = ObjectMapperFactory.getWriterWithDefaultPrettyPrinter();
    /**
     * Repository reads run as "system-user" with fromClientRequest false, because no client
     * request drives this job.
     */
    final RepositoryParam serviceParam = new RepositoryParam<>().userName("system-user").fromClientRequest(false);
    private JobExecution userDownload;

    public DirectoryUserDownloadManager(final JobExecution userDownload) {
        super(userDownload, JobHistoryDirectoryUserDownload.class);
        this.userDownload = userDownload;
    }

    public DirectoryUserDownloadManager() {
    }

    @Override
    protected int getTotalJobsToStoreInHistory() {
        // Only the latest run's history entry is kept.
        return 1;
    }

    @Override
    protected void execute() {
        logger.info(DateTime.now().toString() + " started");
        // System.nanoTime is monotonic, so the elapsed time is not affected by wall-clock changes;
        // for example, 2,500,000,000 ns converts to 2500 ms.
        long startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

        super.getCurrentJobHistory();
        String info = "Manual User Download trigger in progress";
        logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);

        triggerUserDownload();
        logger.info(info);

        long endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        // The difference is in milliseconds, so an end of 4000 and a start of 2500 give 1500 ms to
        // format.
        String deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);
        info = "Manual User Download Started in " + deltaTime;

        logger.info(info);
        logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.SUCCESS);
    }

    private void triggerUserDownload() {
        // Getting the default Active Directory
        Collection<ActiveDirectoryRealm> realmContainerList = repository.getAllObjects(ActiveDirectoryRealm.class, serviceParam);

        ActiveDirectoryRealm defaultActiveDirectoryRealm = null;
        List<Object> parameters = new ArrayList<>();
        // With a null or empty realm collection nothing is posted and nothing is logged, yet
        // execute still records SUCCESS.
        if (realmContainerList != null && realmContainerList.size() > 0) {
            // The "default" realm is simply whichever element the collection's iteration order
            // puts first.
            defaultActiveDirectoryRealm = (ActiveDirectoryRealm)(realmContainerList.toArray())[0];
            parameters.add(defaultActiveDirectoryRealm.getUuid());
            String postParams = null;
            try {
                 // The one-element list serializes to a JSON array holding the realm uuid; if
                 // serialization throws, postParams stays null and the post below is still sent
                 // with null.
                 postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(parameters);
            } catch (JsonProcessingException e) {
                logger.info("JSON processing exception when building postParams" + e.getMessage());
            }
            logger.info("Downloading users and user groups from the realm directory");
            String returncode = pjbCommunicator.post(DIRECTORY_ON_DEMAND_DOWNLOAD, postParams);
            // A non-null return is treated as success; null is the only failure signal checked.
            if (returncode != null) {
                logger.info("Directory Users On Demand Download was successful returncode: " + returncode);
            } else {
                logger.info("Directory Users On Demand Download failed with returncode: " + returncode);
            }
        }
    }
}
