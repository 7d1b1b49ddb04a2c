/*
 * Represents the 8-byte outer header of each tunnel message. It holds a 2-byte version, a 2-byte
 * service id and a 4-byte length of what follows the header, all big-endian. It can be read from a
 * buffer or stream, or built from values. getByteBuffer serialises the fields fresh on each call.
 */
package com.cisco.sftunnel.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TunnelHeader {
	short version;
	short serviceId;
	int length;

	public static final int SIZE = 2 * 2 + 4;

	public TunnelHeader(ByteBuffer buf) {
		// Consumes 8 bytes from the buffer's current position.
		this.version = buf.getShort();
		this.serviceId = buf.getShort();
		this.length = buf.getInt();
	}

	public TunnelHeader(short version, short id, int len) {
		this.version = version;
		this.serviceId = id;
		this.length = len;
	}

	public TunnelHeader(DataInputStream is) throws IOException {
		// DataInputStream reads big-endian, matching the layout getByteBuffer writes; a short
		// stream raises EOFException.
		version = is.readShort();
		serviceId = is.readShort();
		length = is.readInt();
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public short getServiceId() {
		return serviceId;
	}

	public void setServiceId(short serviceId) {
		this.serviceId = serviceId;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public byte[] getBytes() {
		return getByteBuffer().array();
	}

	public ByteBuffer getByteBuffer() {
		ByteBuffer buf = ByteBuffer.allocate(SIZE);
		buf.putShort(version);
		buf.putShort(serviceId);
		buf.putInt(length);
		buf.rewind();
		return buf;
	}

	@Override
	public String toString() {
		return String.format("service=%d length=%d",
				serviceId, length);
	}
}
