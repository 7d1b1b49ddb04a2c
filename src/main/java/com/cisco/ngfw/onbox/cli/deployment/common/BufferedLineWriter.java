/*
 * Wraps a Writer in a BufferedWriter and counts every line written, so callers can report the
 * total. Closing it also closes the wrapped writer.
 */
package com.cisco.ngfw.onbox.cli.deployment.common;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

public class BufferedLineWriter implements Closeable {
    private BufferedWriter bw;
    private int writtenLineCount = 0;

    public BufferedLineWriter(Writer out) {
        this.bw = new BufferedWriter(out);
    }

    public void writeLine(String line) throws IOException {
        bw.write(line);
        // The line ends with the platform line separator, as BufferedWriter.newLine writes it.
        bw.newLine();
        writtenLineCount++;
    }

    public int getWrittenLineCount() {
        return writtenLineCount;
    }

    @Override
    public void close() throws IOException {
        bw.close();
    }
}
