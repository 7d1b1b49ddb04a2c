package com.cisco.smx.eventing.event.capture;

import com.cisco.smx.eventing.engine.component.EvParser;
import com.cisco.smx.eventing.engine.component.EvPort;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.ssl.SMXSslContextFactory;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This class is the base class of all Event Capture classes. It can be used for
 * implementing event receipt through any mechanism including, but not limited
 * to, Unix Domain Sockets, TCP Sockets, UDP Sockets, ZeroMQ, etc.
 *
 * This is an abstract class that creates a framework for extending classes to
 * be able to faithfully implement event capture. Event capture is a
 * long-running process that creates Event objects from raw data and forwards
 * them down the pipeline for further processing. These objects run on their own
 * thread creating objects until they are stopped.
 *
 */
public abstract class EventCaptureServer extends EvParser {
  protected final static String clazz = EventCaptureServer.class.getName();
  private static Logger logger = LoggerFactory.getLogger(EventCaptureServer.class);

  private final String EVENT_CAPTURE_SERVER = "EventCaptureServer";

  /**
   * Public, static and not final, so any code can change these values for every capture server.
   */
  public static int PROTOCOL_VERSION = 1;

  /**
   * 10240 bytes, that is 10 KB, is the starting limit for every instance until
   * setMaxAcceptedBytesPerEvent changes it.
   */
  public static int DEFAULT_MAX_ACCEPTED_BYTES_PER_EVENT = 10240;
  // Default to 10K

  private SMXSslContextFactory sslContextFactory = null;
  private boolean sslEnabled = false;

  public SMXSslContextFactory getSslContextFactory() {
    return sslContextFactory;
  }

  public void setSslContextFactory(SMXSslContextFactory aSslContextFactory) {
    sslContextFactory = aSslContextFactory;
  }

  public boolean isSslEnabled() {
    return sslEnabled;
  }

  public void setSslEnabled(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }

  private int mMaxAcceptedBytesPerEvent = DEFAULT_MAX_ACCEPTED_BYTES_PER_EVENT;

  /**
   * Set the maximum accepted bytes per event
   *
   * @param maxAcceptedBytesPerEvent
   *          -- new maximum byte size
   */
  public void setMaxAcceptedBytesPerEvent(int maxAcceptedBytesPerEvent) {
    mMaxAcceptedBytesPerEvent = maxAcceptedBytesPerEvent;
  }

  /**
   * Getter for the maximum accepted bytes per event
   *
   * @return Maximum length of bytes accepted as valid events.
   */
  public int getMaxAcceptedBytesPerEvent() {
    return mMaxAcceptedBytesPerEvent;
  }

  protected AtomicLong mProgressIndicator = new AtomicLong();

  protected EventReceiver evReceiver = null;

  public EventCaptureServer(String name, EventReceiver evReceiver) {
    super(name);

    if (evReceiver == null) {
      throw new IllegalArgumentException("eventReceiver cannot be null");
    }

    this.evReceiver = evReceiver;
    // Configuring only one output port - do we need more?
    outputPortDescriptor = Port.PORT_OUT.ordinal();
  }

  public EventCaptureServer() {
    // This passes a null receiver, so the constructor always throws IllegalArgumentException.
    this("EventCaptureServer", null);
  }

  /**
   * @name getNextEvent
   *
   *       Protected method invoked by the event capture server process running in
   *       the run() method.
   *
   *       Method will block waiting for new events to become available and will
   *       return the new Event when there's one available.
   *
   * @return Event representing the event received from the originating device
   */
  protected abstract Event getNextEvent();

  @Override
  public void run() {
    // Clearing stop at the start lets a stopped server be run again.
    stop = false;
    Thread.currentThread().setName(EVENT_CAPTURE_SERVER);
    logger.info(Thread.currentThread().getName() + ": Event Capture Server Starting");
    try {
      while (stop == false) {
        Event cevt = getNextEvent();
        // A null from getNextEvent is skipped and the loop polls again, so implementations may
        // return null on timeout or bad input.
        if (cevt != null) {
          try {
            takeEvent(cevt, outputPortDescriptor);
          } catch (InterruptedException e) {
            logger.warn(clazz, name + ": Event Capture Service interrupted");
            // An interrupt while pushing stops the loop after the current pass instead of
            // propagating.
            setStop();
          }
        }
      }
    } finally {
      // The receiver is disconnected however the loop ends, including on an unchecked exception
      // from getNextEvent.
      evReceiver.disconnect();
    }
    logger.info(clazz, name + ": Event Capture Service exiting");
  }

  /**
   * Processes the control event
   *
   * @param fc
   *          the control event, which is ignored
   */
  protected void processControlEvent(Event fc) {
    logger.warn(clazz, "Ignoring unexpected CONTROL event received.");
    return;
  }

  @Override
  public boolean takeEvent(Event event, int portNumber) throws InterruptedException {
    // A receive time of zero or less is replaced with the current wall-clock time; a positive time
    // set earlier is kept.
    if (event.getRecvTime() <= 0) {
      event.setRecvTime(System.currentTimeMillis());
    }
    EvPort<Event> port = getPort(portNumber);
    if (port != null) {
      return port.push(event);
    } else {
      logger.error(clazz, "Invalid component port number " + portNumber + " passed to takeEvent method");
      // An unknown port is logged and the event dropped, with false returned rather than an
      // exception.
      return false;
    }
  }

  @Override
  public boolean supportsProgressMonitoring() {
    return true;
  }

  @Override
  public long getProgressIndicator() {
    return mProgressIndicator.get();
  }
}
