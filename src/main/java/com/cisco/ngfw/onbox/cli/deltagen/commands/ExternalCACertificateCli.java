/*
 * Skips system-defined CA certificates; any other deploying certificate, with its deployed
 * counterpart and action, goes to ExternalCACertificateCliGen, which appends the trustpoint CLI
 * lines.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalCACertificateCli extends GenericDeployingObjectCli<ExternalCACertificate> {

    private static Logger logger = LoggerFactory.getLogger(ExternalCACertificateCli.class);

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        ExternalCACertificate cert = deployingObject;
        if (cert.getIsSystemDefined()) {
            return;
        }
        // The generator takes the deploying object first and the deployed one second.
        ExternalCACertificateCliGen cliGen = new ExternalCACertificateCliGen(deployingObject, deployedObject,
                deployingAction);
        cliGen.generateDeltaCliLines(deltaCliRuntime);
    }
}
