package com.cisco.smx.eventing.engine.store;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This is a <code>FilenameFilter</code> that is designed to filter out
 * filenames whose filesnames is not a non-system or system event event
 * backlog archive.
 */
public class BacklogArchiveFilenameFilter
implements FilenameFilter
{
    /**
     * @see FilenameFilter#accept(File, String)
     */
    @Override
    public boolean accept(final File dir, final String name)
    {
        // Matching is against the bare file name only; the directory argument is ignored, so any
        // directory holding matching names yields them all.
        return Store.ARCHIVE_FILENAME_PATTERN.matcher(name).matches();
    }
}
