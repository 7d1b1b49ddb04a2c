/*
 * Builds the XML request sent for a batch of device CLI commands and turns the XML reply back into
 * LinaCommandResponse objects. The command type selects the message shape on both sides. A CONFIG
 * reply becomes one summary response, and a SHOW reply becomes one response per returned cli
 * element. Marshalling and unmarshalling go through JibxXMLUtility. A CONFIG reply that does not
 * cast to its expected class is read again as an error list. A SHOW reply that unmarshals to null
 * is retried after removing one of two known text banners.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.ConfigFailureType;
import com.cisco.ngfw.messages.ErrorListType;
import com.cisco.ngfw.messages.ErrorType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.ShowDataType;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandAction;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandErrorAction;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandType;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse.LinaCommandStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinaMessageFormatter {

    private static Logger logger = LoggerFactory
        .getLogger(LinaMessageFormatter.class);

    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    public static String buildLinaCmdContent(final LinaCommandType cmdType, final LinaCommandAction configAction,
            final LinaCommandErrorAction errorAction, final List<String> cmds) {
        List<CliType> cliList = new ArrayList<CliType>(cmds.size());
        Integer i = 0;
        for (String cmd : cmds) {
            CliType cli = new CliType();
            // Ids count from zero in list order, so the commands ["show run", "show ver"] get ids
            // "0" and "1".
            cli.setId((i++).toString());
            // The CDATA markers become part of the command string itself, before the message is
            // marshalled.
            cli.setString(CDATA_START + cmd + CDATA_END);
            cliList.add(cli);
        }

        // CONFIG and SHOW receive the same action, error mode and cli list and differ only in
        // message type; any other command type yields null.
        switch (cmdType) {
            case CONFIG:
                ConfigDataType configData = new ConfigDataType();
                configData.setConfigAction(configAction.getValue());
                configData.setErrors(errorAction.getValue());
                configData.setCliList(cliList);

                return JibxXMLUtility.marshallConfigDataTypeMessage(configData);
            case SHOW:
                ShowDataType showData = new ShowDataType();
                showData.setConfigAction(configAction.getValue());
                showData.setErrors(errorAction.getValue());
                showData.setCliList(cliList);

                return JibxXMLUtility.marshallConfigDataTypeMessage(showData);

            default:
                break;
        }

        return null;
    }

    /**
     * CONFIG replies always produce a one-element list, SHOW replies a list that may be empty, and
     * any other type returns null.
     */
    public static List<LinaCommandResponse> parseLinaCmdResponse(final LinaCommandType cmdType, final String linaCmdResp) {
        List<LinaCommandResponse> cmdRespList = null;
        switch (cmdType) {
            case CONFIG:
                cmdRespList = parseShowCmdConfigResponse(linaCmdResp);
                break;

            case SHOW:
                cmdRespList = parseShowCmdShowResponse(linaCmdResp);
                break;

            default:
                break;
        }

        return cmdRespList;
    }

    /**
     * For configure:
     * <config-data config_action="configure" errors="stop">
     *      <description />
     * </config-data>
     *
     * <error-list >
     *     <error_data code="1000">
     *          <description></description>
     *      </error_data>
     * </error-list>
     *
     */
    public static List<LinaCommandResponse> parseShowCmdConfigResponse(final String linaCmdResp) {
        LinaCommandResponse cmdResp = new LinaCommandResponse();

        try {
            // If the reply unmarshals to another message class, this cast fails and the catch
            // below reads the same text as an error list. A null result becomes an ERROR response
            // rather than an exception.
            ConfigDataType configResponse = (ConfigDataType)JibxXMLUtility.unmarshallMessage(linaCmdResp, ConfigDataType.class);
            if (null == configResponse) {
                cmdResp.setStatus(LinaCommandStatus.ERROR);
                cmdResp.setResponse("Empty response packet from Lina");
            } else {
                cmdResp.setStatus(LinaCommandStatus.SUCCESS);
                cmdResp.setResponse(configResponse.getDescription().getString());
            }
        }catch(ClassCastException e) {
            ErrorListType errorList = (ErrorListType)JibxXMLUtility.unmarshallMessage(linaCmdResp, ErrorListType.class);

            List<ErrorType> errorTypeList = errorList.getErrorTypeList();
            // The status starts as ERROR and changes only in the config failure branch below.
            cmdResp.setStatus(LinaCommandStatus.ERROR);

            if(null != errorTypeList && errorTypeList.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for(ErrorType error : errorTypeList) {
                    // Each error adds its code and its description on separate lines, so code 1000
                    // with description "bad" adds "1000\nbad\n".
                    sb.append(error.getCode() + "\n" + error.getDescription().getString() + "\n");
                }
                cmdResp.setResponse(sb.toString());
            } else {
                StringBuilder errMessages = new StringBuilder();
                boolean isSuccessResponse  = false;
                boolean hasError = false;
                ConfigFailureType configFailure = errorList.getConfigFailure();
                // With a config failure instead, status turns to SUCCESS if any "info" entry
                // appears and no "error" entry does; both kinds add text.
                for(CliType cli : configFailure.getErrorInfoList()) {
                    // Entries of any other type add nothing. One "info" entry plus one "error"
                    // entry leaves the status at ERROR, with both texts joined without a
                    // separator.
                    if(cli.getType().equals("error")) {
                        hasError = true;
                        errMessages.append(cli.getString());
                    } else if(cli.getType().equals("info")) {
                        isSuccessResponse = true;
                        errMessages.append(cli.getString());
                    }
                }
                if(isSuccessResponse && !hasError) {
                    cmdResp.setStatus(LinaCommandStatus.SUCCESS);
                }
                cmdResp.setResponse(errMessages.toString());
            }
        }

        // The single response is wrapped in a list so callers handle CONFIG and SHOW results the
        // same way.
        List<LinaCommandResponse> cmdRespList = new ArrayList<LinaCommandResponse>(1);
        cmdRespList.add(cmdResp);

        return cmdRespList;
    }

    /**
     * For show commands:
     *
     * <show-data config_action="show" errors="stop">
     *      <cli id=“1” type=“error”>
     *                <![CDATA[ wr term
     *                                 Building configuration...
     *                                 Read-Only FileSystem]]
     *                <![CDATA[>
     *       </cli>
     *
     *       <cli id=“2” type=“error”>
     *                <![CDATA[ hostname 5585-216]]>
     *        </cli>
     *        <cli id=“3” type=“error”>
     *                <![CDATA[ write memory]]>
     *        </cli>
     *        <cli id=“3” type=“info”>
     *                <![CDATA[ version 9.9]]>  // In this message type is “info”
     *        </cli>
     *        <cli id=“4” type=“info”>
     *                <![CDATA[ sh ver]]>
     *        </cli>
     * </show-data>
     *
     */
    public static List<LinaCommandResponse> parseShowCmdShowResponse(final String linaCmdResp) {
        ShowDataType showResponse = null;

        try {
            showResponse = (ShowDataType) JibxXMLUtility.unmarshallMessage(linaCmdResp, ShowDataType.class);
            if(null == showResponse) {
                // A reply that unmarshals to null is retried only if it contains one of these two
                // banners, which formatResponse strips first.
                if(linaCmdResp.contains("INFO: Attempting Authentication test") ||
                   linaCmdResp.contains("Pairing supported on these interfaces:")) {
                    showResponse = formatResponse(linaCmdResp);
                }
            }
        } catch(ClassCastException e) {
            // A reply of another message class is only logged and falls through to the empty-list
            // return below.
            logger.error("Couldn't marshall incoming data to object: " +e );
        }

        if (null == showResponse) {
            // An unparsable reply yields an empty list, never null, so callers can iterate over
            // the result directly.
            return new ArrayList(0);
        }

        List<LinaCommandResponse> cmdRespList = new ArrayList<LinaCommandResponse>(showResponse.getCliList().size());
        for(CliType cli: showResponse.getCliList()) {
            LinaCommandResponse cmdResp = new LinaCommandResponse();
            cmdResp.setResponse(cli.getString());
            // Any type other than "error", including "info", maps to SUCCESS.
            cmdResp.setStatus(cli.getType().equals("error") ? LinaCommandStatus.ERROR : LinaCommandStatus.SUCCESS);

            cmdRespList.add(cmdResp);
        }

        return cmdRespList;
    }

    private static ShowDataType formatResponse(String linaCmdResp) {
        ShowDataType showResponse = null;
        String expressionToMatch;
        if(linaCmdResp.contains("INFO: Attempting Authentication test")) {
            // Without DOTALL each .* stays within one line, so only the banner line is matched.
            // For example, "INFO: Attempting Authentication test to IP address <x> (y)" followed
            // by XML on the next line leaves only the XML after removal.
            expressionToMatch = "INFO: Attempting Authentication test to IP address <.*> \\(.*\\)";
        } else if(linaCmdResp.contains("Pairing supported on these interfaces:")) {
            // (?m) lets ^ match at the start of any line, so the pairing banner is found even
            // after earlier lines.
            expressionToMatch = "(?m)^Pairing supported on these interfaces:.*";
        } else {
            expressionToMatch = "";
        }

        final String EMPTY_CHAR = "";
        final Pattern pattern = Pattern.compile(expressionToMatch);
        final Matcher m = pattern.matcher(linaCmdResp);
        if(m.find()) {
            // String.replace removes every occurrence of the trimmed matched text, not only the
            // first. In the else branch the pattern is empty and matches the empty string, so the
            // reply is left unchanged.
            linaCmdResp = linaCmdResp.replace(m.group(0).trim(), EMPTY_CHAR);
        }

        // The cleaned text is unmarshalled once more; if the result is still null, the caller
        // returns an empty list.
        showResponse = (ShowDataType) JibxXMLUtility.unmarshallMessage(linaCmdResp, ShowDataType.class);

        return showResponse;
    }
}
