/*
 * Turns a failover configuration into three device CLI edit commands: peer poll and hold times,
 * interface poll and hold times, and the interface failure policy. Create and update both rebuild
 * the full command set from the committed object alone, and delete returns nothing.
 * generateFullCliLines checks each of the four times against its own millisecond range. It then
 * writes each time either as "msec N" or as whole seconds, and writes the policy threshold
 * according to its unit.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.Time;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HAFailoverConfigurationCliGenerator extends ConfigEntityCliGenerator<HAFailoverConfiguration> {

  /**
   * Filled with the strings built below, e.g. "failover polltime 1 holdtime 3" for 1 s and 3 s, or
   * "failover polltime msec 200 holdtime msec 800".
   */
  static final String HA_FAILOVER_CONFIGURATION_CLI_LINE = "failover polltime %s holdtime %s";
  static final String HA_FAILOVER_CONFIGURATION_INTERFACE_CLI_LINE =
      "failover polltime interface %s holdtime %s";
  /**
   * Receives either a bare count such as "2" or a percentage such as "50%".
   */
  static final String HA_FAILOVER_CONFIGURATION_INTERFACE_POLICY = "failover interface-policy %s";

  @Override
  public List<CliCommand> generateCreateCliCommands(
      HAFailoverConfiguration committedObject, DeltaGenContext context) {
    return generateFullCliLines(committedObject, context);
  }

  @Override
  public List<CliCommand> generateUpdateCliCommands(
      HAFailoverConfiguration committedObject,
      HAFailoverConfiguration deployedObject,
      DeltaGenContext context) {
    // The deployed object is ignored, so all three commands are sent again even when only one
    // value changed.
    return generateFullCliLines(committedObject, context);
  }

  @Override
  public List<CliCommand> generateDeleteCliCommands(
      HAFailoverConfiguration deployedObject, DeltaGenContext context) {
    // Deleting emits no commands; the failover timing settings are left as they are on the device.
    return Collections.emptyList();
  }

  private List<CliCommand> generateFullCliLines(
      HAFailoverConfiguration haFailoverConfiguration, DeltaGenContext context) {
    List<CliCommand> commands = new ArrayList<>();
    // If any of these getters returns null, a NullPointerException follows when its value is read
    // below.
    Time pollTime = haFailoverConfiguration.getPeerPollTime();
    Time holdTime = haFailoverConfiguration.getPeerHoldTime();
    Time interfacePollTime = haFailoverConfiguration.getInterfacePollTime();
    Time interfaceHoldTime = haFailoverConfiguration.getInterfaceHoldTime();
    // Each time is normalised to milliseconds before its range check, so 2 SECONDS and 2000
    // MILLISECONDS give the same output.
    long pollTimeMS =
        TimeUnit.MILLISECONDS.convert(pollTime.getValue(), TimeUnit.valueOf(pollTime.getTimeUnit().name()));
    String finalPollTimeStr;
    // Conversion from milli seconds to seconds
    if (pollTimeMS >= 200 && pollTimeMS <= 999) {
      finalPollTimeStr = "msec " + pollTimeMS;
    } else if (pollTimeMS >= 1000 && pollTimeMS <= 15000 && pollTimeMS % 1000 == 0) {
      finalPollTimeStr = "" + pollTimeMS / 1000;
    } else {
      throw new IllegalStateException("Invalid HA Failover PollTime value: " + pollTime);
    }
    // As with the poll time, the unit's name must match a java.util.concurrent.TimeUnit constant,
    // or valueOf throws IllegalArgumentException.
    long holdTimeMS =
        TimeUnit.MILLISECONDS.convert(holdTime.getValue(), TimeUnit.valueOf(holdTime.getTimeUnit().name()));
    String finalHoldTimeStr;
    // Conversion from milli seconds to seconds
    if (holdTimeMS >= 800 && holdTimeMS <= 999) {
      finalHoldTimeStr = "msec " + holdTimeMS;
    } else if (holdTimeMS >= 1000 && holdTimeMS <= 45000 && holdTimeMS % 1000 == 0) {
      finalHoldTimeStr = "" + holdTimeMS / 1000;
    } else {
      throw new IllegalStateException("Invalid HA Failover HoldTime value: " + holdTime);
    }

    // Here the unit converts itself to milliseconds directly instead of going through
    // TimeUnit.valueOf.
    long interfacePollTimeMS = interfacePollTime.getTimeUnit().toMillis(interfacePollTime.getValue());
    String finalInterfacePollTimeStr;
    // Interface poll accepts 500..999 ms or 1..15 whole seconds, so 400 ms throws even though it
    // would pass the peer poll check.
    if (interfacePollTimeMS >= 500L && interfacePollTimeMS <= 999L) {
      finalInterfacePollTimeStr = String.format("msec %d", interfacePollTimeMS);
    } else if (interfacePollTimeMS >= 1000L && interfacePollTimeMS <= 15000L && interfacePollTimeMS % 1000L == 0L) {
      finalInterfacePollTimeStr = String.format("%d", interfacePollTimeMS / 1000L);
    } else {
      throw new IllegalStateException("Invalid HA Failover Interface Poll Time value: " + interfacePollTime);
    }

    long interfaceHoldTimeMS = interfaceHoldTime.getTimeUnit().toMillis(interfaceHoldTime.getValue());
    // The interface hold time accepts only whole seconds in 5..75 s and has no msec form. Every
    // check runs before any command is added, so an invalid value yields an exception rather than
    // a partial list.
    if (interfaceHoldTimeMS >= 5000L && interfaceHoldTimeMS <= 75000L && interfaceHoldTimeMS % 1000L == 0L) {
      String finalInterfaceHoldTimeStr = String.format("%d", interfaceHoldTimeMS / 1000L);
      String finalInterfacePolicyValue;
      if (haFailoverConfiguration.getInterfaceFailureUnit() == HAFailoverConfiguration.InterfaceFailureUnits.PERCENTAGE) {
        // PERCENTAGE writes the threshold with a trailing percent sign, so 50 becomes "50%";
        // NUMBER writes the bare count, and any other unit throws.
        finalInterfacePolicyValue = String.format("%d%%", haFailoverConfiguration.getInterfaceFailureThreshold());
      } else {
        // A null unit also reaches this check and throws, since it equals neither PERCENTAGE nor
        // NUMBER.
        if (haFailoverConfiguration.getInterfaceFailureUnit() != HAFailoverConfiguration.InterfaceFailureUnits.NUMBER) {
          throw new IllegalStateException("Invalid HA Failover interface Failure Unit");
        }
        finalInterfacePolicyValue = String.format("%d", haFailoverConfiguration.getInterfaceFailureThreshold());
      }

      // All three commands use the configuration's UUID as owner and are added in a fixed order:
      // peer timing, interface timing, then policy.
      String ownerUuid = haFailoverConfiguration.getUuid();
      commands.add(
          CliCommand.newCommand(
              ownerUuid,
              CommandType.EDIT_OBJECT,
              String.format(HA_FAILOVER_CONFIGURATION_CLI_LINE, finalPollTimeStr, finalHoldTimeStr)));
      commands.add(
          CliCommand.newCommand(
              ownerUuid, CommandType.EDIT_OBJECT, String.format(HA_FAILOVER_CONFIGURATION_INTERFACE_CLI_LINE, finalInterfacePollTimeStr,
                      finalInterfaceHoldTimeStr)));
      commands.add(
          CliCommand.newCommand(
              ownerUuid, CommandType.EDIT_OBJECT, String.format(HA_FAILOVER_CONFIGURATION_INTERFACE_POLICY, finalInterfacePolicyValue)));

      return commands;
    } else {
      // Reached when the interface hold time is outside 5..75 s or not whole seconds, e.g. 4000 ms
      // or 5500 ms.
      throw new IllegalStateException("Invalid HA Failover Interface Hold Time value: " + interfaceHoldTime);
    }
  }
}
