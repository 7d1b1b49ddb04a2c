package com.cisco.smx.eventing.engine.sharedbuffer;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.utils.SerializedEvList;

/**
 * Interface used to expose method for injecting events to the EvEngine
 */
public interface EvInjectorApi
{
  /**
   * injectEv
   *
   * @param ev Event to inject into processing
   * @return boolean true if the event was adopted and processed, false otherwise
   * @throws Exception on error condition
   */
  public boolean injectEv(Event ev) throws Exception;

  /**
   * injectEv - called to insert events directly into the event processing pipe
   *
   * @param ev SerializedEvList containing the events to insert directly into the processing pipeline
   * @throws Exception on error condition
   */
  public void injectEv(SerializedEvList ev) throws Exception;

}
