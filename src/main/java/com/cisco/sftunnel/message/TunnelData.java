/*
 * Holds a message payload in a ByteBuffer whose capacity is the payload length. The payload can
 * come from a stream, a byte array, an existing buffer, a string, or a 4- or 2-byte integer. Some
 * readers use absolute indexes; getString and getInt move the buffer's position, and getRawData
 * rewinds it. clone shares the backing bytes through duplicate rather than copying them.
 */
package com.cisco.sftunnel.message;

import com.cisco.ngfw.utils.Util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TunnelData {
	static final Logger logger = LogManager.getLogger(TunnelData.class.getName());

	protected ByteBuffer data;

	protected TunnelData() {}
	
	public TunnelData(DataInputStream is, int len) throws IOException {
		if (len < 0)
			throw new IOException("Invalid data length " + len);
		// Reads exactly len bytes; a negative length is rejected before any read.
		data = ByteBuffer.wrap(readBytes(is, len));
	}

	private static byte[] readBytes(DataInputStream is, int len) throws IOException {
		// Starts with at most 8192 bytes and grows as data actually arrives, so a large claimed
		// length is not allocated up front. For example, len 20000 grows the array from 8192 to
		// 16384 to 20000.
		byte[] b = new byte[Math.min(len, 8192)];
		int off = 0;
		while (off < len) {
			// Grows only when the array is full, doubling but never past len.
			if (off == b.length)
				b = Arrays.copyOf(b, (int) Math.min((long) len, (long) b.length * 2));
			int n = is.read(b, off, b.length - off);
			// A stream that ends before len bytes arrive raises EOFException.
			if (n < 0)
				throw new EOFException();
			off += n;
		}
		return b;
	}

	public TunnelData(byte[] data) {
		this.data = ByteBuffer.wrap(data);
		this.data.rewind();
	}
	
	/*
	 * Use this constructor carefully, as the data buffer passed in may
	 * be modified after the TunnelData object is created. 
	 */
	public TunnelData(ByteBuffer data) {
		this.data = data;
		this.data.rewind();
	}

	public TunnelData(String data) {
		// Uses the platform default charset.
		byte[] bytes = data.getBytes();
		this.data = ByteBuffer.wrap(bytes);
		this.data.rewind();
	}

	public TunnelData(int data) {
		this(data, ByteOrder.BIG_ENDIAN);
	}

	public TunnelData(int data, ByteOrder bo) {
		this.data = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
		// The requested order applies only while the int is written; restoring the old order keeps
		// later reads such as getInt in the buffer's default order.
		ByteOrder temp = this.data.order();
		this.data.order(bo);
		this.data.putInt(data);
		this.data.order(temp);
		this.data.rewind();
	}

	public TunnelData(short data) {
		this(data, ByteOrder.BIG_ENDIAN);
	}

	public TunnelData(short data, ByteOrder bo) {
		this.data = ByteBuffer.allocate(Short.SIZE / Byte.SIZE);
		ByteOrder temp = this.data.order();
		this.data.order(bo);
		this.data.putShort(data);
		this.data.order(temp);
		this.data.rewind();
	}
	
	public TunnelData clone() {
		TunnelData d = new TunnelData(data.duplicate());
		return d;
	}

	public int length() {
		if (data == null)
			return 0;
		// Capacity, not remaining bytes, so the result does not depend on the current position.
		return data.capacity();
	}

	public String getString(int position) {
		return getString(position, length() - position);
	}

	public String getString(int position, int length) {
		data.position(position);
		// The relative get advances the position and throws BufferUnderflowException if fewer than
		// length bytes remain. Decoding uses the default charset.
		byte[] b = new byte[length];
		data.get(b);
		return new String(b);
	}

	public int getInt(int position) {
		data.position(position);
		return data.getInt();
	}

	public int getShort(int position, ByteOrder bo) {
		ByteOrder temp = data.order();
		data.order(bo);
		int retValue = getShort(position);
		// Restores the previous order so the temporary order does not affect later reads.
		if (temp != bo)
			data.order(temp);
		return retValue;
	}

	public int getShort(int position) {
		// An absolute read that leaves the position unchanged; the short is sign-extended into the
		// int, so 0xFFFF gives -1.
		return data.getShort(position);
	}

	public int getByte(int position) {
		// The byte is signed, giving -128 to 127.
		return data.get(position);
	}

	public ByteBuffer getRawData() {
		data.rewind();
		return data;
	}

	public byte[] getBytes(int position) {
		return getBytes(position, length() - position);
	}

	public byte[] getBytes(int position, int length) {
		// Only the end is checked against capacity; a negative position fails in the buffer's
		// absolute get.
		if(position + length > data.capacity())	
			throw new IndexOutOfBoundsException();
		byte[] out = new byte[length];
		int i;
		for(i = 0; i < length; i++) {
			out[i] = data.get(position + i);
		}
		return out;
	}

	public byte[] getBytes() {
		// Returns the whole backing array, which is also what write sends.
		return data.array();
	}

	@Override
	public String toString() {
		return Util.dumpData(data.array());
	}
}
