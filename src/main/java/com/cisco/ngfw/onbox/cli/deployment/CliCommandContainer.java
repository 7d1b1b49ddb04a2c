/*
 * Groups the full and the delta CLI command lists for one owner, built through factories for
 * create, update and delete. Create uses one list for both, delete leaves the full list empty, and
 * update takes both lists as given.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import java.util.Collections;
import java.util.List;

public class CliCommandContainer {

  private final String ownerUuid;
  private final List<CliCommand> fullCliCommands;
  private final List<CliCommand> deltaCliCommands;

  private CliCommandContainer(String ownerUuid, List<CliCommand> fullCliCommands,
      List<CliCommand> deltaCliCommands) {
    this.ownerUuid = ownerUuid;
    this.fullCliCommands = fullCliCommands;
    this.deltaCliCommands = deltaCliCommands;
  }

  public String getOwnerUuid() {
    return ownerUuid;
  }

  /**
   * Read-only view of the list that was passed in, so later changes to that list show through.
   */
  public List<CliCommand> getFullCliCommands() {
    return Collections.unmodifiableList(fullCliCommands);
  }

  public List<CliCommand> getDeltaCliCommands() {
    return Collections.unmodifiableList(deltaCliCommands);
  }

  public static CliCommandContainer newCreateCliCommandContainer(String ownerUuid,
      List<CliCommand> fullCliCommands) {
    // On create every command is new, so the delta is the full list itself.
    return new CliCommandContainer(ownerUuid, fullCliCommands, fullCliCommands);
  }

  public static CliCommandContainer newUpdateCliCommandContainer(String ownerUuid,
      List<CliCommand> fullCliCommands, List<CliCommand> deltaCliCommands) {
    return new CliCommandContainer(ownerUuid, fullCliCommands, deltaCliCommands);
  }

  public static CliCommandContainer newDeleteCliCommandContainer(String ownerUuid,
      List<CliCommand> deltaCliCommands) {
    // Nothing remains after deletion, so only the delta commands are kept.
    return new CliCommandContainer(ownerUuid, Collections.emptyList(), deltaCliCommands);
  }
}
