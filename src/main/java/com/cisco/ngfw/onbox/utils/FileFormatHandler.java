/*
 * Base for SAX handlers: subclasses implement DefaultHandler callbacks and gather entries that
 * get() returns until reset() starts over. Callers set the file name before each parse so the
 * callbacks can read it through getFileName().
 */
package com.cisco.ngfw.onbox.utils;

import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns the parsed files into entries of type T, collected across files until
 * {@link #reset()}.
 *
 * @param <T> type of the entries
 */
public abstract class FileFormatHandler<T> extends DefaultHandler {

    /**
     * This is null until setFileName is called and holds only the latest value.
     */
    private String fileName;

    /**
     * @return the entries collected so far
     */
    public abstract List<T> get();

    /**
     * Starts a new collection of entries.
     */
    public abstract void reset();

    /**
     * @return the name of the file being parsed
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
