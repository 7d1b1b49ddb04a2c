/*
 * Turns one external CA certificate into trustpoint CLI lines appended to the runtime's shared
 * list. CREATE writes the full trustpoint, authenticate and enroll sequence from the deploying
 * certificate. DEL removes the deployed trustpoint by name, and EDIT does both, delete first. The
 * constructor sets the inherited deploying and deployed objects and the action directly. Any other
 * action raises IllegalStateException.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalCACertificateCliGen extends GenericDeployingObjectCli<ExternalCACertificate> {

    private static Logger logger = LoggerFactory.getLogger(ExternalCACertificateCliGen.class);

    public ExternalCACertificateCliGen(ExternalCACertificate deployingEntity, ExternalCACertificate deployedEntity,
            ActionType deployingAction) {
        this.deployingObject = deployingEntity;
        this.deployedObject = deployedEntity;
        this.deployingAction = deployingAction;
    }

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        /**
         * If action = CREATE order of CLIs is crypto ca trustpoint X
         * crypto ca authenticate X crypto ca enroll X
         *
         * If action = DELETE the CLI is no crypto ca trustpoint X.
         * If action = EDIT the trustpoint is deleted and created again.
         */
        if (this.deployingAction == ActionType.CREATE) {
            // create CLI lines
            generateFullCliLines(deltaCliRuntime);
        } else if (this.deployingAction == ActionType.DEL) {
            generateDeleteLines(deltaCliRuntime);
        } else if (this.deployingAction == ActionType.EDIT){
            // The delete runs before the recreate, so when both certificates share a name the old
            // trustpoint is removed first; reversed, the freshly configured trustpoint would be
            // removed.
            generateDeleteLines(deltaCliRuntime);
            generateFullCliLines(deltaCliRuntime);
        } else {
            throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
        }
    }

    private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime) {

        ExternalCACertificate cert = this.deployingObject;
        // A null deploying certificate produces no lines rather than an error.
        if (cert != null) {
            try {
                List<CliLine> cliLines = deltaCliRuntime.getCliLines();
                cliLines.add(new CliLine(0, "crypto ca trustpoint " + cert.getName(), CliLine.CommandType.NEW_OBJECT));
                cliLines.add(new CliLine(1, "enrollment terminal", CliLine.CommandType.NEW_OBJECT));
                cliLines.add(new CliLine(1, "exit", CliLine.CommandType.NEW_OBJECT));

                // The certificate body follows as nested lines and is closed by quit, so the lines
                // from here to the following exit must stay in this order.
                cliLines.add(new CliLine(0, "crypto ca authenticate " + cert.getName() + " nointeractive",
                        CliLine.CommandType.NEW_OBJECT));

                // The stored certificate is decrypted and split on newline so each line of its
                // text becomes its own nested CLI line; text with no newline yields a single line.
                String certString = EncryptionUtil.decrypt(cert.getCert().getEncryptedString());
                String[] certificateArray = certString.split("\n");

                List<String> certificateList = new ArrayList<>(Arrays.asList(certificateArray));

                for (String line : certificateList) {
                    cliLines.add(new CliLine(1, line, CliLine.CommandType.NEW_OBJECT));
                }
                cliLines.add(new CliLine(1, "quit", CliLine.CommandType.NEW_OBJECT));
                cliLines.add(new CliLine(1, "exit", CliLine.CommandType.NEW_OBJECT));

                cliLines.add(new CliLine(0, "crypto ca enroll " + cert.getName() + " noconfirm",
                        CliLine.CommandType.NEW_OBJECT));
                cliLines.add(new CliLine(1, "exit", CliLine.CommandType.NEW_OBJECT));
            } catch (Exception e) {
                // Any failure is rethrown unchecked, and lines already appended before it stay in
                // the shared list.
                logger.error("Failed to get CA cert base64 string", e);
                throw new IllegalStateException(e);
            }
        }
    }

    private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {
        // The trustpoint name comes from deployedObject, so DEL and EDIT need a deployed
        // certificate.
        deltaCliRuntime.getCliLines().add(new CliLine(0,
            "no crypto ca trustpoint " + this.deployedObject.getName() + " noconfirm",
            CliLine.CommandType.DELETE_OBJECT));
    }
}
