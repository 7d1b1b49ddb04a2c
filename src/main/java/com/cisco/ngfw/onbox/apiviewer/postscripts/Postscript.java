/*
 * Base for per-entry postscripts; execute does nothing unless overridden.
 */
package com.cisco.ngfw.onbox.apiviewer.postscripts;

import com.cisco.ngfw.onbox.apiviewer.components.ApiEntry;

public abstract class Postscript {
    public void execute(ApiEntry apiEntry) {}
}
