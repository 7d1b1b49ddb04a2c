package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the CRUD operations for SSL Cipher Model object
 *
 */
public class DataSSLCipherSettingCli extends GenericDeployingObjectCli<DataSSLCipherSetting> {

    private static Logger logger = LoggerFactory.getLogger(DataSSLCipherSettingCli.class);

    /* SSLCipherCliGenerator to trigger SSL Cipher CLI generation  */
    SSLCipherCliGenerator sslCipherCliGen;

    /**
     * delta cli for SSL Cipher model object, reference for resolving the
     * references for this model object..
     */
    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        /*
         * Check if there is no SSL Cipher object referred in both deployed and
         * deploying objects. If so, do not generate any SSL Cipher related CLI
         * commands
         */
        if (isSSLCipherObjectsSetEmpty(deployedObject) && isSSLCipherObjectsSetEmpty(deployingObject)) {
            logger.debug("No SSL Cipher object referred and hence not generating any SSL Cipher related CLI commands");
            return;
        }

        // Action based CRUD operation
        if (this.deployingAction == ActionType.CREATE) {
            // create CLI lines
            generateCreateCliLines(deltaCliRuntime);
        } else if (this.deployingAction == ActionType.EDIT) {
            // Edit CLI lines
            generateEditLines(deltaCliRuntime);
        }

        /*
         * If SSL Cipher object reference is not present in the deployed DataSSLCipherSetting and present in the
         * deploying DataSSLCipherSetting, add all SSL Cipher objects referred in the deploying DataSSLCipherSetting
         * with action CREATE for generating CLI lines of SSL Cipher Methods
         */
        if (isSSLCipherObjectsSetEmpty(deployedObject) && !isSSLCipherObjectsSetEmpty(deployingObject)) {
            // Only the deploying side has ciphers here, so every one of them is emitted as a
            // CREATE with no deployed counterpart.
            for (SSLCipher deployingSSLCipher : deployingObject.getSslCiphers()) {
                triggerSSLCipherCliGeneration(deltaCliRuntime, null, deployingSSLCipher, ActionType.CREATE);
            }
        }
        /* If SSL Cipher object reference is not present in the deploying DataSSLCipherSetting and present in the
         * deployed DataSSLCipherSetting, add all SSL Cipher objects referred in the deployed DataSSLCipherSetting
         * with action DEL for generating CLI lines of SSL Cipher Methods
         */
        else if (isSSLCipherObjectsSetEmpty(deployingObject)) {
            // Reached when the deploying side is empty; the first check ruled out both sides being
            // empty, so the deployed side has ciphers and each one is deleted.
            for (SSLCipher deployedSSLCipher : deployedObject.getSslCiphers()) {
                triggerSSLCipherCliGeneration(deltaCliRuntime, deployedSSLCipher, null, ActionType.DEL);
            }

        } else {
            /* Compare and decide the action of each SSL Cipher object and generate the CLI lines */
            /*
             * First check for the SSL Cipher items present in the deployed DataSSLCipherSetting
             */
            for (SSLCipher deployedSSLCipher : deployedObject.getSslCiphers()) {
                boolean foundMatch = false;
                // The deployed side is resolved with false and the deploying side with true; the
                // flag selects which snapshot the reference is resolved against.
                deployedSSLCipher = deltaCliRuntime.resolveReferencedEntity(deployedSSLCipher, false);
                for (SSLCipher deployingSSLCipher : deployingObject.getSslCiphers()) {
                    deployingSSLCipher = deltaCliRuntime.resolveReferencedEntity(deployingSSLCipher, true);
                    // UUIDs are compared case-insensitively, so the same identifier in different
                    // letter case counts as the same cipher and becomes an EDIT rather than a
                    // delete plus create.
                    if (deployedSSLCipher.getUuid().equalsIgnoreCase(deployingSSLCipher.getUuid())) {
                        sslCipherCliGen = new SSLCipherCliGenerator(deployedSSLCipher, deployingSSLCipher,
                                ActionType.EDIT);
                        sslCipherCliGen.generateDeltaCliLines(deltaCliRuntime);
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    // A deployed cipher with no deploying UUID match is deleted before any
                    // additions are emitted, so removals always come before creations in the
                    // output.
                    triggerSSLCipherCliGeneration(deltaCliRuntime, deployedSSLCipher, null, ActionType.DEL);
                }
            }

            /*
             * Next check for addition of SSL Cipher items from the deploying DataSSLCipherSetting
             */
            for (SSLCipher deployingSSLCipher : deployingObject.getSslCiphers()) {
                boolean foundMatch = false;
                for (SSLCipher deployedSSLCipher : deployedObject.getSslCiphers()) {
                    // The UUIDs of the unresolved references are compared here, unlike the first
                    // loop. Matches were already handled as EDIT there, so this loop only picks up
                    // new ciphers.
                    if (deployingSSLCipher.getUuid().equalsIgnoreCase(deployedSSLCipher.getUuid())) {
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    triggerSSLCipherCliGeneration(deltaCliRuntime, null, deployingSSLCipher, ActionType.CREATE);
                }
            }
        }
    }


    /**
     * Generates CLI lines for first time creation
     *
     * @param deltaCliRuntime
     */
    private void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // The create path still calls the shared version builder, which picks NEW_OBJECT only when
        // no deployed object exists; it may return null, and that is skipped.
        CliLine cliLine = generateMinSSLProtocolVersionCli();
        if(cliLine != null)
        cliLines.add(cliLine);

        // On create, both group lines are always emitted, even though they are typed as
        // EDIT_OBJECT.
        cliLines.add(generateDiffieHellmanCli());
        cliLines.add(generateEllipticalCurveDHGroupCli());
    }

    private void generateEditLines(DeltaCliRuntime deltaCliRuntime) {

        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        CliLine cliLine = generateMinSSLProtocolVersionCli();
        if(cliLine != null)
            cliLines.add(cliLine);

        // The group values are compared by reference (!=), so the line is emitted only when a
        // different group instance is set.
        if (this.deployedObject.getDiffieHellmanGroup() != this.deployingObject.getDiffieHellmanGroup()) {
            cliLines.add(generateDiffieHellmanCli());
        }

        if (this.deployedObject.getEllipticalCurveDHGroup() != this.deployingObject.getEllipticalCurveDHGroup()) {
            cliLines.add(generateEllipticalCurveDHGroupCli());
        }
    }

    private CliLine generateMinSSLProtocolVersionCli() {

        CliLine cliLine = null;
        // The null checks decide the command type: deploying only gives a new value, deployed only
        // gives a reset to default, and both present gives an edit only when the versions differ.
        if (this.deployingObject != null && this.deployedObject == null){
            cliLine = new CliLine(0, "ssl server-version " + this.deployingObject.getMinSSLServerVersion().getSSlProtocolVersionName(),
                    CliLine.CommandType.NEW_OBJECT);
        }
        else if (this.deployedObject != null && this.deployingObject == null){
            //delete case, send set to default
            cliLine = new CliLine(0, "no ssl server-version ",
                    CliLine.CommandType.DELETE_OBJECT);
        }
        else if (this.deployedObject.getMinSSLServerVersion() != this.deployingObject.getMinSSLServerVersion()) {
            // Reached only when both objects exist; if either one were null, an earlier branch
            // would already have been taken.
            cliLine = new CliLine(0, "ssl server-version " + this.deployingObject.getMinSSLServerVersion().getSSlProtocolVersionName(),
                    CliLine.CommandType.EDIT_OBJECT);
        }

        return cliLine;
    }


    private CliLine generateDiffieHellmanCli() {

        return  new CliLine(0, "ssl dh-group " + this.deployingObject.getDiffieHellmanGroup().getSSLGroupName(),
                CliLine.CommandType.EDIT_OBJECT);

    }

    private CliLine generateEllipticalCurveDHGroupCli() {

        return  new CliLine(0, "ssl ecdh-group " + this.deployingObject.getEllipticalCurveDHGroup().getSSLGroupName(),
                CliLine.CommandType.EDIT_OBJECT);

    }

    private boolean isSSLCipherObjectsSetEmpty(DataSSLCipherSetting dataSSLCipherSetting){
        // A null setting, a null cipher collection and an empty collection all count as empty.
        if(null!= dataSSLCipherSetting && null != dataSSLCipherSetting.getSslCiphers()
                && !dataSSLCipherSetting.getSslCiphers().isEmpty()){
            return false;
        }
        return true;
    }


    private void triggerSSLCipherCliGeneration(DeltaCliRuntime deltaCliRuntime, SSLCipher deployedSSLCipher,
                                               SSLCipher deployingSSLCipher, ActionType actionType) {
        // A null side is passed through unresolved, so the generator receives null for a one-sided
        // CREATE or DEL.
        if (null != deployedSSLCipher) {
            deployedSSLCipher = deltaCliRuntime.resolveReferencedEntity(deployedSSLCipher, false);
        }
        if (null != deployingSSLCipher) {
            deployingSSLCipher = deltaCliRuntime.resolveReferencedEntity(deployingSSLCipher, true);
        }
        sslCipherCliGen = new SSLCipherCliGenerator(deployedSSLCipher, deployingSSLCipher,
                actionType);
        sslCipherCliGen.generateDeltaCliLines(deltaCliRuntime);
    }
}
