package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.utils.Util;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!test")
public class CliCommandDbDataSource extends DeploymentDbDataSource {
    /**
     * The defaults apply when the property is missing, so the file is
     * "/ngfw/var/lib/db/sqlite/cli_commands.db" below the box's root (Util.relocate).
     */
    @Value("${cisco.deploy.db.cliCommands.location:/ngfw/var/lib/db/sqlite/}")
    private String dbLocation;

    @Value("${cisco.deploy.db.cliCommands.file:cli_commands.db}")
    private String cliCommandsDbFile;

    @Override
    public String getDbFileLocation() {
        return new File(Util.relocate(dbLocation), cliCommandsDbFile).getPath();
    }
}
