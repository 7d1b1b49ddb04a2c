/*
 * Wraps a spymemcached client for one memcached server, configured from the classpath resource
 * "/memcached/memcached.properties" when present, otherwise from the defaults below. The
 * constructor loads the settings and builds the client once. If the client cannot be created, the
 * field stays null and both operations quietly degrade: setKey returns false and getFromMemcached
 * returns null. Writes are sent without waiting for the server, while reads block for at most the
 * configured timeout.
 */
package com.cisco.ngfw.onbox.memcached;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.MemcachedClient;
import net.spy.memcached.spring.MemcachedClientFactoryBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NGFWMemcachedClientImpl implements NGFWMemcachedClient {

    /**
     * Null when the factory failed in the constructor; each method checks it before use.
     */
    private MemcachedClient client = null;

    private static Logger logger = LoggerFactory.getLogger(NGFWMemcachedClientImpl.class);

    private String server = "localhost";

    private int port = 11211;

    /**
     * Upper bound, in seconds, on how long getFromMemcached waits for a reply.
     */
    private int fetchKeyTimeout = 5;

    public NGFWMemcachedClientImpl () {

        Properties prop = new Properties();
        String propFileName = "/memcached/memcached.properties";

        try {
            InputStream inputStream = getClass().getResourceAsStream(propFileName);

            // A missing resource keeps the defaults; a present file must supply the port and
            // timeout keys, since parseInt on an absent property throws NumberFormatException,
            // which becomes a RuntimeException that aborts construction.
            if (inputStream != null) {
                prop.load(inputStream);
                server = prop.getProperty("memcached.server");
                port = Integer.parseInt(prop.getProperty("memcached.port"));
                fetchKeyTimeout = Integer.parseInt(prop.getProperty("memcached.getTimeoutInSeconds"));

                inputStream.close();
            }
        } catch (IOException | NumberFormatException e) {
            logger.error("unable to load properties file", e);
            throw new RuntimeException(e);
        }

        MemcachedClientFactoryBean clientFactory = new MemcachedClientFactoryBean();
        // With the defaults this yields "localhost:11211".
        clientFactory.setServers(String.format("%s:%s", server, port));
        try {
            // A failure here is only logged, so the object is still built, with a null client.
            client = (MemcachedClient) clientFactory.getObject();
        } catch (Exception e) {
            logger.error("unable to get connection to memcached ", e);
        }
    }

    @Override
    public boolean setKey(String keyToBePut, int expiryTimeInSeconds, final Object valueToBeSet) {
        boolean isSuccessful = false;

        if (client != null) {
            // The returned future is ignored, so true only means the request was issued, not that
            // the server stored the value.
            client.set(keyToBePut, expiryTimeInSeconds, valueToBeSet);
            isSuccessful = true;
        }

        return isSuccessful;
    }

    @Override
    public Object getFromMemcached(String keyToBeFetched) {
        Object objectToBeFetched = null;

        if (client != null) {
            try {
                Future<Object> future = client.asyncGet(keyToBeFetched);
                // A timeout, interrupt or failed fetch is logged and yields null, the same result
                // as a cache miss.
                objectToBeFetched = future.get(fetchKeyTimeout, TimeUnit.SECONDS);
            } catch (TimeoutException | InterruptedException | ExecutionException e) {
                logger.error("Could not retrieve from memcached: {}", e.getMessage());
            }
        }

        return objectToBeFetched;
    }

}
