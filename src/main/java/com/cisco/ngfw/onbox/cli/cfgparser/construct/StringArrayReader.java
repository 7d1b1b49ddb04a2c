/*
 * Serves a fixed array of CLI lines in order from an internal cursor, returning null once every
 * line has been read.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

public class StringArrayReader implements CliLineReaderIf {
    private String[] cliLines = null;
    private int index = 0;

    public StringArrayReader(String[] cliLines) {
        this.cliLines = cliLines;
    }

    @Override
    public String getNextLine() {
        if ((index < 0) || (index >= cliLines.length)) {
            return null;
        }

        String line = cliLines[index++];
        return line;
    }
}
