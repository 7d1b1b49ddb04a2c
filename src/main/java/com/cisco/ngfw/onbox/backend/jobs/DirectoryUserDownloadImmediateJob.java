/*
 * Starts an on-demand download of directory users and groups and records its progress in the job
 * history. run first writes an in-progress message and then calls triggerUserDownload. That method
 * loads the ActiveDirectoryRealm objects as an internal system request, sends the first realm's
 * UUID as a JSON array to a PJB command, and treats any non-null reply as success. run then logs
 * the elapsed time and writes a started message. Only the start of the download is tracked here,
 * not its completion.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.backend.pjb.ObjectMapperFactory;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.DirectoryUserDownloadImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryDirectoryUserDownload;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryUserDownloadImmediateJob
    extends NgfwJob<DirectoryUserDownloadImmediate, JobHistoryDirectoryUserDownload> {
  private static Logger logger = LoggerFactory.getLogger(DirectoryUserDownloadImmediateJob.class);
  /**
   * Command name passed to PJBCommunicator.post; the list holding the realm UUID is its only
   * argument.
   */
  private static final String DIRECTORY_ON_DEMAND_DOWNLOAD = "SF::LDAP::on_demand_download";

  @Autowired
  EntityRepository entityRepository;

  @Autowired
  protected PJBCommunicator pjbCommunicator;
  /**
   * Serializes the one-element parameter list, so a list holding the UUID abc becomes a JSON array
   * containing the string abc.
   */
  private ObjectWriter objMapperWriterWithDefaultPrettyPrinter =
      ObjectMapperFactory.getWriterWithDefaultPrettyPrinter();

  public int getTotalJobsToStoreInHistory() {
    return 1;
  }

  @Override
  public boolean run(DirectoryUserDownloadImmediate jobExecution,
      JobHistoryDirectoryUserDownload jobHistory, JobExecutionContext context)
      throws JobExecutionException {
    logger.info(DateTime.now().toString() + " started");
    // nanoTime has no fixed origin, so only the difference of two readings means anything:
    // 5,000,000,000 ns becomes 5000 ms, a later 5,250,000,000 ns becomes 5250 ms, and the 250 ms
    // delta is formatted by DateUtils.
    long startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
    String info = "Manual User Download trigger in progress";
    updateJobHistoryMessage(info);

    // Trigger a manual download.
    if (!triggerUserDownload()) {
      updateJobHistoryMessage("Manual User Download could not be started");
      return false;
    }
    logger.info(info);

    long endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
    String deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);
    info = "Manual User Download Started in " + deltaTime;
    logger.info(info);

    // Save the success message
    updateJobHistoryMessage(info);

    return true;
  }

  /**
   * Returns false when there are no ActiveDirectoryRealm objects or the post returns null. With
   * several realms, only the first in iteration order is used.
   */
  private boolean triggerUserDownload() {
    // Loaded as system-user with an internal request source rather than on behalf of a calling
    // user.
    Collection<ActiveDirectoryRealm> realmContainerList =
        entityRepository.getAllObjects(ActiveDirectoryRealm.class, new RepositoryParam()
            .userName("system-user").requestSource(RepositoryParam.RequestSourceType.INTERNAL));
    ActiveDirectoryRealm defaultActiveDirectoryRealm = null;
    List<Object> parameters = new ArrayList<Object>();
    if ((realmContainerList != null) && (realmContainerList.size() > 0)) {
      defaultActiveDirectoryRealm = (ActiveDirectoryRealm)realmContainerList.toArray()[0];
      parameters.add(defaultActiveDirectoryRealm.getUuid());

      // Create postParams
      String postParams = null;
      try {
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(parameters);
      } catch (JsonProcessingException e) {
        // Only the message is logged, at info level; postParams stays null for the post below.
        logger
            .info("JSON processing exception when building postParams" + e.getMessage());
      }

      // Send a pjb command to download users and groups.
      logger.info("Downloading users and user groups from the realm directory");
      String returncode = pjbCommunicator.post(DIRECTORY_ON_DEMAND_DOWNLOAD,
          postParams);
      if (returncode != null) {
        logger.info(
            "Directory Users On Demand Download was successful returncode: " + returncode);
      } else {
        logger.info(
            "Directory Users On Demand Download failed with returncode: " + returncode);
      }
      // Success means only that the reply is non-null; its content is logged, not checked.
      return returncode != null;
    }
    return false;
  }
}
