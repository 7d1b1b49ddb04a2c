package com.cisco.smx.eventing.engine.store;

import java.util.StringTokenizer;

/**
 * This class is designed to allow an applicite to extract various
 * components from an event backlog filename.  Use {@link BacklogArchiveFilenameFilter}
 * to find valid backlog archive filenames.
 */
public class BacklogArchiveFilenameTokenizer
implements Comparable<BacklogArchiveFilenameTokenizer>
{
    private String _filename;
    private String _date;
    private String _time;
    private long   _deviceId  = Long.MIN_VALUE;
    private boolean _isSystemEventArchive = false;

    /**
     * Constructor.
     * @param filename must be a validly formatted backlog archive filename.
     * @throws IllegalArgumentException if the filename cannot be tokenized.
     */
    public BacklogArchiveFilenameTokenizer(final String filename)
    {
        _filename = filename;

        // Underscore and dot both split, so "e_42_<date>_<name>.tar..." yields prefix, device id,
        // date and time as the first four tokens; any suffix tokens after them are ignored.
        final StringTokenizer stok = new StringTokenizer(filename, "_.", false);
        try
        {
            String token = stok.nextToken();
            // Any prefix other than "s" counts as a non-system-event archive; the prefix itself is
            // not checked to be "e".
            _isSystemEventArchive = "s".equals(token);

            token = stok.nextToken();
            // A non-numeric device id throws NumberFormatException, which the catch below turns
            // into IllegalArgumentException.
            _deviceId = Long.parseLong(token);

            token = stok.nextToken();
            _date = token;

            token = stok.nextToken();
            _time = token;

        }
        catch (final Exception ex)
        {
            // Missing tokens (NoSuchElementException) and bad numbers end up here alike; the cause
            // is not kept.
            throw new IllegalArgumentException(
                    "Invalid event backlog archive filename \"" + filename + "\"");
        }
    }

    /**
     * @return the filename.
     */
    @Override
    public String toString()
    {
        return _filename;
    }

    /**
     * @return the date portion of the filename.
     */
    public String getDate()
    {
        return _date;
    }

    /**
     * @return the time portion of the filename.
     */
    public String getTime()
    {
        return _time;
    }

    /**
     * @return the device id portion of the filename.
     */
    public long getDeviceId()
    {
        return _deviceId;
    }

    /**
     * @return true if this is a system-event-archive.
     */
    public boolean isSystemEventArchive()
    {
        return _isSystemEventArchive;
    }

    /**
     * Hash and equality rest on the full filename only, so two names that differ just in suffix
     * are distinct even when every parsed field matches.
     */
    @Override
    public int hashCode()
    {
        return _filename.hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null) return false;
        if (obj == this) return true;

        if (!(obj instanceof BacklogArchiveFilenameTokenizer)) return false;

        final BacklogArchiveFilenameTokenizer other = (BacklogArchiveFilenameTokenizer) obj;

        return _filename.equals(other._filename);
    }

    /**
     * @see Comparable#compareTo(Object)
     * This method sorts newest date/time to oldest date/time.
     */
    @Override
    public int compareTo(final BacklogArchiveFilenameTokenizer other)
    {
        // newest date/time sort first so we need to reversed the date/time comparisons...

        int result = other._date.compareTo(_date);
        // Date and time are compared as strings, so chronological order holds only while both use
        // fixed-width, most-significant-first digits.
        if (result == 0)
        {
            result = other._time.compareTo(_time);
            if (result == 0)
            {
                // With equal date and time, a system-event archive sorts after a non-system one.
                if (other._isSystemEventArchive != _isSystemEventArchive)
                {
                    result = other._isSystemEventArchive ?  1 : -1;
                }
                else
                {
                    // Ties on date, time and kind return 0 even for different device ids, so this
                    // order is not consistent with equals.
                    result = 0;
                }
            }
        }

        return result;
    }

}
