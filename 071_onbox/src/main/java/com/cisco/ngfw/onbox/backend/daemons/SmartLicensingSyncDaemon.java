package com.cisco.ngfw.onbox.backend.daemons;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.cache.CacheFactory;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Daemon to sync the local license information with the one in the cloud at a regular interval.
 */

@Component
public class SmartLicensingSyncDaemon {

  @Autowired protected SmartAgentManager smartAgentManager;

  @Autowired private LicenseRepository licenseRepository;

  @Autowired SmartAgentStatusRepository smartAgentStatusRepository;

  @Autowired protected SmartAgentConnectionRepository smartAgentConnectionRepository;

  /**
   * Evaluation length in days, read from the numberOfDaysEvalMode property when the bean is
   * created.
   */
  @Value("#{new Integer(${numberOfDaysEvalMode})}")
  private Integer NUMBER_OF_DAYS_EVAL_MODE;

  @Autowired
  @Qualifier("JobHistoryEntityRepository")
  private JobHistoryEntityRepository jobHistoryEntityRepository;

  /**
   * 86400 * 1000 fits in an int; the cast to long makes day arithmetic with epoch milliseconds
   * stay in long.
   */
  private Long NUMBER_OF_MILLISECONDS_IN_DAY = (long) (86400 * 1000);

  // Set syncd periodically to every 3 hours.
  private final int SYNCD_INTERVAL = 3 * 60 * 60 * 1000;

  /**
   * A shared parameter with an empty user name, marked as not coming from a client request.
   */
  protected RepositoryParam param =
      new RepositoryParam<>().userName("").fromClientRequest(false);

  private static final Logger LOGGER = LoggerFactory.getLogger(SmartLicensingSyncDaemon.class);
  /**
   * Refilled from the agent on every registered-mode run; updateLicenses and
   * resolveLicenseConflicts read it.
   */
  private static Map<String, LicenseType> reverseEntitlementMap = new HashMap<>();

  /**
   * Periodically syncs the license state; public so that subclasses can override it.
   */
  @Scheduled(fixedDelay = SYNCD_INTERVAL, initialDelay = (long) (60 * 10 * 1000)) // 3 hours
  @Transactional(propagation = Propagation.NEVER)
  public void syncd() {

    // Nothing runs with no connection or while a licensing job is in progress; otherwise
    // registered mode syncs licenses and eval mode counts down days.
    SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
    if (connection != null && checkLicensingJobPresent()) {
      LOGGER.debug("Calling SyncDaemon to update licensing registration stats");
      if (connection.getConnectionType().equals(ConnectionType.REGISTER)) {
        LOGGER.info("SyncDaemon  updating licenses in registered mode");
        updateLicenses();
        // Renew the authorization.
        smartAgentManager.renewAuth();
      } else if (connection.getConnectionType().equals(ConnectionType.EVALUATION)) {
        LOGGER.info("SyncDaemon updating details in eval mode");
        updateEvalRemainingDays();
      }
    }
  }

  /** Method used to see if a licensing job history entity is currently running.
   * This triggers a lookup of the licensing history table
   * to see if any of the licensing related APIs are running.
   * @return returns true if no jobs are found
   */
  protected boolean checkLicensingJobPresent() {

    // Any licensing registration job with status IN_PROGRESS blocks this run. Despite the method
    // name, true means no such job was found.
    List<LicenseRegistrationJobHistory> inProgressRegistrationJobHistory =
        jobHistoryEntityRepository.findJobHistoryByStatus(
            LicenseRegistrationJobHistory.class, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);

    if (!inProgressRegistrationJobHistory.isEmpty()) {
      LOGGER.info("Syncd will not run, licensing job is currently present");
      return false;
    }
    return true;
  }

  /**
   * Method to update the list of licenses in the cache and in the DB.
   */
  protected void updateLicenses() {

    NGFWCache cache = CacheFactory.getInstance().getCache();
    Map<LicenseType, License> licenseInDBMap = (Map) cache.getKey("license");
    // A null list from the agent ends the run with no change; an empty list still goes on, so
    // every license in the map is requested again.
    List<Entitlement> licenseListAgent = smartAgentManager.getEntitlements();
    if (licenseListAgent == null) {
      LOGGER.info("No licenses retrieved from the licensing server.");
      return;
    }
    LOGGER.info("Syncd updating license related info");
    // Must be loaded before resolving conflicts, since tags are mapped to types through this map.
    reverseEntitlementMap = smartAgentManager.getReverseEntitlementMap();
    // Compliance is only refreshed when a request or release took place in this run.
    if (resolveLicenseConflicts(licenseInDBMap, licenseListAgent)) {
      // After resolving conflicts, the License objects in the cache and in the DB
      // may need their compliance updated.
      for (int i = 0; i < licenseListAgent.size(); i++) {
        LicenseType type = reverseEntitlementMap.get(licenseListAgent.get(i).getEntitlementTag());

        // Tags with no known type map to null and are skipped here.
        if (licenseInDBMap.get(type) != null) {
          // Update the compliance state.
          Boolean agentCompliance = handleEnforceMode(licenseListAgent.get(i).getEnforceMode());
          if (licenseInDBMap.get(type).getCompliant() != agentCompliance) {
            licenseInDBMap.get(type).setCompliant(agentCompliance);
            LOGGER.info("Syncd Updating Compliance values for Licenses");
            // Only licenses whose compliance changed are written back; the cache map object is
            // changed in place first.
            licenseRepository.updateLicense(licenseInDBMap.get(type), param);
          }
        }
      }
    }
  }

  /**
   * InCompliance and NotApplicable count as compliant; every other mode counts as not compliant.
   */
  private Boolean handleEnforceMode(Entitlement.EntitlementEnforceMode enforceMode) {
    if (enforceMode.equals(Entitlement.EntitlementEnforceMode.InCompliance)
        || enforceMode.equals(Entitlement.EntitlementEnforceMode.NotApplicable)) {
      return true;
    }
    return false;
  }

  /**
   * Method to resolve conflicting license states in the local database and in the cloud, in both
   * directions: licenses in the database but not in the cloud get an entitlement request, and
   * licenses in the cloud but not in the database get released.
   *
   * @param licenseInDBMap
   * @param licenseListAgent
   * @return true if any entitlement was requested or released
   */
  private boolean resolveLicenseConflicts(
      Map<LicenseType, License> licenseInDBMap, List<Entitlement> licenseListAgent) {

    boolean retValue = false;
    // A set, so duplicate tags count once; unknown tags add a null entry.
    HashSet<LicenseType> licensesEnabledInCloud = new HashSet<>();
    for (int i = 0; i < licenseListAgent.size(); i++) {
      LicenseType type = reverseEntitlementMap.get(licenseListAgent.get(i).getEntitlementTag());
      licensesEnabledInCloud.add(type);
    }
    LOGGER.info(
        "The license type present in the DB: \t"
            + licenseInDBMap.keySet().toString()
            + "\t The license types enabled in the Cloud: \t"
            + licensesEnabledInCloud.toString());
    // If we have licenses in the DB which are not enabled in the cloud, then we
    // can just issue an entitlement request.
    for (LicenseType licenseTypeInDB : licenseInDBMap.keySet()) {
      if (!licensesEnabledInCloud.contains(licenseTypeInDB)) {
        LOGGER.info("Requesting entitlement for license type: " + licenseTypeInDB);
        licenseRepository.requestEntitlement(param, licenseInDBMap.get(licenseTypeInDB));
        retValue = true;
      }
    }
    // The cloud might have enabled licenses that are not backed by the local
    // database.
    // remove all such cloud licenses.
    for (LicenseType licenseTypeEnabledInCloud : licensesEnabledInCloud) {
      // A null type (unknown tag) is never released.
      if ((null != licenseTypeEnabledInCloud)
          && !licenseInDBMap.containsKey(licenseTypeEnabledInCloud)) {
        LOGGER.info("Releasing entitlement for license type: " + licenseTypeEnabledInCloud);
        // The release only needs the type, so a new License with just the type set is built.
        License licenseToRemove = new License();
        licenseToRemove.setType(licenseTypeEnabledInCloud);
        licenseRepository.releaseEntitlement(param, licenseToRemove);
        retValue = true;
      }
    }

    return retValue;
  }

  /**
   * Get the number of days remaining for eval mode by checking the difference between current date
   * and start date using status table if the no of days changes, update the status table
   */
  public void updateEvalRemainingDays() {

    SmartAgentStatus status = smartAgentStatusRepository.getStatus();
    if (status != null) {

      // Whole days since the evaluation started, rounded down; for example 200,000,000 ms gives 2
      // days.
      Long numberOfDaysPassed =
          (System.currentTimeMillis() - status.getEvaluationStartTime())
              / NUMBER_OF_MILLISECONDS_IN_DAY;
      // For example, with 90 days configured and 2 days passed, 88 days remain.
      Integer remainingDays = NUMBER_OF_DAYS_EVAL_MODE - numberOfDaysPassed.intValue();
      LOGGER.info("Updating Remaining number of Days in Eval Mode");

      if (remainingDays > 0) {

        // The stored count is only lowered when a new whole day has passed.
        if (remainingDays < status.getEvaluationRemainingDays()) {
          LOGGER.info("SyncD Updating remaining number of days in Eval Mode");
          status.setEvaluationRemainingDays(remainingDays);
          status.setSyncTimeStamp(System.currentTimeMillis());

          smartAgentStatusRepository.update(SmartAgentStatus.class, status, param);

        } else if (remainingDays > status.getEvaluationRemainingDays()) {

          LOGGER.info(
              "SyncD Updating the start time of Eval Mode as the user has changed the System time");
          // A larger count than stored means the clock went back, so the start time is moved to
          // keep the stored count. For example, 88 stored days gives a start of now minus 2 days.
          Long startTime =
              System.currentTimeMillis()
                  - (90 - status.getEvaluationRemainingDays()) * NUMBER_OF_MILLISECONDS_IN_DAY;
          status.setEvaluationStartTime(startTime);
          status.setSyncTimeStamp(System.currentTimeMillis());

          smartAgentStatusRepository.update(SmartAgentStatus.class, status, param);

        }
      } else {
        // Stop the evaluation mode.
        LOGGER.info("SyncD Stopping Eval mode");

        // At zero or fewer days left, the connection row is deleted, which ends evaluation mode.
        SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
        if (connection != null) {
          smartAgentConnectionRepository.delete(
              SmartAgentConnection.class, connection.getUuid(), param);
        }
      }
    }
  }
}
