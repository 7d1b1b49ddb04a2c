/*
 * Locates the VariableDef/variables file under a package's policy objects directory and passes it,
 * together with the update type, to IPSVariablesParser. The work runs under a write lock with a
 * five minute timeout. A missing file and a parse IOException both surface as ApplicationException
 * with key "VAL.sruImportError".
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.sru.parser.IPSVariablesParser;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IPSVariablesProcessor {

    // Lock timeout
    private final long IPSVARIABLES_UPDATE_TIMEOUT = 300 * 1000; // 5 mins

    /**
     * Logger.
     */
    private static Logger logger = LoggerFactory.getLogger(IPSVariablesProcessor.class);

    /*
     * Parser objects
     */
    @Autowired
    IPSVariablesParser ipsVariablesParser;


    /**
     * Parse file in the package dir and create IPSVariables object.
     *
     * @param policyObjectsDir
     * @throws NGFWApplicationException
     */
    @WriteLock(timeout = IPSVARIABLES_UPDATE_TIMEOUT)
    public void processVariables(File policyObjectsDir, SRUUpdateType updateType)
            throws NGFWApplicationException {

        // The path is built by appending a "/"-separated suffix to the absolute directory path.
        File variablesFile = new File(policyObjectsDir.getAbsolutePath() + "/VariableDef/variables");
        if (!variablesFile.exists()) {
            logger.error("Unable to find intrusion variable " + variablesFile.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError");
        }
        try {
            // The update type goes to the parser, so the parser decides how the variables are
            // applied for each kind of update.
            ipsVariablesParser.parseFile(variablesFile.toURI(), updateType);
        }catch (IOException ioe) {
            // The IOException is logged with its stack trace before it is replaced, because
            // callers only receive the message key.
            logger.error("Unable to parse intrusion variables", ioe);
            throw  new ApplicationException("VAL.sruImportError");
        }
    }
}
