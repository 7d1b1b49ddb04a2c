/*
 * Base for receivers that pull events from a ZeroMQ PULL socket; subclasses implement getNextEvent
 * on top of client. connect creates the context only if needed and opens a socket to
 * connectionString. disconnect closes the socket and destroys the context. waitForToken blocks on
 * the rate-limit token bucket. connectionString must be set before connect, and the bucket must be
 * set before waitForToken is used.
 */
package com.cisco.smx.eventing.event.capture;

import com.cisco.smx.eventing.common.ratelimit.BlockingTokenBucket;
import com.cisco.smx.eventing.event.Event;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public abstract class EventReceiver {

  private String _clazz = EventReceiver.class.getName();
  private static Logger logger = LoggerFactory.getLogger(EventReceiver.class);

  protected ZMQ.Socket client = null;
  private ZContext context = null;

  protected String connectionString;

  protected BlockingTokenBucket blockingTokenBucket;

  abstract public Event getNextEvent() throws IllegalAccessException, InstantiationException, UnknownHostException;

  public void connect() {
    if (context == null) {
      context = new ZContext();
    }
    logger.debug(_clazz, "ZeroMQ context is not null. Hence creating socket and setting properties.");
    // Each call creates a new socket; a linger of 0 makes close drop pending messages instead of
    // waiting on them.
    client = context.createSocket(ZMQ.PULL);
    client.setLinger(0L);
    client.connect(connectionString);
  }

  public void disconnect() {
    if (context != null) {
      try {
        client.close();
        context.destroy();
        // Resetting context to null lets a later connect build a fresh context and makes a
        // repeated disconnect do nothing.
        context = null;
        logger.debug(_clazz, "ZeroMQ context destroyed");
      } catch (Exception e) {
        logger.debug(_clazz, "Exception occurred while destroying ZeroMQ context:" + e.getMessage());
      }
    }

  }

  protected boolean waitForToken() {
    // Delegates to the bucket given through setBlockingTokenBucket; its result is passed back to
    // the subclass unchanged.
    return blockingTokenBucket.getToken();
  }

  public void setBlockingTokenBucket(BlockingTokenBucket blockingTokenBucket) {
    this.blockingTokenBucket = blockingTokenBucket;
  }

}
