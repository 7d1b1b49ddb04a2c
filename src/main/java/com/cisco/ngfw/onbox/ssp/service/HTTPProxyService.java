/*
 * Fetches the HTTP proxy settings from the chassis for BaseService, as the HTTPProxy model, the
 * HTTPProxySvc form or raw JSON. After Spring builds the bean, initialize registers the model type
 * and its converter. Each fetch then gets a Retrofit repo, executes one call and returns the
 * response body. The two merge-related hooks refuse use by throwing.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.cisco.ngfw.onbox.ssp.models.HTTPProxySvc;
import com.cisco.ngfw.onbox.ssp.repos.HttpProxyRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HTTPProxyService extends BaseService<HTTPProxy, HTTPProxySvc> {

    public static final String PLATFORM_PREFIX = "http://";

    @Autowired
    RetrofitUtils retrofitUtils;

    /**
     * Runs after injection, so the mapper and converter factory are set before any fetch decodes
     * an HTTPProxy response.
     */
    @PostConstruct
    public void initialize() {
        sspObjectMapper.registerType(HTTPProxy.class);
        createConverterFactory(HTTPProxy.class, HTTPProxySvc.class);
    }

    /**
     * Requested from retrofitUtils on every fetch, with responses decoded through
     * ngfwJsonConverter.
     */
    private HttpProxyRepo getHttpProxyRepo() {
        return retrofitUtils.getRetrofit(HttpProxyRepo.class, HTTPProxy.class,
                ngfwJsonConverter, true);
    }

    @Override
    protected HTTPProxy getObjectImpl() throws IOException {
        return retrofitUtils.execute(getHttpProxyRepo().getObject()).body();
    }

    @Override
    protected HTTPProxySvc getSSPObjectFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getHttpProxyRepo().getSSPObjectFromChassis()).body();
    }

    @Override
    protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getHttpProxyRepo().getJsonNodeFromChassis()).body();
    }

    /**
     * Distinguished name of the chassis object this service reads.
     */
    @Override
    public String getDnOfSSPObject() {
        return "sys/call-home/httpproxy";
    }

    /**
     * Throws ApplicationException with key VAL.invalidUsage, naming the method and this class, so
     * callers get an error instead of a merge level.
     */
    @Override
    public Integer getSSPConfigMergeLevel() {
        throw new ApplicationException("VAL.invalidUsage",
                new String[]{"getSSPConfigMergeLevel", getClass().getSimpleName()});
    }

    /**
     * Refuses use in the same way as getSSPConfigMergeLevel, naming this method instead.
     */
    @Override
    public String getSSPOtherKeysToReplace() {
        throw new ApplicationException("VAL.invalidUsage",
                new String[]{"getSSPOtherKeysToReplace", getClass().getSimpleName()});
    }
}
