package com.cisco.smx.eventing.engine.ffconsumer;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.event.Event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binary file consumer captures incoming events as they arrive, in a file.
 * If the file exists, they are appended to it. The toBytes() method from each event
 * is used to get the data. Events must be flushed and closed. Each event starting with
 * a 4byte integer of the total length of the encoded event, next the encoded event data.
 * <br><br>
 * This "EvConsumer" is for dumping events to file in whatever order they arrive.
 * 
 */
public class BinaryFileConsumer extends EvEventReader<Event> {

    /**
     * Must be set before the thread runs; run() opens it only once at startup.
     */
    private String _captureFile = null;
    DataOutputStream _dos = null;
    private static Logger logger = LoggerFactory.getLogger(BinaryFileConsumer.class);

    /**
     * Constructs a consumer instance. Please call
     * {@link #setCaptureFile(String)} to set name of file for which the
     * events will be appended.
     * <br><br><b>Note: </b>Events are appended each time, to previously saved events in the file if it already exists.
     * @param name Name to assign to EvEventReader
     */
    public BinaryFileConsumer(String name) {
        super(name);
    }

    /**
     * Each record is a 4-byte big-endian length followed by the encoded bytes, the layout
     * loadEvents reads back. When no file is open, events are dropped without notice.
     */
    public void consumeEvent(Event obj) throws IOException {
        byte[] bytes = null;
        if (_dos != null) {
            logger.trace("WRITING TO FILE(" + name + "): " + obj.toString());
            bytes = obj.toBytes();
            _dos.writeInt(bytes.length);
            _dos.write(bytes, 0, bytes.length);
            // Flushing after every event keeps the file readable up to the last complete record if
            // the process dies.
            _dos.flush();
        }
    }

    /**
     * Load events from a file
     * @param filename -- it could be any file that exist, any readable file, or any file that is
     * accessible with ClassLoader.getResourceAsStream() which works for jar that have all required
     * classes.
     * @return vector of Event instances
     * @throws IOException
     */
    public static Vector<Event> loadEvents(String filename) throws IOException {
        Vector<Event> eventList = new Vector<Event>();
        // A single record larger than this 20480-byte buffer cannot be read and throws on read.
        byte[] buffer = new byte[20480];
        File file = new File(filename);
        InputStream fis = null;
        // A path on disk takes precedence over a classpath resource of the same name.
        if (file.exists() && file.canRead()) {
        	fis = new FileInputStream(filename);        
        }
        else {
        	// failed with natural path, try with ClassLoader that is needed when running from jar
        	// ideally we should check file.exists() and ClassLoader.getResource(filename) != null and
        	// then branch based on checking whether file exists at the ClassLoader.getResource(filename).getPath()
        	fis = BinaryFileConsumer.class.getClassLoader().getResourceAsStream(filename);
        }
        // If neither source exists, fis is null and the first read fails with an exception.
        DataInputStream dis = new DataInputStream(fis);

        try {            
            // An empty input throws EOFException here, since only later reads catch it.
            int length = dis.readInt();
            while (length != -1) {
                if (length > 0) {
                    // A record cut short by the end of the stream ends loading early with the
                    // events read so far.
                    try {
                        dis.readFully(buffer, 0, length);
                    } catch (EOFException ex) {
                        logger.error("Error parsing event file invalid length.");
                        return eventList;
                    }
                    // Copied to an exactly sized array because the codec decodes the whole array
                    // and the buffer is reused.
                    byte[] temparray = new byte[length];
                    System.arraycopy(buffer, 0, temparray, 0, length);
                    // The first byte of the encoded event selects the codec used to decode it.
                    CodecManager.ObjectType objectType = CodecManager.ObjectType.getObjectType(temparray[0]);
                    eventList.add((Event)objectType.getCodec().decode(temparray));
                }
                try {
                    length = dis.readInt();
                } catch (EOFException ex) {
                    // End of stream after a whole record is the normal end of the loop.
                    length = -1;
                }
            }


        }
        finally {
            if (dis != null)
                dis.close();
        }
        return eventList;
    }

    /**
     * Gets the name of the physical file in which the events will be dumped.
     * @return name of the file if it was set, or null
     */
    public String getCaptureFile() {
        return _captureFile;
    }

    @Override
    public void run() {
        Event currentEvent = null;

        // If the file can't be opened the thread still runs and drains events, discarding them.
        if (_captureFile != null) {
            try {
                // open for append = true
                FileOutputStream fos = new FileOutputStream(_captureFile, true);
                _dos = new DataOutputStream(fos);
            } catch (FileNotFoundException e) {
                logger.error("Error starting BinaryFileConsumer. Capture file: " + _captureFile + " error: " + e.getMessage());
            }
        }
        else {
            logger.error("Configure file for BinaryFileConsumer");
        }

        while (!stop) {
            try {
                currentEvent = getEvent();
                if (currentEvent == null)
                    continue;
                try {
                    consumeEvent(currentEvent);
                } catch (IOException e) {
                    logger.error("Error consuming event. Capture file: " + _captureFile + " error: " + e.getMessage());
                    // A write failure ends the thread; the stream is still closed below.
                    break;
                }
            } catch (InterruptedException e) {
                logger.error("Interrupt received in StoreWriter(stopping thread): " + e.getMessage(), getClass());
                break;
            }

        }

        if (_dos != null) {
            try {
                _dos.close();
            } catch (IOException e) {
                logger.error("Error closing binary file: " + _captureFile + " message: " + e.getMessage());
            }
        }

        logger.info("BinaryFileConsumer stopped.",getClass());
    }

    public void setCaptureFile(String captureFile) {
        _captureFile = captureFile;
    }

}
