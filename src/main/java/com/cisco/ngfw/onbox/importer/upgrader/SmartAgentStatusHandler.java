/*
 * Fills in a missing evaluation start time on the smart agent status during upgrade. An existing
 * start time is kept as it is. A missing one is set to the current epoch milliseconds only for
 * sources whose version starts with 6.1.0; other versions return the entity with the start time
 * still null. The base class transformObject is never called.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("SmartAgentStatusHandler")
public class SmartAgentStatusHandler extends ManagementEntityHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(SmartAgentStatusHandler.class);

  @Override
  public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
                                              String originalSwVersion,
                                              Map<String, UpgradeHandler> handlersMap,
                                              IdEntityImportContext context,
                                              ImporterParam param) throws NGFWApplicationException {
    // handle special case for Evaluation mode
    // when upgrading from 6.1.0 without an evaluation start time,
    // set the current time as the evaluation start time

    SmartAgentStatus status = (SmartAgentStatus)entity;
    if(status.getEvaluationStartTime() != null) {
      LOGGER.info("evaluation start time is not empty");
      return (T)status;
    }

    // For example, source "6.1.0-53" with no start time gets System.currentTimeMillis(), while
    // source "6.2.3" keeps null.
    if(originalSwVersion.startsWith("6.1.0")) {
      LOGGER.info("updating evluation start time to current time");
      status.setEvaluationStartTime(System.currentTimeMillis());
    }

    return entity;

  }
}
