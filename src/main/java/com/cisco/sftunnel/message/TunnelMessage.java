/*
 * A tunnel message is an outer TunnelHeader, an optional GuaranteedHeader and a payload. On the
 * wire they appear in that order, and the outer length counts the guaranteed header's 8 bytes plus
 * the payload. Whether a guaranteed header is present is not marked in the bytes, so the reader
 * must pass bGuaranteed. acked and sentTime are in-memory bookkeeping and are never written.
 */
package com.cisco.sftunnel.message;

import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class TunnelMessage {
	static final Logger logger = LogUtil.getLogger(TunnelMessage.class.getName());

	TunnelHeader header;
	GuaranteedHeader gHeader;
	TunnelData data;

	boolean acked = false;
	long sentTime;
	
	public TunnelMessage(TunnelHeader header, TunnelData data) {
		this(header, null, data.clone());
	}
	
	public TunnelMessage(TunnelHeader header, GuaranteedHeader gHeader, TunnelData data) {
		this.header = header;
		// The guaranteed header is copied, so later changes to the caller's header leave this
		// message unchanged.
		this.gHeader = gHeader != null ? gHeader.clone() : null;
		this.data = data.clone();
	}

	public TunnelMessage(short serviceId, TunnelData data) {
		// Version is 1, and the length counts only the payload because there is no guaranteed
		// header.
		this.header = new TunnelHeader((short)1, serviceId, data.length());
		this.data = data.clone();
	}
	
	public TunnelMessage(short serviceId, TunnelData data, int sessionId, short sequence) {
		// The length includes the inner header; for example, a 12-byte payload gives 20.
		this.header = new TunnelHeader((short)1, serviceId, data.length() + GuaranteedHeader.SIZE);
		this.gHeader = new GuaranteedHeader(GuaranteedHeader.MESSAGE, sessionId, sequence);
		this.data = data.clone();
	}

	public TunnelMessage(DataInputStream is) throws IOException {
		this(is, false);
	}

	public TunnelMessage(DataInputStream is, boolean bGuaranteed) throws IOException {
		header = new TunnelHeader(is);
		if (bGuaranteed) {
			gHeader = new GuaranteedHeader(is);
			// The payload length is the outer length minus 8; an outer length below 8 gives a
			// negative value, which TunnelData rejects with IOException.
			data = new TunnelData(is, header.getLength() - GuaranteedHeader.SIZE);
		} else {
			data = new TunnelData(is, header.getLength());
		}
	}
	
	public TunnelMessage clone() {
		GuaranteedHeader clonedGHeader = null;
		TunnelData clonedData = null;
		if (gHeader != null)
			clonedGHeader = gHeader.clone(); 
		if (data != null)
			clonedData = data.clone();
		// The outer header object is shared with the clone, not copied.
		return new TunnelMessage(header, clonedGHeader, clonedData);
	}

	public TunnelHeader getHeader() {
		return header;
	}

	public void setHeader(TunnelHeader header) {
		this.header = header;
	}

	public GuaranteedHeader getGuaranteedHeader() {
		return gHeader;
	}

	public void setGuaranteedHeader(GuaranteedHeader gh) {
		// Adds the 8 bytes only when no guaranteed header was present, so replacing one leaves the
		// length unchanged; setting null does not subtract them.
		if (gHeader == null) {
			header.setLength(header.getLength() + GuaranteedHeader.SIZE);
		}
		gHeader = gh;
	}

	public boolean isGuaranteed() {
		return gHeader != null;
	}

	public TunnelData getData() {
		return data;
	}

	public void setData(TunnelData data) {
		this.data = data;
	}
	
	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}
	
	public long getSentTime() {
		return this.sentTime;
	}
	
	public void setAcked(boolean acked) {
		this.acked = acked;
	}
	
	public boolean isAcked() {
		return this.acked;
	}

	public void write(OutputStream outputStream) throws IOException {
		outputStream.write(getHeader().getBytes());
		if(gHeader != null)	
			outputStream.write(getGuaranteedHeader().getBytes());
		// Writes the payload's entire backing array.
		outputStream.write(getData().getBytes());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[header ");
		sb.append(header.toString());
		sb.append("]");

		if (isGuaranteed()) {
			sb.append(gHeader.toString());
			sb.append(String.format(" (session %d type %s)",
					gHeader.getSessionId(),
					gHeader.getTypeString()));
		}

		sb.append(" [data ");
		sb.append(data.length());
		sb.append(" bytes");
		sb.append("]");
		// sentTime is 0 until setSentTime is called.
		sb.append(" sent at " + getSentTime());
		return sb.toString();
	}
}
