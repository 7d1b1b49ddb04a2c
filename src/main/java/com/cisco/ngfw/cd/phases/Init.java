/*
 * Validates a requested deployment before it proceeds. Each show command output stored in the
 * context under SHOW_COMMANDS_RESPONSE_MAP is parsed by a parser chosen by its command text. The
 * checksum from the show checksum output is then compared with the Lina delta checksum in the
 * deployment DB. In the same DB pass the deployment type is read, and an SSP FTD HA deploy without
 * an ssp_config table is downgraded to a normal deployment in both the context and the DB. A
 * mismatch or a DB failure stores the FTD_LN_003 error code and message in the context and fails
 * the phase.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.Exceptions.ShowParserException;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.parsers.ParseOutput;
import com.cisco.ngfw.cd.parsers.ShowChecksumOutput;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *  This phase initializes the deployment by confirming if a valid deployment is requested:
 *  the checksum parsed from Lina's show output is verified against the Deployment DB delta checksum.
 */
public class Init extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(Init.class);

    @Override
    public boolean phaseExecute() {
        DeploymentContext context = getDeploymentContext();
        logger.info("Executing Init..");
        boolean status = false;
        try{
            // Any exception, such as a parse error, a missing map or a missing checksum entry, is
            // logged with the transaction id and fails the phase instead of propagating.
            status = determineDeployVariables(context);
        }catch (Exception exp){
            logger.error("Error while determining deploy variables for deployment with transaction id " +
                    context.getTransactionId(), exp);
            return false;
        }
        return status;
    }

    /**
     *
     * @param context DeploymentContext
     * @return whether the checksum validation passed
     * @throws ShowParserException if a show command response cannot be parsed
     */
    private boolean determineDeployVariables(DeploymentContext context) throws ShowParserException {
        // The unchecked cast assumes an earlier step stored a String-to-String map under this key.
        // A missing key gives null, which throws when the loop iterates it; phaseExecute catches
        // that.
        return parseshowResponseMap((Map<String, String>) context.get("SHOW_COMMANDS_RESPONSE_MAP"), context);

    }

    private boolean parseshowResponseMap(Map<String,String> showResponseMap, DeploymentContext context) throws ShowParserException {

        Map<String, ParseOutput> parseOutputMap = new HashMap<>();
        for(Map.Entry<String,String> eachCliEntry : showResponseMap.entrySet()){
            String cli = eachCliEntry.getKey();
            // The parser is picked by the command text, and its result is stored under the same
            // text.
            ShowParser showParser = ShowParser.getParser(cli);
            parseOutputMap.put(cli, showParser.parse(eachCliEntry.getValue()));
        }

        // The cast requires the parser for "show checksum" to return a ShowChecksumOutput. Without
        // that entry, scOutput is null, the next call throws, and phaseExecute fails the phase.
        ShowChecksumOutput scOutput = (ShowChecksumOutput) parseOutputMap.get("show checksum");
        return linaChecksumAndPackageValidityTest(scOutput.getChecksum(), context);
    }

    /**
     * Confirms that the delta checksum stored in the Deployment DB matches the
     * delta checksum retrieved from Lina
     *
     * @param checksum Delta checksum retrieved from Lina
     * @param context DeploymentContext
     * @return true if the deployment should be allowed to continue
     *         false if deployment should not continue
     */
    private boolean linaChecksumAndPackageValidityTest(String checksum, DeploymentContext context) {
        // The two flags separate three outcomes: a match (true, true), a mismatch with a working
        // DB (false, true), and a DB failure (false, false). Only the middle case calls
        // updateDeploymentAsFailed below.
        boolean checkSumMatch = true; // start by assuming checksum match for uninterrupted operation
        boolean dbConnectionStatus = true; // Assume connection is success
        boolean status = true;
        logger.debug("Received Checksum from Lina:" + checksum);
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
        String dbName = Util.relocate(context.getPolicyDbPath());
        boolean hasSSPTablecontent = false;
        try {
            if (ddb.connect(dbName)) {
                logger.debug("Lina Checksum from Deployment Db:" + ddb.getLinaDeltaChecksum());
                // Both checksums are sanitized before they are compared, while the error text
                // shows the raw values.
                String umCS = StringUtils.sanitize(ddb.getLinaDeltaChecksum());
                String linaCS = StringUtils.sanitize(checksum);
                try {
                    deployType = EnumeratedDeploymentTypes.valueOf(StringUtils.sanitize(ddb.getDeploymentTypeFromMultiDeviceDeployTable()));
                } catch (Exception e) {
                    // the DB may hold no known deployment type; keep NORMAL_DEPLOYMENT then
                    logger.warn("could not find deployType from DB. Falling back to NORMAL_DEPLOYMENT");
                }
                if (!umCS.equals(linaCS)) {
                    checkSumMatch = false;
                    String errorContent = "Checksum from DB '" + ddb.getLinaDeltaChecksum() + "' does not match retrieved checksum '" + checksum + "'";
                    logger.error(errorContent);
                    context.put("errorCode", FTDErrorsEnum.FTD_LN_003.getErrorCode());
                    context.put("errorString", FTDErrorsEnum.FTD_LN_003.getErrorString() + " : " + errorContent);
                }
                // This check runs even after a checksum mismatch. Without the ssp_config table,
                // the type is downgraded in the context and written back to
                // multi_device_deploy_type, so later DB reads also see NORMAL_DEPLOYMENT.
                if (deployType == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY) {
                    hasSSPTablecontent = ddb.doesTableExist("ssp_config");
                    logger.debug("SSP Table content found in deploy DB: " + hasSSPTablecontent);
                    if (!hasSSPTablecontent) {
                        logger.debug("No SSP table content found, hence setting to NORMAL_DEPLOYMENT type");
                        context.setDeploymentType(EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT);
                        ddb.updateQuery("multi_device_deploy_type", "deployment_type", EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.toString());
                    }
                }
            } else {
                // A failed connect is turned into a SQLException so it takes the same error path
                // as a failing query. Other runtime exceptions are not caught here and reach
                // phaseExecute after disconnect runs.
                throw new SQLException();
            }
        } catch (SQLException e) {
            checkSumMatch = false;
            dbConnectionStatus = false;
            String errorContent = "DB Path/Connection Failure due to " + e.getMessage();
            logger.error(errorContent, e);
            context.put("errorCode", FTDErrorsEnum.FTD_LN_003.getErrorCode());
            context.put("errorString", FTDErrorsEnum.FTD_LN_003.getErrorString() + " : " + errorContent);
            status = false;
        } finally {
            ddb.disconnect();
        }
        // A DB failure has already set status to false and the error in the context, so
        // updateDeploymentAsFailed is added only for a real mismatch with a working DB.
        if (checkSumMatch) {
            logger.debug("Lina Checksum and Checksum from DB matched for ");
        } else {
            if (dbConnectionStatus) {
                // That means DB connection is sucess and checksum did not match
                DeploymentHelper.updateDeploymentAsFailed(context);
                status = false;
            }
        }
        return status;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        // Only consults DeploymentHelper.shouldIgnoreEvent; this phase takes no further action on
        // any event.
        DeploymentHelper.shouldIgnoreEvent(Phases.INIT.toString(), msg);
    }
}
