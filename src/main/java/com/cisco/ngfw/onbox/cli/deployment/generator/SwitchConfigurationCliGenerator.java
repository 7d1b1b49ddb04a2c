/*
 * Turns the committed switch configuration into one CLI line that sets the MAC address table aging
 * time, owned by the configuration's UUID. Create always emits that line. Update emits it only
 * when the committed and deployed aging times differ. Delete throws, so this generator can create
 * and change the object but never remove it.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.switchport.SwitchConfiguration;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class SwitchConfigurationCliGenerator extends ConfigEntityCliGenerator<SwitchConfiguration> {
    /**
     * The %d is filled with the aging time, so a value of 300 yields "mac-address-table aging-time
     * 300".
     */
    private static final String MAC_ADDRESS_AGING_TIME_CLI = "mac-address-table aging-time %d";

    @Override
    public List<CliCommand> generateCreateCliCommands(SwitchConfiguration committedObject, DeltaGenContext context) {
        return Collections.singletonList(generateCliCommand(committedObject));
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(
            SwitchConfiguration committedObject,
            SwitchConfiguration deployedObject,
            DeltaGenContext context) {
        Integer committedAgingTime = committedObject.getMacAddressTableAgingTime();
        Integer deployedAgingTime = deployedObject.getMacAddressTableAgingTime();
        // Generate CLI command only in case of different values
        boolean isAgingTimeDiffers = ObjectUtils.notEqual(committedAgingTime, deployedAgingTime);
        // notEqual treats two nulls as equal and a null against a number as different, so 300
        // against 300 yields an empty list, while 300 against 600 yields one command carrying the
        // committed 300.
        return isAgingTimeDiffers ? Collections.singletonList(generateCliCommand(committedObject))
                                  : Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SwitchConfiguration deployedObject, DeltaGenContext context) {
        String messageFormat = "Cannot generate CLI lines for object of type '%s': object of the type cannot be deleted";
        String errorMessage = String.format(messageFormat, SwitchConfiguration.class);
        // Throwing instead of returning an empty list makes a delete request show up as an error
        // rather than silently producing no commands.
        throw new IllegalStateException(errorMessage);
    }

    private CliCommand generateCliCommand(SwitchConfiguration committedObject) {
        // A null object fails here with NullPointerException before any getter is called.
        Preconditions.checkNotNull(committedObject, "Cannot generate CLI command for 'null' SwitchConfiguration object");
        String agingTimeCliCommand = String.format(MAC_ADDRESS_AGING_TIME_CLI,
                committedObject.getMacAddressTableAgingTime());
        return new CliCommand
                   .Builder()
                   .ownerUuid(committedObject.getUuid())
                   .command(agingTimeCliCommand)
                   .type(CommandType.OTHER_COMMAND)
                   .build();
    }
}
