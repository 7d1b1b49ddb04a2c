/*
 * Writes each event taken from the reader's queue as a readable text block. Output is appended to
 * a capture file, or goes to standard output when no file is open. setCaptureFile must be called
 * before the thread starts, because run opens the file only once. run then pulls events with
 * getEvent until stop is set or it is interrupted, and closes the writer at the end. consumeEvent
 * formats each event through prettyPrint and flushes after every write.
 */
package com.cisco.smx.eventing.engine.ffconsumer;

import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.EvField;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a dummy capture file writer, that is used to demonstrate how to
 * consume events from an {@link EvManager}.
 *
 */
public class FlatFileConsumer extends EvEventReader<Event> {

    private static Logger logger = LoggerFactory.getLogger(FlatFileConsumer.class);

    private String _captureFile = null;
    /**
     * Stays null when no capture file is set or the file cannot be opened; consumeEvent then
     * prints to System.out instead.
     */
    PrintWriter _outputWriter = null;

    public FlatFileConsumer(String name) {
        super(name);
    }

    public void consumeEvent(Event obj) {
        if (_outputWriter != null) {
            logger.trace("WRITING TO FILE(" + name + "): " + obj.toString());
            _outputWriter.println(prettyPrint(obj));
            // Flushing after every event keeps the file current if the thread dies, at the cost of
            // one write per event.
            _outputWriter.flush();
        }
        else {
            logger.info("WRITING STDOUT");
            System.out.println(obj.toString());
        }
    }

    public String prettyPrint(Event ev) {

        StringBuffer sb = new StringBuffer();
        sb.append("event {\n");

        List<EvField> fieldList = ev.getAllFields();
        // Suppresses the separator before the first field, so the block never starts with a comma.
        boolean first = true;
        for (EvField field : fieldList) {
            if(!first)
                sb.append(",\n");
            sb.append("    ").append(field.getFieldName());
            sb.append("(").append(field.getId()).append(")=");
            sb.append(field.getDisplayString());
            first = false;
        }
        sb.append("\n}");
        return sb.toString();
    }

    public String getCaptureFile() {
        return _captureFile;
    }


    @Override
    public void run() {
        Event currentEvent = null;

        // The file name is read here only once, so a later setCaptureFile call does not change
        // where output goes.
        if (_captureFile != null) {
            try {
                // open for append = true
                FileOutputStream fos = new FileOutputStream(_captureFile, true);
                _outputWriter = new PrintWriter(fos);
            } catch (FileNotFoundException e) {
                logger.error("Error starting DummyConsumer. Capture file: " + _captureFile + " error: " + e.getMessage());
            }

        }

        while (!stop) {
            try {
                currentEvent = getEvent();
                // A null from getEvent is skipped, so the loop checks stop again on the next pass.
                if (currentEvent != null)
                    consumeEvent(currentEvent);
            } catch (InterruptedException e) {
                logger.error("Interrupt received in StoreWriter(stopping thread): " + e.getMessage(), getClass());
                break;
            }

        }

        if (_outputWriter != null) {
            // Closing the PrintWriter also closes the FileOutputStream it wraps.
            _outputWriter.close();
        }

        logger.info("DummyConsumer stopped.",getClass());
    }

    public void setCaptureFile(String captureFile) {
        _captureFile = captureFile;
    }

}
