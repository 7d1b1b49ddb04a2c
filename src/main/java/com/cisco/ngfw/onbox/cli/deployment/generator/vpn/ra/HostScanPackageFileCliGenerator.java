/*
 * Maps the create, update and delete actions for a HostScanPackageFile onto one call to
 * HostScanPackageFileCliBuilder.generateCli, using null to mark the missing side. Create passes
 * only the committed entity, delete passes only the deployed one, and update passes both. The
 * builder then decides from that null pattern whether to add, change or remove. The same builder
 * instance serves every call.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.models.vpn.ravpn.HostScanPackageFile;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostScanPackageFileCliGenerator extends ConfigEntityCliGenerator<HostScanPackageFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostScanPackageFileCliGenerator.class);
    /**
     * Created once in the constructor and used by all three actions.
     */
    private HostScanPackageFileCliBuilder cliGenerator;

    public HostScanPackageFileCliGenerator() {
        this.cliGenerator = new HostScanPackageFileCliBuilder();
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(HostScanPackageFile committedObject, DeltaGenContext context) {
        LOGGER.debug("Generating HostScan CLIs for CREATE action");
        // A null deployed side tells the builder this is a new entity.
        return cliGenerator.generateCli(committedObject.getUuid(), committedObject, null);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(HostScanPackageFile committedObject, HostScanPackageFile deployedObject, DeltaGenContext context) {
        LOGGER.debug("Generating HostScan CLIs for UPDATE action");
        return cliGenerator.generateCli(committedObject.getUuid(), committedObject, deployedObject);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(HostScanPackageFile deployedObject, DeltaGenContext context) {
        LOGGER.debug("Generating HostScan CLIs for DELETE action");
        // A null deploying side leads the builder down its removal path.
        return cliGenerator.generateCli(deployedObject.getUuid(), null, deployedObject);
    }


}
