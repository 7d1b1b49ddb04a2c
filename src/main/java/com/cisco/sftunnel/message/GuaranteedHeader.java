/*
 * Wraps the 8-byte inner header of a guaranteed message in a ByteBuffer. The layout is a 2-byte
 * type at offset 0, a 4-byte session id at offset 2 and a 2-byte index at offset 6, in
 * ByteBuffer's default big-endian order. Each getter and setter moves to the field's offset, reads
 * or writes it, then rewinds. The buffer's position is therefore 0 between calls, which clone and
 * getByteBuffer rely on. The type is one of MESSAGE, ACK, RESET or SESSION.
 */
package com.cisco.sftunnel.message;

import com.cisco.ngfw.utils.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class GuaranteedHeader {
	static final Logger logger = LogManager.getLogger(GuaranteedHeader.class.getName());

	ByteBuffer buf;

	public static final int SIZE = 8;

	public static final short MESSAGE = 0;
	public static final short ACK = 1;
	public static final short RESET = 2;
	public static final short SESSION = 3;

	/**
	 * Reads exactly SIZE bytes; an end of stream before that raises an EOFException.
	 */
	public GuaranteedHeader(InputStream is) throws IOException {
		byte[] b = new byte[SIZE];
		new DataInputStream(is).readFully(b);
		buf = ByteBuffer.wrap(b);
	}
	
	public GuaranteedHeader(ByteBuffer buf) {
		byte[] b = new byte[SIZE];
		// Copies the next SIZE bytes out of the caller's buffer and advances its position by 8;
		// fewer than 8 remaining raises BufferUnderflowException.
		buf.get(b);
		this.buf = ByteBuffer.wrap(b);
	}

	public GuaranteedHeader(short type, int sessionId, short index) {
		// Fields are written in offset order 0, 2, 6, matching the positions the getters read.
		buf = ByteBuffer.allocate(SIZE);
		buf.putShort(type);
		buf.putInt(sessionId);
		buf.putShort(index);
	}
	
	public GuaranteedHeader clone() {
		// The duplicate starts at position 0 because every method rewinds, so the copying
		// constructor takes all 8 bytes into a new array and the clone does not share bytes with
		// this header.
		GuaranteedHeader gh = new GuaranteedHeader(buf.duplicate());
		return gh;
	}

	public boolean isMessage() {
		return getType() == MESSAGE;
	}

	public boolean isAck() {
		return getType() == ACK;
	}

	public boolean isReset() {
		return getType() == RESET;
	}

	public boolean isSession() {
		return getType() == SESSION;
	}

	public short getType() {
		buf.position(0);
		short type = buf.getShort();
		buf.rewind();
		return type;
	}

	public void setType(short type) {
		buf.position(0);
		buf.putShort(type);
		buf.rewind();
	}

	public String getTypeString() {
		switch(getType()) {
		case MESSAGE:
			return "MESSAGE";
		case ACK:
			return "ACK";
		case RESET:
			return "RESET";
		case SESSION:
			return "SESSION";
		default:
			// Values outside the four known types are shown with their number, e.g. type 7 gives
			// "UNKNOWN(7)".
			return "UNKNOWN(" + getType() + ")";
		}
	}

	public int getSessionId() {
		buf.position(2);
		int sessionId = buf.getInt();
		buf.rewind();
		return sessionId;
	}

	public void setSessionId(int id) {
		buf.position(2);
		buf.putInt(id);
		buf.rewind();
	}

	public short getIndex() {
		buf.position(6);
		short index = buf.getShort();
		buf.rewind();
		return index;
	}

	public void setIndex(short index) {
		buf.position(6);
		buf.putShort(index);
		buf.rewind();
	}

	public byte[] getBytes() {
		// Returns the backing array itself, so writing into it changes this header.
		return getByteBuffer().array();
	}

	public ByteBuffer getByteBuffer() {
		buf.rewind();
		return buf;
	}

	@Override
	public String toString() {
		return "[inner header " + Util.dumpData(buf.array()) + "]";
	}
}
