/*
 * Holds two fixed strings as one typed trigger parameter, which are read back by position through
 * getFirst and getSecond.
 */
package com.cisco.ngfw.configdispatcher.triggers;

/**
 * Two strings given to a trigger as one typed parameter, such as the node count and the message id
 * of a message delivery confirmation.
 */
public class StringPair {

    private final String first;
    private final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    @Override
    public String toString() {
        // Either part may be null, and concatenation then prints it as "null", for example (3,
        // null).
        return "(" + first + ", " + second + ")";
    }
}
