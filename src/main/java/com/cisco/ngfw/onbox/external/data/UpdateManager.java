/*
 * Base class for bootstrap components that read CSV data and run Perl functions on the device.
 * getReader opens a CSV from a filesystem path, falling back to a classpath resource.
 * fetchUsingProcessTaskHelper runs perl to call a named function, prints the result with
 * Data::Dumper, keeps the status lines and wraps them as a JSON-like string, and
 * convertJsonStrToObject reads errcode, errmess, stdout and stderr from that string into a
 * StatusObjectData, so callers pass the one's output to the other.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.StatusObjectData;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Joiner;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class UpdateManager extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(UpdateManager.class);

    /**
     * Passed as the timeout of every perl run below.
     */
    long TIMEOUT_SECOND = 7200000L;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    protected PJBCommunicator pjbCommunicator;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ConfigurationEntityService configurationEntityService;

    /**
     * A null location gives a null reader. A path that exists on disk is opened as a file; any
     * other is looked up with getResourceAsStream, and a missing resource there yields null, which
     * the InputStreamReader constructor rejects with NullPointerException.
     */
    protected CSVReader getReader(String fileLocation) throws FileNotFoundException {

        // If the fileLocation is null, return a null reader.
        if(fileLocation == null) {
            return null;
        }

        File inputFile = new File(fileLocation);
        if(inputFile.exists()) {
            return new CSVReader(new FileReader(fileLocation));
        }
        else {
            InputStreamReader inputStreamReader = new InputStreamReader(getClass().getResourceAsStream(fileLocation));
            return new CSVReader(inputStreamReader);
        }
    }

    /**
     * Delegates with a null parameter, so the function is called with no arguments.
     */
    protected String fetchUsingProcessTaskHelper(String functionName) throws TimeoutException {
        ArrayList<String> returnValues = new ArrayList<>();
        return fetchUsingProcessTaskHelper(functionName, null);
    }

    protected String fetchUsingProcessTaskHelper(String functionName, String parameter) throws TimeoutException {
        ArrayList<String> returnValues = new ArrayList<>();
        String perl = Utils.relocateFile("/usr/bin/perl");
        String methodName;
        if (parameter == null) {
            methodName = "print Dumper " + functionName + "()";
        } else {
            // escape characters that would end or interpolate inside a Perl double-quoted string
            String escapedParameter = parameter.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("$", "\\$").replace("@", "\\@");
            methodName = "print Dumper " + functionName + "(\"" + escapedParameter + "\")";
        }
        // -M loads each module before the -e expression runs.
        String perlCmd[] = {perl, "-MFlyLoader", "-MData::Dumper", "-e", methodName};

        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT_SECOND, true);

        if ( 0 == response.getExitCode() ) {
            logger.debug("Update completed: " + functionName);
            List<String> res = response.getResult();
            // Only lines naming one of the four status keys are kept; the Dumper header and braces
            // are dropped.
            for(String line : res) {
                if(line.contains("stderr") || line.contains("stdout") ||
                        line.contains("errmess") || line.contains("errcode"))   //filter out unnecessary lines in Dumper result
                    returnValues.add(line);
            }
        } else {
            // Exit code -3 marks a timeout and becomes TimeoutException; any other non-zero code
            // logs the output and returns null.
            if(-3 == response.getExitCode()) {
                logger.error("Time out exception had occured during installation of the update: " + response.getExitCode());
                throw new TimeoutException();
            } else {
                logger.error("Update failed: " + response.getExitCode());
                List<String> res = response.getResult();
                for(String line : res) {
                    logger.error("Output from failed task: " + line);
                }
                return null;
            }
        }

        //parsing the json into the structure needed by convertJsonStrToObject
        String json = Joiner.on(" ").join(returnValues);
        // Turns Perl hash arrows into JSON colons and wraps the joined lines under a data key, the
        // shape the JsonPath reads in convertJsonStrToObject expect.
        json = json.replaceAll("=>", ":");
        String returnJson = "{"+"data:{" + json + "}}";

        return returnJson;
    }

    /**
     * Any failure, whether a parse error, a missing key or a type mismatch, is wrapped in
     * PerlSyncException with GENERAL.unknownError.
     */
    protected StatusObjectData convertJsonStrToObject(String json) {
        try{
            Object obj = Configuration.defaultConfiguration().jsonProvider().parse(json);
            Integer errorcode = JsonPath.read(obj, "$.data.errcode");
            String returnmess = JsonPath.read(obj, "$.data.errmess");
            String stdout = JsonPath.read(obj, "$.data.stdout");
            String stderr = JsonPath.read(obj, "$.data.stderr");
            StatusObjectData statusObject = new StatusObjectData(errorcode, returnmess, stderr, stdout);
            return statusObject;

        } catch(Exception e) {
            throw new PerlSyncException("GENERAL.unknownError",e,new String[]{});
        }

    }
}
