/*
 * Sends PJB function calls as form-encoded HTTP POSTs to pjb.cgi on the sensor URL and returns the
 * response body as a JSON string. Subclasses supply the HTTP Executor through getExecutor, which
 * post calls once per request. Post applies the shared headers from addCommonHeaders, then checks
 * the status code and looks for the login-redirect body. Each failure is logged with its details
 * and raised as a PerlSyncException carrying the same GENERAL.unknownError key, so the cause can
 * only be seen in the log.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import com.cisco.ngfw.onbox.exceptions.PerlSyncException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractPJBCommunicator implements PJBCommunicator {

    protected static final String PJB_CGI = "pjb.cgi";

    // sensor.url property passed with java system property
    @Value("#{systemProperties['sensor.url'] ?: 'http://localhost:8080/'}")
    protected String dcUrl;

    // cookie string sent with each request
    protected String cookieString;

    // sf_action_id sent with each request
    protected String sfActionId;

    private static Logger logger = LoggerFactory.getLogger(AbstractPJBCommunicator.class);

    /**
     * Called by post for every request; the returned Executor runs the built Request.
     */
    protected abstract Executor getExecutor();

    /**
     * Adds common headers to a request 1.Protocol version to HTTP 1.1 2.connect
     * and socket timeout to 1000000ms
     *
     * @param request the request whose headers are to be updated
     */
    protected void addCommonHeaders(Request request) {
        // Both timeouts are 1000000 ms, roughly 16.7 minutes. Origin echoes dcUrl and Cookie
        // carries cookieString unchanged; neither field is assigned in this class.
        request.version(HttpVersion.HTTP_1_1).connectTimeout(1000000).addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Origin", this.dcUrl).addHeader("Cookie", this.cookieString).socketTimeout(1000000);
    }

    /**
     * Post to PJB.CGI.
     *
     * @param functionName the function to be posted to
     * @param functionParameters the payload with the request
     * @throws PerlSyncException if something goes wrong.
     * @return the response string(a JSON string)
     */
    @Override
    public String post(String functionName, String functionParameters) throws PerlSyncException {
        String finalJson = null;
        Request request = Request.Post(this.dcUrl + PJB_CGI);
        addCommonHeaders(request);
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");

        // Missing or empty parameters are sent as [{}], an array holding one empty object.
        if (null == functionParameters || functionParameters.isEmpty()) {
            functionParameters = "[{}]";
        }

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("function", functionName));
        nameValuePairList.add(new BasicNameValuePair("parameters", functionParameters));
        nameValuePairList.add(new BasicNameValuePair("sf_action_id", this.sfActionId));
        // The three fields are URL-encoded into the body, matching the Content-Type header set
        // above.
        request.bodyForm(nameValuePairList);
        HttpResponse httpResponse;
        try {
            Response response = getExecutor().execute(request);
            httpResponse = response.returnResponse();

            final StatusLine statusLine = httpResponse.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            // Any status other than exactly 200, including other 2xx codes, counts as a failure.
            if (statusCode != 200) {
                final String errorTemplate = "SENSOR SERVER ERROR. POST request failed. \nStatus code %d . "
                        + " \nfunctionName %s. " + " \nfunctionParameters\n %s";
                logger.error(String.format(errorTemplate, statusCode, functionName, functionParameters));
                throw new PerlSyncException("GENERAL.unknownError");
            }

            finalJson = EntityUtils.toString(httpResponse.getEntity());

            // The server can answer with a 200 whose body is exactly this redirect object; only an
            // exact string match is caught, and it is treated as an authentication failure.
            if (finalJson.equals("{\"redirect_url\":\"/login.cgi\"}")) {
                final String errorString = "SENSOR SERVER ERROR. authentication failed";
                logger.error(errorString);
                throw new PerlSyncException("GENERAL.unknownError");
            }

        } catch (PerlSyncException e) {
            // Rethrown unchanged so the generic handler below neither wraps it a second time nor
            // logs it again.
            throw e;
        } catch (Exception ex) {
            final String errorTemplate = "SENSOR SERVER ERROR. POST request failed."
                    + "  functionName %s. " + " functionParameters %s";
            logger.error(String.format(errorTemplate, functionName, functionParameters), ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }

        if (finalJson != null) {
            logger.debug("Post request completed with response " + finalJson);
        }
        return finalJson;
    }
}
