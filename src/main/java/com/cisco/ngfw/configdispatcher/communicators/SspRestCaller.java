/*
 * Sends JSON REST requests to one platform endpoint over HttpURLConnection and returns each
 * response body as a string. The constructors build a single base URL from protocol, address,
 * optional port and base path. The doGetApi, doPostApi and doPutApi wrappers all funnel into
 * invokeRest, which sets the fixed headers, writes any payload and reads the body. A status other
 * than 200 becomes an Exception whose message carries the status and the error body. That body is
 * flattened by convertAndFormatStreamToStr and formatSspError into "key : value" lines when it
 * parses as a JSON object.
 */
package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class SspRestCaller {
    private static Logger logger = Logger.getLogger(SspRestCaller.class);

    /**
     * setProtocol, setSspIp and setPort change only their own fields, because sspUrl is composed
     * once in the constructor; to move where requests go, sspUrl itself must be replaced with
     * setSspUrl.
     */
    private String protocol;
    private String sspIp;
    private String port = null;
    private String sspUrl = null;
    /**
     * Set to CD_TOKEN by the constructor and sent as the TOKEN header whenever non-empty; nothing
     * else in this class changes it.
     */
    private String token;
    private int tokenAttempts;

    private static final String MIME_TYPE = "application/json";
    private static final String ACCEPT_KEY = "Accept";
    private static final String CONTENT_TYPE = "Content-type";
    private static final String CD_HEADER = "FMC";
    private static final String CD_HEADER_VALUE = "true";
    private static final String CD_ONBOX_HEADER = "FTD-ONBOX";
    private static final String PROTO = "https";
    private static final String IP = "127.0.0.1";
    private static final String TOKEN = "TOKEN";
    /**
     * Used only when the ssp.tokenattempts property is absent.
     */
    private static final int tokAttDefault = 3;
    /**
     * Read timeout in milliseconds, used when the ssp.timeout property is absent.
     */
    private static final int timeout = 5000;
    /**
     * A 200 response whose body contains either of these substrings is still treated as a failure
     * by invokeRest.
     */
    private static final String AUTH_REQ = "Authorization required";
    private static final String AUTH_FAIL = "Authentication failed";
    private static final String LOGIN = "login";
    private static final String HTTPS = "https";
    private static final String CD_TOKEN = "CD";

    private static volatile SSLSocketFactory sspSocketFactory = null;
    private static final HostnameVerifier SSP_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSspIp() {
        return sspIp;
    }

    public void setSspIp(String sspIp) {
        this.sspIp = sspIp;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSspUrl() {
        return sspUrl;
    }

    public void setSspUrl(String sspUrl) {
        this.sspUrl = sspUrl;
    }

    public int getTokenAttempts() {
        return tokenAttempts;
    }

    public void setTokenAttempts(int tokenAttempts) {
        this.tokenAttempts = tokenAttempts;
    }

    /**
     * Sends one GET with the query "classId=fabricEthLan" using property-based settings and prints
     * the body, or prints null if the call threw.
     */
    public static void main(String[] arg) {
        SspRestCaller restCaller = new SspRestCaller();
        String response = null;

        try {
            response = restCaller.doGetApi("classId=fabricEthLan");
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println(response);

    }

    public SspRestCaller() {
        this(NgfwMgrPropUtil.getProperty("ssp.protocol", PROTO), NgfwMgrPropUtil.getProperty("ssp.ip", IP),
                NgfwMgrPropUtil.getProperty("ssp.port", ""), NgfwMgrPropUtil.getProperty("ssp.baseurl", ""));
        tokenAttempts = NgfwMgrPropUtil.getInt("ssp.tokenattempts", tokAttDefault);

    }

    public SspRestCaller(String protocol, String sspIp, String port, String baseUrl) {
        this.protocol = protocol;
        this.sspIp = sspIp;
        this.port = port;
        sspUrl = protocol + "://" + sspIp + ((null != port && !port.isEmpty()) ? (":" + port) : "") + (baseUrl != null ? baseUrl : "");
        token = CD_TOKEN;
        if (HTTPS.equals(this.protocol)) {
            trustEveryone();
        }
        logger.info("Trying to connect to SSP server");
    }

    private static void trustEveryone() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, new SecureRandom());
            sspSocketFactory = context.getSocketFactory();
        } catch (Exception e) {
            logger.error("Error while trusting everyone", e);
        }
    }

    /**
     * For any method other than PUT or POST, dn is appended as the query string; PUT and POST
     * always go to the bare sspUrl and ignore dn, carrying their data in payLoad instead. Returns
     * the whole body on a 200 that holds no authentication error text, otherwise throws.
     */
    public String invokeRest(String method, String dn, String payLoad, Map<String, String> additionalHeaders) throws Exception {
        URL url = null;
        HttpURLConnection conn = null;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;

        try {
            logger.debug("SSP method to be invoked: " + method);
            if (null != method && (method.equals("PUT") || method.equals("POST"))) {
                logger.trace("TO BE REMOVED : PUT merged json: " + payLoad);
                logger.debug("SSP URL : " + sspUrl);
                url = new URL(sspUrl);
            } else {
                logger.debug("SSP URL : " + sspUrl + "?" + dn);
                url = new URL(sspUrl + "?" + dn);
            }
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection && null != sspSocketFactory) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sspSocketFactory);
                ((HttpsURLConnection) conn).setHostnameVerifier(SSP_HOSTNAME_VERIFIER);
            }
            conn.setRequestMethod(method);
            // The timeout property is read again on every call, so a changed value applies to the
            // next request without rebuilding the caller.
            conn.setReadTimeout(NgfwMgrPropUtil.getInt("ssp.timeout", timeout));
            conn.setRequestProperty(ACCEPT_KEY, MIME_TYPE);
            conn.setRequestProperty(CONTENT_TYPE, MIME_TYPE);
            // Exactly one of the two marker headers is sent, both with value "true", chosen by
            // whether the launcher runs off-box.
            if (AppLauncher.isOffBox) {
                conn.setRequestProperty(CD_HEADER, CD_HEADER_VALUE);
            } else {
                conn.setRequestProperty(CD_ONBOX_HEADER, CD_HEADER_VALUE);
            }
            if (null != token && !token.isEmpty()) {
                conn.setRequestProperty(TOKEN, token);
            }

            // Applied after the fixed headers, and setRequestProperty replaces an existing value,
            // so a caller's key named Accept, Content-type or TOKEN overrides the default.
            if (null != additionalHeaders && !additionalHeaders.isEmpty()) {
                logger.trace("This request has additional headers");
                for (Entry<String, String> eachEntry: additionalHeaders.entrySet()) {
                    conn.setRequestProperty(eachEntry.getKey(), eachEntry.getValue());
                }
            }

            // A null or empty payload sends no request body at all, which is the case for every
            // GET made through doGetApi.
            if (null != payLoad && !payLoad.isEmpty()) {
                conn.setDoOutput(true);
                writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(payLoad);
                writer.flush();
                writer.close();
                // Nulled after closing so the finally block does not close it a second time.
                writer = null;
            }
            // getResponseCode sends the request if it has not gone yet; any code other than
            // exactly 200, including 201 or 204, is reported as an error.
            if (conn.getResponseCode() != 200) {
                // The platform returns error details in the response body
                StringBuilder fullErr = new StringBuilder("Error response from platform:"+ conn.getResponseMessage() + " errorcode: " + conn.getResponseCode() + "\n");
                // The error stream can be null, in which case only the status line is kept.
                fullErr.append(convertAndFormatStreamToStr(conn.getErrorStream()));
                logger.error("SSP Error : " + fullErr.toString().trim());
                throw new Exception (fullErr.toString().trim());
            }
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            int charRead = 0;
            char[] buffer = new char[1024];
            StringBuffer stringBuffer = new StringBuffer();
            // Copies the body in 1024-char chunks until read returns -1 at end of stream.
            while ((charRead = reader.read(buffer)) > 0) {
                stringBuffer.append(buffer, 0, charRead);
            }
            // A 200 response can still carry an authentication failure in its body, so the body
            // text itself becomes the exception message.
            if (stringBuffer.toString().contains(AUTH_REQ) || stringBuffer.toString().contains(AUTH_FAIL)) {
                throw new Exception(stringBuffer.toString());
            }

            return stringBuffer.toString();
        } catch (MalformedURLException e) {
            String urlSent = ("PUT".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) ? sspUrl : (sspUrl + "?" + dn);
            logger.error("MalformedURLException while sending request:"+ urlSent + ", method:" + method, e);

            logger.trace("payload:"+payLoad+", headers:"+additionalHeaders, e);
            StringBuilder fullErr = new StringBuilder("Error response from platform:"+ conn.getResponseMessage() + " errorcode: " + conn.getResponseCode() + "\n");
            fullErr.append(convertAndFormatStreamToStr(conn.getErrorStream()));
            logger.error("SSP Error : " + fullErr.toString().trim());
            throw new Exception (fullErr.toString().trim());
        } catch (IOException e) {
            String urlSent = ("PUT".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) ? sspUrl : (sspUrl + "?" + dn);
            logger.error("MalformedURLException while sending request:"+ urlSent + ", method:" + method, e);

            logger.trace("payload:"+payLoad+", headers:"+additionalHeaders, e);
            StringBuilder fullErr = new StringBuilder("Error response from platform:"+ conn.getResponseMessage() + " errorcode: " + conn.getResponseCode() + "\n");
            fullErr.append(convertAndFormatStreamToStr(conn.getErrorStream()));
            logger.error("SSP Error : " + fullErr.toString().trim());
            throw new Exception (fullErr.toString().trim());
        } finally {
            // Disconnecting on every path releases the connection even when an exception is
            // thrown.
            if (null != conn) {
                conn.disconnect();
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ee) {
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException ee) {
                }
            }
        }
    }

    /**
     * The argument is the query string appended to the base URL, not a full URL.
     */
    public String doGetApi(String url) throws Exception {
        return doGetApi(url, null);
    }

    public String doGetApi(String url, Map<String, String> additionalHeaders) throws Exception {
        return invokeRest("GET", url, null, additionalHeaders);
    }

    /**
     * For POST the url argument is not used by invokeRest; the request always goes to the base
     * URL.
     */
    public String doPostApi(String url, String payload) throws Exception {
        return doPostApi(url, payload, null);
    }

    public String doPostApi(String url, String payLoad, Map<String, String> addHeaders) throws Exception {
        return invokeRest("POST", url, payLoad, addHeaders);
    }

    /**
     * As with POST, the url argument is not used; only the payload and headers reach the server.
     */
    public String doPutApi(String url, String payload) throws Exception {
        return doPutApi(url, payload, null);
    }

    public String doPutApi(String url, String payLoad, Map<String, String> addHeaders) throws Exception {
        return invokeRest("PUT", url, payLoad, addHeaders);
    }

    /**
     * Decodes the stream as UTF-8 and closes it in finally even if reading fails; a null stream or
     * empty content yields "", and non-empty text is reformatted by formatSspError.
     */
    private String convertAndFormatStreamToStr(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            if (null != writer.toString() && !writer.toString().isEmpty()) {
                return formatSspError(writer.toString());
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Parses the text as a JSON object and emits one "key : value" line per entry, for example
     * {"code":"400","msg":"bad"} gives "code : 400" and "msg : bad" in HashMap order; "{}" gives
     * "", and text that is not a JSON object is returned unchanged plus a newline.
     */
    private String formatSspError(String errorStr) {
        StringBuilder errStrBld = new StringBuilder("");
        try {
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, String> resMap = mapper.readValue(errorStr, HashMap.class);
            if (null != resMap && !resMap.isEmpty()) {
                for (Entry<String, String> eachErr: resMap.entrySet()) {
                    errStrBld.append(eachErr.getKey() + " : " + eachErr.getValue() + "\n");
                }
            }
        } catch (Exception e) {
            errStrBld.append(errorStr + "\n");
        }
        return errStrBld.toString();
    }

}
