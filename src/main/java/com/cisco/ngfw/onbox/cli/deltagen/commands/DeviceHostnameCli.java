package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the CRUD operations for Device Hostname property
 *
 */
public class DeviceHostnameCli extends GenericDeployingObjectCli<DeviceHostname> {

    private static Logger logger = LoggerFactory.getLogger(DeviceHostnameCli.class);

    /*
     * Delta cli for device hostname change.
     */
    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        // Only CREATE and EDIT are accepted; any other action, including a delete, fails the whole
        // generation with an exception.
        if((this.deployingAction == ActionType.CREATE) || (this.deployingAction == ActionType.EDIT)){
            generateCliLines(deltaCliRuntime);

        } else {
            //Valid actions for this class are EDIT and CREATE
            //currently  DELETE is not valid action
            logger.error("Invalid deploying action for Device hostname CLI generation:"
                    + this.deployingAction.toString());
            throw new IllegalStateException("Invalid deploying action: "
                    + this.deployingAction.toString());
        }

    }

    /**
     * @param deltaCliRuntime
     */
    private void generateCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        /*If the deployedObject is null, then  it would mean creating
         * a new hostname CLI lines, to add it to CliLines
         * else should check if hostname change is present, then
         * only proceed with CLI generation
         */
        if(null != this.deployedObject){
            // Comparison is exact and case-sensitive. When the hostname is unchanged no line is
            // emitted; a null deployed object always produces the line.
            if(this.deployedObject.getHostname().equals(
                this.deployingObject.getHostname())){
                return;
            }
        }

        //The CLI line to configure host name is hostName XYZ
        CliLine hostNameLine = new CliLine(0, "hostname " + this.deployingObject.getHostname());
        cliLines.add(hostNameLine);

    }

}
