package com.cisco.ngfw.onbox.apiviewer.components;

import com.cisco.ngfw.onbox.apiviewer.postscripts.Postscript;

/**
 * Class to store name and {@link Postscript} wrapper
 */
public class PostscriptEntry {
    /**
     * Both fields are public and mutable, and neither is set by any constructor.
     */
    public String name;
    public Postscript postscript;
}
