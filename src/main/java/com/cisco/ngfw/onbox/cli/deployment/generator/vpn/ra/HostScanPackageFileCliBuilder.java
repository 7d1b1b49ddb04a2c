/*
 * Builds the webvpn host scan CLI for a HostScanPackageFile. Each generateCli call roots a fresh
 * CliProcessor at the webvpn command and hands the deploying and deployed entities to the
 * inherited getUpdateCli. That call then uses the diff generator and getCliList to produce either
 * the image and enable lines or, for removal, the same lines in reverse order.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.vpn.ravpn.HostScanPackageFile;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostScanPackageFileCliBuilder extends CliBuilder<HostScanPackageFile> {

    private static final CliProcessor.CommandSpec DAP_UPDATE_SPEC = CliProcessor.CommandSpec.of(CommandType.DAP_UPDATE, 3);
    private static final CliProcessor.CommandSpec DAP_DELETE_SPEC = CliProcessor.CommandSpec.of(CommandType.DAP_DELETE, 0);
    private static final CliProcessor.Cli WEB_VPN_CLI = CliProcessor.Cli.of(0, "webvpn", DAP_UPDATE_SPEC);
    private static final CliProcessor.Cli HOST_SCAN_IMAGE_CLI = CliProcessor.Cli.of(1, "csd hostscan image %s", DAP_UPDATE_SPEC);
    private static final CliProcessor.Cli ENABLE_HOST_SCAN_IMAGE_CLI = CliProcessor.Cli.of(1, "csd enable", DAP_UPDATE_SPEC);
    private static final CliProcessor.Cli NO_CLI = CliProcessor.Cli.of(1, "no %s", DAP_DELETE_SPEC);

    private static final String LINA_PATH = "disk0:/";

    HostScanPackageFileCliBuilder() {
        // Hands the superclass the diff generator for this entity type and the negating command
        // template.
        super(new HostScanPackageFileDiffGenerator(), NO_CLI);
    }

    @Override
    protected List<CliProcessor.Cli> getCliList(HostScanPackageFile entity, boolean remove) {
        List<CliProcessor.Cli> values = new ArrayList<>();
        System.out.println(entity.getName());
        // The image path is built from the entity name, not the disk file name: the deployed
        // entity's name on removal, the deploying one's otherwise.
        values.add(HOST_SCAN_IMAGE_CLI.withValue(getPath(getEntityName(remove))));
        values.add(ENABLE_HOST_SCAN_IMAGE_CLI.withValue(""));
        if (remove) {
            // On removal the enable line comes first and the image line second, the mirror of the
            // add order.
            Collections.reverse(values);
        }
        return values;
    }

    public List<CliCommand> generateCli(
            String uuidOfEntityBeingChange, HostScanPackageFile deploying, HostScanPackageFile deployed
    ) {
        CliProcessor builder = new CliProcessor(WEB_VPN_CLI);
        // Copies into a new ArrayList so the caller gets a list it can change.
        return new ArrayList<>(getUpdateCli(uuidOfEntityBeingChange, deploying, deployed, builder));
    }

    private String getEntityName(boolean remove) {
        // Reads the inherited entity fields, so it reflects whichever entities the superclass
        // holds when getCliList is called.
        return remove ? deployedEntity.getName() : deployingEntity.getName();
    }

    private String getPath(String fileName) {
        // With a '/' name separator, a name of "hostscan.pkg" becomes "disk0:/hostscan.pkg".
        return Paths.get(LINA_PATH, fileName).toString();
    }
}
