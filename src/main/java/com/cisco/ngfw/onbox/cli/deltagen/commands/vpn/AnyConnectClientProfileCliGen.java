/*
 * Emits the webvpn mode CLI that binds or unbinds a named AnyConnect client profile to its XML
 * file on disk0. generateDeltaCliLines dispatches on the action. Create writes "anyconnect
 * profiles <name> <path>" from the deploying object, and delete writes "no anyconnect profiles
 * <name>" from the deployed object. Edit emits delete and then create. The file path uses the same
 * naming rule as AnyConnectFileDeployer, which copies the file into the matching directory.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnyConnectClientProfileCliGen extends GenericDeployingObjectCli<AnyConnectClientProfile> {

   private static final String EXIT = "exit";

   private static Logger logger = LoggerFactory.getLogger(AnyConnectClientProfileCliGen.class);

   public static final String ANYCONN_CPROF_LINA_PATH_PREFIX = "disk0:/anyconncprofs/";

   /**
    * A profile named corp maps to "disk0:/anyconncprofs/corp.xml", and one already named corp.xml
    * keeps that name. The directory matches the anyconncprofs directory that
    * AnyConnectFileDeployer copies profile files into.
    */
   public static String getLinaFilePath(AnyConnectClientProfile anyConnectClientProfile) {

      String fileName = AnyConnectFileDeployer.getCopyToFileName(anyConnectClientProfile, ".xml");

      return ANYCONN_CPROF_LINA_PATH_PREFIX + fileName;
   }

   public AnyConnectClientProfileCliGen(AnyConnectClientProfile deployingEntity,
                                        AnyConnectClientProfile deployedEntity,
                                        ActionType deployingAction) {
      super();
      this.deployingObject = deployingEntity;
      this.deployedObject = deployedEntity;
      this.deployingAction = deployingAction;
   }

   @Override
   public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
      // Edit removes the old binding using the deployed name before adding the new binding with
      // the deploying name and path. This lets a changed name or path replace the old entry.
      if (deployingAction == ActionType.CREATE) {
         generateCreateCli(deltaCliRuntime);
      } else if (deployingAction == ActionType.DEL) {
         generateDeleteCli(deltaCliRuntime);
      } else if (deployingAction == ActionType.EDIT) {
         generateDeleteCli(deltaCliRuntime);
         generateCreateCli(deltaCliRuntime);
      } else {
         logger.error("Un-expected deployingAction type: {}", deployingAction.toString());
      }
   }

   private void generateCreateCli(DeltaCliRuntime deltaCliRuntime) {

      String linaFilePath = AnyConnectClientProfileCliGen.getLinaFilePath(deployingObject);
      String line = "anyconnect profiles "
                       + deployingObject.getName() + " "
                       + linaFilePath;

      List<CliLine> cliLines = deltaCliRuntime.getCliLines();
      // The webvpn mode line is at level 0 and tagged NEW_OBJECT. The profile command and the exit
      // that leaves the mode are at level 1, inside that mode.
      cliLines.add(new CliLine(0, "webvpn",
                               CliLine.CommandType.NEW_OBJECT));
      cliLines.add(new CliLine(1, line));
      cliLines.add(new CliLine(1, EXIT));
   }

   private void generateDeleteCli(DeltaCliRuntime deltaCliRuntime) {

      // Uses the deployed object's name, because on delete the name already on the device is the
      // one to remove.
      String line = "no anyconnect profiles " + deployedObject.getName();

      List<CliLine> cliLines = deltaCliRuntime.getCliLines();
      cliLines.add(new CliLine(0, "webvpn",
                               CliLine.CommandType.DELETE_OBJECT));
      cliLines.add(new CliLine(1, line));
      cliLines.add(new CliLine(1, EXIT));
   }

}
