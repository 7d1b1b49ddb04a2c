package com.cisco.ngfw.messages;

/**
 * This class abstracts the TC and CD command identifiers for the communication between CD and Lina
 */
public class LinaCommandTypes
{
    /**
     * These are command identifiers passed between CD and Lina; both sides must use the same
     * strings.
     */
    public static final String linaShowResponse       = "LinaShowResponse";
    public static final String linaShowCommand        = "LinaShowCommand";
}
