/*
 * Emits hardware-bypass CLI lines for one bypass pair by comparing the committed entity with the
 * deployed one. Create passes a null deployed object so both settings are emitted, update emits
 * only the settings that differ, and delete emits nothing. The two settings are manual bypass and
 * power-down behaviour, and each yields at most one OTHER_COMMAND line owned by the committed
 * entity's UUID.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPowerDown;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class HardwareBypassCliGenerator extends ConfigEntityCliGenerator<HardwareBypass> {

  @Override
  public List<CliCommand> generateCreateCliCommands(
      HardwareBypass committedObject, DeltaGenContext context) {
    return buildDeltaCommands(committedObject, null);
  }

  @Override
  public List<CliCommand> generateUpdateCliCommands(
      HardwareBypass committedObject, HardwareBypass deployedObject, DeltaGenContext context) {
    return buildDeltaCommands(committedObject, deployedObject);
  }

  @Override
  public List<CliCommand> generateDeleteCliCommands(
      HardwareBypass deployedObject, DeltaGenContext context) {
    return Collections.emptyList();
  }

  private List<CliCommand> buildDeltaCommands(
      HardwareBypass committedObject, HardwareBypass deployedObject) {
    // Each of the two checks below appends at most one line, so the result holds zero to two
    // commands, and exactly two on create.
    List<CliCommand> commands = new ArrayList<>();

    // CLI Line will be added to the Command List, if Deployed Value doesn't match to Committed value
    if (deployedObject == null
        || deployedObject.getBypassImmediately() != committedObject.getBypassImmediately()) {
      String cliLine;
      // True gives "hardware-bypass manual <pair>", and false gives the same line prefixed with
      // "no ".
      if (committedObject != null && committedObject.getBypassImmediately()) {
        cliLine = "hardware-bypass manual " + committedObject.getBypassPair().getBypassPair();
      } else cliLine = "no hardware-bypass manual " + committedObject.getBypassPair().getBypassPair();

      commands.add(
          CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND, cliLine));
    }

    // Objects.equals lets either side's power-down setting be null without failing the comparison.
    if (deployedObject == null
        || !Objects.equals(deployedObject.getBypassPowerDown(), committedObject.getBypassPowerDown())) {
      String cliLine;
      // BYPASS_POWERDOWN gives "hardware-bypass <pair>", and BYPASS_POWERDOWN_PERSIST appends "
      // sticky". A null or any other value gives the negated "no hardware-bypass <pair>".
      if (null != committedObject.getBypassPowerDown()
          && committedObject
              .getBypassPowerDown()
              .equals(HardwareBypassPowerDown.BYPASS_POWERDOWN)) {
        cliLine = "hardware-bypass " + committedObject.getBypassPair().getBypassPair();
      } else if (null != committedObject.getBypassPowerDown()
          && committedObject
              .getBypassPowerDown()
              .equals(HardwareBypassPowerDown.BYPASS_POWERDOWN_PERSIST)) {
        cliLine = "hardware-bypass " + committedObject.getBypassPair().getBypassPair() + " sticky";
      } else cliLine = "no hardware-bypass " + committedObject.getBypassPair().getBypassPair();

      commands.add(
          CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND, cliLine));
    }

    return commands;
  }
}
