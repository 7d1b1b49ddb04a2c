/*
 * Lists listener classes in the order they should be notified first at startup.
 */
package com.cisco.ngfw.onbox;

import java.util.List;

public interface  NgfwAppStartupListenerPriorityDescriptor {

    List<Class<? extends NgfwApplicationStartupListener>> prioritySequence();
}
