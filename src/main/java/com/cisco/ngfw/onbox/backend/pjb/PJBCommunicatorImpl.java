/*
 * Uses the base class's HTTP post with a real client; login and logout make no request and always
 * report true.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import org.apache.http.client.fluent.Executor;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PJBCommunicatorImpl extends AbstractPJBCommunicator {

    private static Logger logger = LoggerFactory.getLogger(PJBCommunicatorImpl.class);

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected Executor getExecutor() {
        // Builds a client with default settings on every call, and post calls this once per
        // request, so each request runs on its own client.
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        Executor executor = Executor.newInstance(httpClient);
        return executor;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean logout() {
        // NO LOGOUT implementation
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean login() {
        return true;
    }

}
