/*
 * Declares one hook that subclasses implement to set up physical interfaces; it may fail with
 * NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

public abstract class AbstractPhysicalInterfaceBootstrap {

    public abstract void bootstrapPhysicalInterface() throws NGFWApplicationException;

}
