/*
 * Turns an HA failover configuration into three failover commands: peer poll and hold times,
 * interface poll and hold times, and the interface failure policy. Each time value is converted to
 * milliseconds. A sub-second value is rendered as "msec N" and a larger one as whole seconds. Any
 * value outside the accepted ranges throws IllegalStateException. Create and edit produce the same
 * full set of lines, with no comparison against a deployed copy.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.Time;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads deployingAction and deployingObject from the generic base class, so both must be set
 * before generateDeltaCliLines runs.
 */
public class HAFailoverConfigurationCli extends GenericDeployingObjectCli<HAFailoverConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(HAFailoverConfigurationCli.class);

    public static final String HA_FAILOVER_CONFIGURATION_CLI_LINE       = "failover polltime %s holdtime %s";
    public static final String HA_FAILOVER_CONFIGURATION_INTERFACE_CLI_LINE = "failover polltime interface %s holdtime %s";
    public static final String HA_FAILOVER_CONFIGURATION_INTERFACE_POLICY  = "failover interface-policy %s";

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        // Only CREATE and EDIT are handled. Any other action, such as DEL, throws instead of
        // producing a removal command.
        if (deployingAction != ActionType.CREATE
            && deployingAction != ActionType.EDIT) {
            throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
        }
        generateFullCliLines(deltaCliRuntime, cliLines);
    }

    private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines) {
        HAFailoverConfiguration deployingHAFailoverConfigurationObject = deployingObject;

        Time pollTime          = deployingHAFailoverConfigurationObject.getPeerPollTime();
        Time holdTime          = deployingHAFailoverConfigurationObject.getPeerHoldTime();
        Time interfacePollTime = deployingHAFailoverConfigurationObject.getInterfacePollTime();
        Time interfaceHoldTime = deployingHAFailoverConfigurationObject.getInterfaceHoldTime();

        String finalPollTimeStr = null;
        String finalHoldTimeStr = null;
        String finalInterfacePollTimeStr = null;
        String finalInterfaceHoldTimeStr = null;

        // Looks up java.util.concurrent.TimeUnit by the name of the Time's unit, so a unit name
        // with no matching constant makes valueOf throw IllegalArgumentException. Example: value 3
        // in SECONDS becomes 3000 ms.
        long pollTimeMS = java.util.concurrent.TimeUnit.MILLISECONDS.convert(pollTime.getValue(), java.util.concurrent.TimeUnit.valueOf(pollTime.getTimeUnit().name()));

        // Sub-second poll times keep millisecond precision, so 500 ms renders as "msec 500". 3000
        // ms falls to the next branch and renders as "3".
        if (pollTimeMS >= 200L && pollTimeMS <= 999L) {
            finalPollTimeStr = "msec " + pollTimeMS;
        } else if (pollTimeMS >=1000L && pollTimeMS <= 15000L && pollTimeMS % 1000 == 0) {
            // Only whole seconds are accepted here, so 1500 ms throws, like the interface poll
            // time check.
            finalPollTimeStr = "" + pollTimeMS/1000;
        } else {
            throw new IllegalStateException("Invalid HA Failover PollTime value: " + pollTime);
        }

        long holdTimeMS = java.util.concurrent.TimeUnit.MILLISECONDS.convert(holdTime.getValue(), java.util.concurrent.TimeUnit.valueOf(holdTime.getTimeUnit().name()));

        // Accepts 800 to 999 ms, or whole seconds from 1 to 45. So 15000 ms renders as "15" and
        // 1500 ms throws.
        if (holdTimeMS >= 800L && holdTimeMS <= 999L) {
            finalHoldTimeStr = "msec " + holdTimeMS;
        } else if (holdTimeMS >=1000L && holdTimeMS <= 45000L && holdTimeMS % 1000 == 0) {
            finalHoldTimeStr = "" + holdTimeMS/1000;
        } else {
            throw new IllegalStateException("Invalid HA Failover HoldTime value: " + holdTime);
        }

        // Converts with the unit's own toMillis. Example: 2 seconds gives 2000 ms, which renders
        // as "2".
        long interfacePollTimeMS = interfacePollTime.getTimeUnit().toMillis(interfacePollTime.getValue());
        if (interfacePollTimeMS >= 500L && interfacePollTimeMS <= 999L) {
            finalInterfacePollTimeStr = String.format("msec %d", interfacePollTimeMS);
        } else if (interfacePollTimeMS >= 1000L && interfacePollTimeMS <= 15000L && interfacePollTimeMS % 1000 == 0) {
            finalInterfacePollTimeStr = String.format("%d", interfacePollTimeMS / 1000);
        } else {
            throw new IllegalStateException("Invalid HA Failover Interface Poll Time value: " + interfacePollTime);
        }

        long interfaceHoldTimeMS = interfaceHoldTime.getTimeUnit().toMillis(interfaceHoldTime.getValue());
        // Interface hold time has no millisecond form. Only whole seconds from 5 to 75 are
        // accepted, so 25000 ms renders as "25" and 4000 ms throws.
        if (interfaceHoldTimeMS >= 5000L && interfaceHoldTimeMS <= 75000L && interfaceHoldTimeMS % 1000 == 0) {
            finalInterfaceHoldTimeStr = String.format("%d", interfaceHoldTimeMS / 1000);

            String finalInterfacePolicyValue = null;
            if(deployingHAFailoverConfigurationObject.getInterfaceFailureUnit() == HAFailoverConfiguration.InterfaceFailureUnits.PERCENTAGE) {
                // The doubled percent sign is a literal percent, so threshold 50 renders as "50%".
                // NUMBER renders it bare as "50".
                finalInterfacePolicyValue = String.format("%d%%",deployingHAFailoverConfigurationObject.getInterfaceFailureThreshold());
            }
            else if(deployingHAFailoverConfigurationObject.getInterfaceFailureUnit() == HAFailoverConfiguration.InterfaceFailureUnits.NUMBER) {
                finalInterfacePolicyValue = String.format("%d",deployingHAFailoverConfigurationObject.getInterfaceFailureThreshold());
            }
            else {
                throw new IllegalStateException("Invalid HA Failover interface Failure Unit");
            }

            // The lines are added only after every value has passed its check, so a failing value
            // adds none of them. Example output: "failover polltime 3 holdtime 15", "failover
            // polltime interface 2 holdtime 25", "failover interface-policy 50%".
            cliLines.add(new CliLine(0, String.format(HA_FAILOVER_CONFIGURATION_CLI_LINE, finalPollTimeStr, finalHoldTimeStr), CliLine.CommandType.EDIT_OBJECT));
            cliLines.add(new CliLine(0, String.format(HA_FAILOVER_CONFIGURATION_INTERFACE_CLI_LINE, finalInterfacePollTimeStr, finalInterfaceHoldTimeStr), CliLine.CommandType.EDIT_OBJECT));
            cliLines.add(new CliLine(0, String.format(HA_FAILOVER_CONFIGURATION_INTERFACE_POLICY, finalInterfacePolicyValue), CliLine.CommandType.EDIT_OBJECT));
        } else {
            throw new IllegalStateException("Invalid HA Failover Interface Hold Time value: " + interfaceHoldTime);
        }
    }
}
