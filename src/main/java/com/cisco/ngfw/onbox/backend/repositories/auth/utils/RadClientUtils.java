package com.cisco.ngfw.onbox.backend.repositories.auth.utils;

import com.cisco.ngfw.onbox.exceptions.AAAIdentitySourceCommunicationException;
import com.cisco.ngfw.onbox.exceptions.AuthenticationRequestRejectException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * RadClientUtils is a util class containing helper methods for
 * parsing results of `radclient` command, obtaining InetAddress of resolved
 * destination, constructing `server:port` string and the Attribute-Value pair
 * strings RadClientUtils also contains static resource strings such as
 * Attributes that will be part of the input to `raclient` as well as Error
 * strings to be able to map raclient console output to various failures
 */

@Component
public class RadClientUtils {

    public static final String                 DEBUG_FLAG                            = "-x";
    public static final String                 TIMEOUT_FLAG                          = "-t";
    public static final String                 RETRY_FLAG                            = "-r";
    public static final String                 IPV4_FLAG                             = "-4";
    public static final String                 IPV6_FLAG                             = "-6";
    public static final String                 RAD_CLIENT_COMMAND                    = "/usr/bin/radclient";
    public static final String                 RAD_CLIENT_DEFAULT_COMMAND_TYPE       = "auth";
    public static final int                    THOUSAND                              = 1000;
    public static final int                    TIME_BUFFER_FOR_PROCESS               = (10 * 1000);
    public static final String                 IPV4_ATTRIBUTE                        = "Framed-IP-Address";
    public static final String                 IPV6_ATTRIBUTE                        = "Framed-IPv6-Address";
    public static final String                 USERNAME_ATTRIBUTE                    = "User-name";
    public static final String                 PASSWORD_ATTRIBUTE                    = "User-password";
    public static final String                 NAS_PORT_TYPE_ATTRIBUTE               = "NAS-Port-Type";
    public static final String                 SERVICE_TYPE_ATTRIBUTE                = "Service-Type";
    public static final String                 NAS_IP_ATTRIBUTE                      = "NAS-IP-Address";
    public static final String                 NAS_IPV6_ATTRIBUTE                    = "NAS-IPv6-Address";
    public static final String                 RAD_CLIENT_SERVICE_TYPE_DEFAULT_VALUE = "2";
    public static final String                 RAD_CLIENT_NAS_PORT_TYPE_DEFAULT_VALUE = "5";
    public static final String                 RAD_CLIENT_SHARED_SECRET_KEY_INCORRECT = "Shared secret is incorrect";
    public static final String                 RAD_CLIENT_NO_REPLY_FROM_SERVER       = "No reply from server";
    public static final String                 RAD_CLIENT_RECEIVED_ACCESS_REJECT     = "got Access-Reject";
    public static final String                 RAD_CLIENT_RECEIVED_ACCESS_ACCEPT     = "Received Access-Accept";
    public static final String                 RAD_CLIENT_SENT_ACCESS_ACCEPT         = "Sent Access-Request";
    public static final String                 RAD_CLIENT_PARSE_ERROR                = "Error parsing";
    public static final String                 RAD_CLIENT_NEW_SOCKET_ERROR           = "Can't add new socket";
    private static Logger                      logger                                = LoggerFactory.getLogger(
            RadClientUtils.class);

    public RadClientUtils() {

    }

    /**
     *
     * @param radClientCLIOutput
     * @return RadClientResponse
     *
     *         parseRadClineOutput parses the raw captured output via
     *         STDOUT/STDERR from the RadClient command. radClientCLIOutput[0]>
     *         Line read is "Sent Access-Request" implies authentication request
     *         succeeded hence status is set to success and we parse lines read
     *         in with compute AVPs in RadClientResponse.attributes map
     *         There can be more than one AVP in the output hence we store it as
     *         an ArrayList of Strings> which would correspond to the K in the
     *         RadClientResponse.attributes map radClientCLIOutput[0]> Line read
     *         is NOT "Sent Access-Request" implies authentication request
     *         failed, this could be either due to connecting to the Radius
     *         server or for other errors. sendFailedException parses the error
     *         message(s) and throw relevant exception(s) else if exception does
     *         not match hardcoded strings in sendFailedException then considers
     *         it generic failure outside of the control of the method return:
     *         RadClientResponse object and failed status implies
     * 
     *         // error details are captured in different exception messages that
     *         propagates to Auth Uuid Response handler to the UI
     * 
     */
    public RadClientResponse parseRadClientOutput(
            List<String> radClientCLIOutput) {
        // Status stays unset until the first output line is checked.
        RadClientResponse radClientResponse = new RadClientResponse();
        ArrayList<String> ciscoAvpList = new ArrayList<>();
        Map<String, ArrayList<String>> avpMap = new HashMap<>();

        // Null, empty or a null first line gives a null result, not a failed status, so callers
        // must handle null separately.
        if (radClientCLIOutput == null
                || radClientCLIOutput.size() == 0
                || radClientCLIOutput.get(0) == null) {
            return null;
        }

        // Success is decided only by the first line; a "Sent Access-Request" seen later in the
        // output counts as a failure.
        if (radClientCLIOutput.get(0).contains(RAD_CLIENT_SENT_ACCESS_ACCEPT)) {
            radClientResponse.setStatus(AuthenticationStatus.SUCCESSFUL);
            // Every line is scanned, including the first, so AVP lines anywhere in the output are
            // collected.
            for (String radClientCLILine : radClientCLIOutput) {
                if (radClientCLILine.contains("Cisco-AVPair")) {
                    String avpValue = getValueFromLine(radClientCLILine);
                    ciscoAvpList.add(avpValue);
                }
                // The same list is put under the same key on every pass, so the map always has the
                // key, even with an empty list when no AVP line appears.
                avpMap.put("Cisco-AVPair", ciscoAvpList);
            }
            radClientResponse.setAttributes(avpMap);

        } else {
            // Only lines before the first "Sent Access-Request" are gathered; the rest is ignored
            // when matching errors.
            Iterator iter = radClientCLIOutput.iterator();
            StringBuilder sb = new StringBuilder();
            while (iter.hasNext()) {
                String line = (String) iter.next();
                if (line.contains(RAD_CLIENT_SENT_ACCESS_ACCEPT)) {
                    break;
                }
                sb.append(line);
                sb.append(System.lineSeparator());
            }
            // This either throws or returns a FAILED response or null, so the success return below
            // is never reached from here.
            return sendFailedException(sb.toString());
        }
        return radClientResponse;
    }

    /**
     * Checks run in a fixed order and the first match wins; if output has both a secret error and
     * a no-reply message, the secret error is what is thrown.
     */
    private static RadClientResponse sendFailedException(String errorLines) {
        if (errorLines
                .contains(RAD_CLIENT_SHARED_SECRET_KEY_INCORRECT)) {

            throw new AuthenticationRequestRejectException(
                    "AAA.errorConnectingToRadiusIdentitySource");
        }
        else if (errorLines
                .contains(RAD_CLIENT_NO_REPLY_FROM_SERVER)) {

            throw new AAAIdentitySourceCommunicationException(
                    "AAA.errorConnectingToRadiusIdentitySource");
        }
        else if (errorLines
                .contains(RAD_CLIENT_RECEIVED_ACCESS_REJECT)) {
            // A plain reject is an expected result, not an error, so it returns FAILED with null
            // attributes instead of throwing.
            return new RadClientResponse(AuthenticationStatus.FAILED);
        }
        else if (errorLines
                .contains(RAD_CLIENT_PARSE_ERROR)) {
            throw new AuthenticationRequestRejectException(
                    "AAA.badCredentials");
        }
        else if (errorLines.contains(RAD_CLIENT_NEW_SOCKET_ERROR)) {
            throw new AAAIdentitySourceCommunicationException(
                    "AAA.errorConnectingToRadiusIdentitySource");
        }
        else {
            // generic RadClient failure message
            return null;
        }
    }

    /**
     * Returns "" when the line is not exactly one "Cisco-AVPair = ..." pair or has no quoted text.
     * A value holding '=' splits into more than two parts and so yields "". Example: Cisco-AVPair
     * = "shell:priv-lvl=15" yields "".
     */
    public static String getValueFromLine(String line) {
        String value = "";
        String[] keyValue = line.split("=");
        if (keyValue.length == 2
                && keyValue[0].trim().equals("Cisco-AVPair")) {
            line = keyValue[1].trim();
            if (line != null) {
                // Takes the text inside the first pair of double quotes and drops anything after
                // the closing quote.
                Pattern p = Pattern.compile("\"([^\"]*)\"");
                Matcher m = p.matcher(line);
                if (m.find()) {
                    value = m.group(1);
                }
            }
        }
        return value;
    }

    /**
     *
     * @param ip
     * @return boolean
     * @throws UnknownHostException
     *
     *         isResolvedHostIV4 confirms whether the host/ip address given is
     *         in IPV4 or IPV6 form.
     */
    public static boolean isResolvedHostIpv4(InetAddress ip)
            throws UnknownHostException {
        // Null and any other address type give false, so callers treat them like IPv6.
        if (ip != null) {
            if (ip instanceof Inet4Address)
                return true;
            else if (ip instanceof Inet6Address)
                return false;
        }
        return false;
    }

    /**
     *
     * @param ip
     * @return InetAddress
     * @throws UnknownHostException
     *
     *         getInetAddres() returns an InetAddress by resolving the ip string
     *         given.
     */
    public static InetAddress getInetAddress(String ip)
            throws UnknownHostException {
        if (null != ip) {
            // getByName may do a DNS lookup for a host name and throws UnknownHostException when
            // it cannot resolve.
            return InetAddress.getByName(ip);
        } else {
            return null;
        }
    }

    public static String getServerAndPort(String ip, int port,
            boolean isIpv4) {
        if (ip != null) {
            if (isIpv4) {
                return ip + ":" + port; // IPv4 host
            } else {
                return "[" + ip + "]:" + port; // IPv6 host
            }
        } else {
            logger.error("Unable to construct string due to no IP");
            return null;
        }
    }

    public static String constructAttributeValuePair(String attribute,
            String value) {
        if (attribute != null && value != null) {
            return attribute + "=" + value;
        } else {
            return null;
        }
    }

    /**
     * The secret goes into the argument list in plain text after decryption; a null key gives an
     * empty-string argument so the positions of the later arguments stay fixed.
     */
    public static String[] constructRadClientCommand(String serverIp,
            int authenticationPort, EncryptedString secretKey,
            boolean isServerIpv4, int timeout, int maxFailedAttempts) {

        ArrayList<String> radClientCommandParts = new ArrayList<>();
        // The argument order follows radclient usage: server, command type, secret, then options.
        String secret = null != secretKey ? EncryptionUtil.decrypt(secretKey.getEncryptedString()) : "";

        radClientCommandParts.add(RAD_CLIENT_COMMAND);
        radClientCommandParts.add(getServerAndPort(serverIp,
                authenticationPort, isServerIpv4));
        radClientCommandParts.add(RAD_CLIENT_DEFAULT_COMMAND_TYPE);
        radClientCommandParts.add(secret);
        radClientCommandParts.add(DEBUG_FLAG);
        radClientCommandParts.add(isServerIpv4 ? IPV4_FLAG : IPV6_FLAG);
        radClientCommandParts.add(TIMEOUT_FLAG);
        radClientCommandParts.add(Integer.toString(timeout));
        radClientCommandParts.add(RETRY_FLAG);
        radClientCommandParts.add(Integer.toString(maxFailedAttempts));

        // The list has exactly ten entries, so this array is filled in place and returned.
        String[] radClientCommandArray = new String[10];
        return radClientCommandParts.toArray(radClientCommandArray);
    }

    /**
     * Builds the attribute-value pair lines fed to radclient on stdin.
     */
    public String getRadClientCmdLineInput(String username,
            EncryptedString password, String sourceIpAVP,
            String nasIp, boolean isIpv4) {
        StringBuilder cmdLineInput = new StringBuilder();

        cmdLineInput = cmdLineInput.append(constructAttributeValuePair(
                USERNAME_ATTRIBUTE, quoteAttributeValue(username)));

        cmdLineInput = cmdLineInput.append('\n');

        // The password is sent quoted, so embedded quotes, backslashes and
        // line breaks are escaped.
        String passwordToSend = password.getEncryptedString();
        cmdLineInput = cmdLineInput.append(constructAttributeValuePair(
                PASSWORD_ATTRIBUTE, quoteAttributeValue(passwordToSend)));
        cmdLineInput = cmdLineInput.append('\n');
        cmdLineInput = cmdLineInput.append(constructAttributeValuePair(
                SERVICE_TYPE_ATTRIBUTE, RAD_CLIENT_SERVICE_TYPE_DEFAULT_VALUE));
        cmdLineInput = cmdLineInput.append('\n');
        cmdLineInput = cmdLineInput.append(constructAttributeValuePair(
                NAS_PORT_TYPE_ATTRIBUTE,
                RAD_CLIENT_NAS_PORT_TYPE_DEFAULT_VALUE));
        cmdLineInput = cmdLineInput.append('\n');
        // A null sourceIpAVP throws NullPointerException; an empty one leaves out the
        // framed-address line.
        if (!sourceIpAVP.equals("")) {
            cmdLineInput = cmdLineInput.append(sourceIpAVP);
            cmdLineInput = cmdLineInput.append('\n');
        }

        // The NAS address attribute has to match the server's address family.
        String nasAttribute = NAS_IP_ATTRIBUTE;
        if (!isIpv4) {
            nasAttribute = NAS_IPV6_ATTRIBUTE;
        }
        // A null nasIp makes constructAttributeValuePair return null, which StringBuilder adds as
        // the text "null".
        cmdLineInput = cmdLineInput.append(constructAttributeValuePair(
                nasAttribute, nasIp));
        cmdLineInput = cmdLineInput.append('\n');

        return cmdLineInput.toString();
    }

    /**
     * Escapes the backslash first in the same pass so added escapes are not escaped again, e.g.
     * a"b becomes "a\"b". Null stays null.
     */
    private static String quoteAttributeValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': quoted.append("\\\\"); break;
                case '"': quoted.append("\\\""); break;
                case '\n': quoted.append("\\n"); break;
                case '\r': quoted.append("\\r"); break;
                case '\t': quoted.append("\\t"); break;
                default: quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
