/*
 * Singleton that turns batches of RestRequest messages into platform REST calls through one shared
 * SspRestCaller, writing each outcome back onto the same request object. handleRequest walks the
 * list in order and routes PUT and GET entries to their handlers, leaving other types untouched.
 * Failures never propagate from the handlers; they are recorded as an error code and string on the
 * request, so callers must inspect each entry afterwards. rollbackSsp fetches stored rollback
 * content for a transaction through Hibernate and PUTs it back.
 */
package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.messages.SspErrorsEnum;
import com.cisco.ngfw.messages.SspRestRequestResponse;
import com.cisco.ngfw.mysqltables.SspRollbackRecord;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class SspRestCommunicator {

    private static Logger logger = Logger.getLogger(SspRestCommunicator.class);

    /**
     * Created eagerly when the class loads; its constructor builds the caller from properties, so
     * those properties must be readable by first use.
     */
    private static final SspRestCommunicator sspCommunicator = new SspRestCommunicator();
    private SspRestCaller sspApi = null;

    private SspRestCommunicator() {
        logger.debug("SSP Rest communicator is initializing");
        sspApi = new SspRestCaller();
        logger.info("SSP Rest communicator initialisation complete");
    }

    public static SspRestCommunicator getInstance() {
        return sspCommunicator;
    }


    /**
     * Returns the same object it was given, with each entry's response or error fields filled in;
     * a null or empty list returns it unchanged.
     */
    public SspRestRequestResponse handleRequest(SspRestRequestResponse restReq) {
        List<RestRequest> restReqList = restReq.getRestrequestlist();
        if (null != restReqList && !restReqList.isEmpty()) {
            logger.info("restReqList size is:" + restReqList.size());
            for (RestRequest eachRequest : restReqList) {
                RestRequest.RestTypes reqType = eachRequest.getRequesttype();
                logger.debug("Rest request type:" + reqType);
                switch (reqType) {
                    case PUT:
                        handlePutRequest(eachRequest);
                        break;
                    case GET:
                        handleGetRequest(eachRequest);
                        break;
                    default:
                        break;
                }

            }
        }
        return restReq;
    }

    /**
     * An empty or missing urn is rejected with SSPERROR400 before any call is made. An empty
     * response maps to SSPERROR102, a SocketTimeoutException to SSPERROR101, and any other
     * exception to SSPGENERROR with the exception message.
     */
    public void handleGetRequest(RestRequest currentRequest) {
        String url = currentRequest.getUrn();
        if (null == url || url.isEmpty()) {
            currentRequest.setErrorCode(SspErrorsEnum.SSPERROR400.getErrorCode());
            currentRequest.setErrorString(SspErrorsEnum.SSPERROR400.getErrorString());
            return;
        }
        logger.debug("GET request URL : " + url);
        Map<String, String> addHeaderMap = currentRequest.getAdditionalheaders();
        try {
            String responseContent = "";
            // Both branches reach invokeRest; the header-less overload simply passes null, which
            // invokeRest treats the same as an empty map.
            if (null != addHeaderMap && addHeaderMap.size() > 0) {
                logger.trace("Additional headers passed : " + addHeaderMap.toString());
                responseContent = sspApi.doGetApi(url, addHeaderMap);
            } else {
                responseContent = sspApi.doGetApi(url);
            }
            if (null != responseContent && !responseContent.isEmpty()) {
                logger.trace("Response content for " + url + " : " + responseContent);
                currentRequest.setResponse(responseContent);
            } else {
                logger.error("Response for " + url + " is null");
                currentRequest.setErrorCode(SspErrorsEnum.SSPERROR102.getErrorCode());
                currentRequest.setErrorString(SspErrorsEnum.SSPERROR102.getErrorString());
            }
        } catch (SocketTimeoutException e) {
            logger.error("Exception on SSP GET", e);
            currentRequest.setErrorCode(SspErrorsEnum.SSPERROR101.getErrorCode());
            currentRequest.setErrorString(SspErrorsEnum.SSPERROR101.getErrorString());
        } catch (Exception e) {
            logger.error("Exception on SSP GET", e);
            currentRequest.setErrorCode("SSPGENERROR");
            currentRequest.setErrorString(e.getMessage());
        }
    }

    /**
     * No urn check is needed because PUT requests always go to the base URL and ignore the urn. An
     * empty response maps to SSPERROR100 and any exception to SSPGENERROR with its message; a null
     * or empty payload sends no body.
     */
    public void handlePutRequest(RestRequest currentRequest) {
        String url = currentRequest.getUrn();
        String payload = currentRequest.getRequest();
        Map<String, String> addHeaderMap = currentRequest.getAdditionalheaders();
        try {
            String responseContent = "";
            if (null != addHeaderMap && addHeaderMap.size() > 0) {
                logger.trace("Additional headers passed : " + addHeaderMap.toString());
                logger.trace("payload passed :" + payload);
                responseContent = sspApi.doPutApi(url, payload, addHeaderMap);
            } else {
                responseContent = sspApi.doPutApi(url, payload);
            }
            if (null != responseContent && !responseContent.isEmpty()) {
                logger.trace("PUT::Response content for " + url + " : " + responseContent);
                currentRequest.setResponse(responseContent);
            } else {
                logger.error("PUT::Response for " + url + " is null");
                currentRequest.setErrorCode(SspErrorsEnum.SSPERROR100.getErrorCode());
                currentRequest.setErrorString(SspErrorsEnum.SSPERROR100.getErrorString());
            }
        } catch (Exception ie) {
            logger.error("Exception on SSP PUT ", ie);
            currentRequest.setErrorCode("SSPGENERROR");
            currentRequest.setErrorString(ie.getMessage());
            ie.printStackTrace();
        }
    }

    /**
     * Sends the stored content as a PUT on a fresh RestRequest that has only its payload set; with
     * no record or no stored content nothing is sent. The outcome stays on that local request, so
     * a failure shows only in the logs.
     */
    public void rollbackSsp(Long transactionId) {
        try {
        // A null transactionId fails when unboxed into getIniConfig's long parameter, and is
        // caught and logged below.
        String iniConfig = getIniConfig(transactionId);
        RestRequest resReq = new RestRequest();
        if (null != iniConfig) {
            resReq.setRequest(iniConfig);
            getInstance().handlePutRequest(resReq);
        }
        } catch (Exception e) {
            logger.error("Exception occurred while doing the ssp rollback action", e);
        }
    }

    private String getIniConfig(long transactionId) {
        SspRollbackRecord sspRec = getRecordByTransactionId(transactionId);
        if (null != sspRec) {
            return sspRec.getRollbackContent();
        }
        return null;
    }

    /**
     * Opens a new Hibernate session for each lookup and binds the id as a long. uniqueResult
     * returns null when no row matches and throws when more than one does. The session is closed
     * in finally on every path; the method is protected so a subclass can replace the lookup.
     */
    protected SspRollbackRecord getRecordByTransactionId(long transactionId) {
        Session session = AppLauncher.getSessionFactory().openSession();
        SspRollbackRecord record = null;
        try {
            session.beginTransaction();
            Query query = session
                    .createQuery("from SspRollbackRecord where transactionId= :transactionId");
            query.setLong("transactionId", transactionId);
            record = (SspRollbackRecord) query.uniqueResult();
            session.disconnect();
            return record;
        } finally {
            session.close();
        }
    }
}
