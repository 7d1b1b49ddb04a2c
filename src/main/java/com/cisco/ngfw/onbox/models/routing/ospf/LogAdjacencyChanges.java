/*
 * Nested settings object that carries one logging style for neighbor changes, checked by Bean
 * Validation.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class LogAdjacencyChanges extends NestedEntity {
  @JsonPropertyDescription("The type of logging to use when logging the neighbor changes, default is DEFAULT")
  @NotNull
  private LogType logType = LogType.DEFAULT;

  public LogType getLogType() {
    return logType;
  }

  public void setLogType(LogType logType) {
    this.logType = logType;
  }
}
