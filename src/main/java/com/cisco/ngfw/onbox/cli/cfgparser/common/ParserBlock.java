/*
 * Splits one CLI line on two levels: whitespace gives coarse tokens, and each coarse token is
 * split again on '(', ',' and ')', with those delimiters kept as tokens. curToken is the read
 * cursor; the consume methods move it and step to the next coarse token when the current one runs
 * out, leaving curToken null at end of line. Parsed results go into fixed 32-slot arrays indexed
 * by caller-chosen positions, and a sense flag records whether the line is positive or negated.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common;

import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class is a data carrier for the CLI tokens admitted by the parser. It contains a general purpose storage
 * mechanism where parsed data can be stored by the parser and later retrieved.
 *
 */

public class ParserBlock {

    private ParserRuntime<?> parserRuntime = null;

    String cliStr;

    StringTokenizer cliCmd;

    String coarseToken;

    StringTokenizer breakDown;

    String curToken;

    /**
     * Public and set by the caller after construction, not by the constructor.
     */
    public boolean bPacketTracerParsingEnabled = false;

    boolean sense;

    /**
     * Type codes accepted by getMaximumCapacity; there is no code for the long slots.
     */
    public static final int INTEGER = 0, STRING = 1, IPADDRESS = 2, OBJECT = 3;

    private static final int MAX_INT = 32;

    private static final int MAX_LONG = 32;

    private static final int MAX_STRING = 32;

    private static final int MAX_IP = 32;

    private static final int MAX_OBJ = 32;

    /**
     * Each slot array is indexed by the caller; an index outside 0..31 throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] intValues;

    long[] longValues;

    String[] stringValues;

    IPAddressType[] ipAddrValues;

    Object[] objectValues;

    private void init() {
        intValues = new int[MAX_INT];
        longValues = new long[MAX_LONG];
        stringValues = new String[MAX_STRING];
        ipAddrValues = new IPAddressType[MAX_IP];
        objectValues = new Object[MAX_OBJ];
    }

    public ParserBlock(String cliLine, ParserRuntime<?> parserRuntime) {
        this.parserRuntime = parserRuntime;
        init();
        parseBlock(cliLine);
    }

    private void parseBlock(String cliLine) {

        cliStr = cliLine;

        // The default delimiters are whitespace, so runs of spaces or tabs never produce empty
        // coarse tokens.
        cliCmd = new StringTokenizer(cliLine);

        try {
            // An empty or all-blank line ends here with both tokens null and breakDown never
            // created.
            coarseToken = cliCmd.nextToken();
        } catch (NoSuchElementException nsee) {
            curToken = null;
            coarseToken = null;
            return;
        }

        // With delimiters returned, "name(a,b)" yields "name", "(", "a", ",", "b", ")".
        breakDown = new StringTokenizer(coarseToken, "(,)", true);

        try {
            curToken = breakDown.nextToken();
        } catch (NoSuchElementException nsee) {
            curToken = null;
            coarseToken = null;
            return;
        }
    }

    public String getCLI() {
        return cliStr;
    }

    public void setSense(boolean value) {
        sense = value;
    }

    public boolean isYes() {
        return sense;
    }

    public String getCoarseToken() {
        return coarseToken;
    }

    public String getToken() {
        return curToken;
    }

    /**
     * Drops any unread pieces of the current coarse token. At end of line curToken becomes null,
     * but coarseToken keeps its old value.
     */
    public void consumeCoarseToken() {

        curToken = null;

        try {
            coarseToken = cliCmd.nextToken();
        } catch (NoSuchElementException nsee) {
            return;
        }

        breakDown = new StringTokenizer(coarseToken, "(,)", true);

        try {
            curToken = breakDown.nextToken();
        } catch (NoSuchElementException nsee) {
            curToken = null;
            coarseToken = null;
            return;
        }
    }

    /**
     * Moves to the next piece, or to the first piece of the next coarse token when the current one
     * is used up.
     */
    public void consumeToken() {
        try {
            curToken = breakDown.nextToken();
        } catch (NoSuchElementException nsee) {
            curToken = null;
            try {
                coarseToken = cliCmd.nextToken();
            } catch (NoSuchElementException nsee2) {
                return;
            }

            breakDown = new StringTokenizer(coarseToken, "(,)", true);

            try {
                curToken = breakDown.nextToken();
            } catch (NoSuchElementException nsee3) {
                curToken = null;
                coarseToken = null;
            }
        }
    }

    /**
     * An empty delimiter set makes nextToken return everything after the cursor, not counting
     * curToken. For "show version" at "show", breakDown is empty and cliCmd gives " version", so
     * the result is " version" with its leading space. Afterward curToken is null.
     */
    public String getRemainingString() {
        try {
            curToken = breakDown.nextToken("");
        } catch (NoSuchElementException nsee2) {
            curToken = null;
        }

        String cliRemainder = null;

        try {
            cliRemainder = cliCmd.nextToken("");
        } catch (NoSuchElementException nsee) {
        }

        if (curToken == null) {
            curToken = "";
        }

        if (cliRemainder == null) {
            cliRemainder = "";
        }

        cliRemainder = curToken + cliRemainder;

        curToken = null;

        return cliRemainder;
    }

    /**
     * Checks only for further coarse tokens; unread pieces inside the current coarse token are not
     * counted.
     */
    public boolean hasMoreTokens() {
        return cliCmd.hasMoreTokens();
    }

    public void setIntValue(int where, int value) {
        intValues[where] = value;
    }

    /**
     * The cast keeps the low 32 bits, so 4294967297L is stored as 1.
     */
    public void setIntValue(int where, long value) {
        intValues[where] = (int) value;
    }

    public int getIntValue(int where) {
        return intValues[where];
    }

    public void setLongValue(int where, long value) {
        longValues[where] = value;
    }

    public long getLongValue(int where) {
        return longValues[where];
    }

    public void setStringValue(int where, String s) {
        stringValues[where] = s;
    }

    public String getStringValue(int where) {
        return stringValues[where];
    }

    public void setIPAddress(int where, IPAddressType ip) {
        ipAddrValues[where] = ip;
    }

    public IPAddressType getIPAddress(int where) {
        return ipAddrValues[where];
    }

    public void setObject(int where, Object obj) {
        objectValues[where] = obj;
    }

    public Object getObject(int where) {
        return objectValues[where];
    }

    public ParserRuntime<?> getParserRuntime() {
        return parserRuntime;
    }

    /**
     * Any unknown type code returns 0.
     */
    public static int getMaximumCapacity(int type) {
        switch (type) {
            case INTEGER:
                return MAX_INT;

            case STRING:
                return MAX_STRING;

            case IPADDRESS:
                return MAX_IP;

            case OBJECT:
                return MAX_OBJ;
        }

        return 0;
    }
}
