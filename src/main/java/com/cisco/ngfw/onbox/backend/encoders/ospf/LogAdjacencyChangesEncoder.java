/*
 * Returns a LogAdjacencyChanges, with its log type taken from "/logAdjChanges", only when the
 * "/pseudoLogAdjChanges" log-state is exactly "enable"; otherwise it returns null.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.LogAdjacencyChanges;
import com.cisco.ngfw.onbox.models.routing.ospf.LogType;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Encoder for Log adjacency changes for handling OSPF configuration
 */
@Component
public class LogAdjacencyChangesEncoder extends BaseEncoder<LogAdjacencyChanges> {

  @Override
  public LogAdjacencyChanges encode(SmartCLIReader reader) {

    String logState = reader.getValue("/pseudoLogAdjChanges", "log-state");

    // StringUtils.equals handles null, so a missing log-state gives null without an exception, and
    // values such as "disable" or "Enable" also give null.
    if (StringUtils.equals(logState, "enable")) {
      LogAdjacencyChanges logAdjacencyChanges = new LogAdjacencyChanges();
      logAdjacencyChanges.setLogType(reader.getEnumValue(
          LogType.class, "/logAdjChanges", "log-type"));
      return logAdjacencyChanges;
    }

    return null;
  }
}
