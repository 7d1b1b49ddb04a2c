package com.cisco.smx.eventing.event.codec;

import com.cisco.smx.eventing.event.QueryRecord;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for record codecs; encodes into a per-thread reusable buffer and grows it whenever an
 * encode overflows.
 */
public abstract class Codec {

  private static Logger logger = LoggerFactory.getLogger(Codec.class);
  //The system property that handles the byte[] buffer size used by the Codec.
  public static final String BUFFER_SIZE_PROP_NAME = "smx.event.codec.bufferSize";

  // Start the byte[] buffer at 4k. The size is doubled whenever an encode runs out of space.
  static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

  //Holds the current buffer size for this codec
  private int bufferSize;

  //Thread local byte[] buffer. Used by encode().
  private ThreadLocal<byte[]> buffers;

  public Codec() {
    // An unparsable property value falls back to the 4k default; a zero or negative value is not
    // checked.
    String s = System.getProperty(BUFFER_SIZE_PROP_NAME, "" + DEFAULT_BUFFER_SIZE);
    try {
      bufferSize = Integer.parseInt(s);
    } catch (NumberFormatException nfe) {
      logger.warn("Unable to parse bufferSize property. The default buffer size will be used.");
      bufferSize = DEFAULT_BUFFER_SIZE;
    }

    // Each thread gets its own buffer, so concurrent encodes never share bytes; the size is read
    // when a thread first needs one.
    buffers = new ThreadLocal<byte[]>() {
      public byte[] initialValue() {
        return new byte[bufferSize];
      }
    };
  }

  public void setBufferSize(int newSize) {
    bufferSize = newSize;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public byte[] encode(QueryRecord e) throws IOException {
    try {
      byte[] buff = buffers.get();
      CodedOutputStream cos = CodedOutputStream.newInstance(buff);
      encode(cos, e);
      // Another thread may have grown bufferSize, so measure against this thread's buffer
      byte[] ret = new byte[buff.length - cos.spaceLeft()];
      System.arraycopy(buff, 0, ret, 0, ret.length);
      return ret;
    } catch (CodedOutputStream.OutOfSpaceException cce) {
      // Dropping this thread's buffer makes the retry allocate a new one at the doubled size, e.g.
      // 4096 -> 8192; the retry repeats until the record fits.
      buffers.remove();
      logger.warn("Updating codec buffer size " + (getBufferSize() * 2));
      setBufferSize(getBufferSize() * 2);
      return encode(e);
    }
  }

  public abstract QueryRecord decode(byte[] e) throws IOException;

  protected abstract boolean encode(CodedOutputStream cos, QueryRecord qr) throws IOException;
}
