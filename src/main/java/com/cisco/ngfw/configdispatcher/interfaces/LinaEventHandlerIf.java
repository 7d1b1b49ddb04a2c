/*
 * Declares an event handler with a want-to-process check, a processing call and a reset.
 */
package com.cisco.ngfw.configdispatcher.interfaces;

public interface LinaEventHandlerIf {

    public void processEvents();
    public boolean wantToProcessEvent();
    public void reset();

}
