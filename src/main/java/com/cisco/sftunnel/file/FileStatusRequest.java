package com.cisco.sftunnel.file;

import com.cisco.sftunnel.message.TunnelData;

import java.nio.ByteBuffer;

/**
 * Message object for query file transfer status on remote host
 * 
 */
public class FileStatusRequest extends TunnelData {
	/**
	 * Construct a FileStatusRequest message.
	 * 
	 * @param taskId
	 *            The ID of the task to query
	 * @param peerUuid
	 *            The UUID of the remote host where the task was initiated
	 */
	public FileStatusRequest(int taskId, String peerUuid) {
		// The empty array is replaced at once by a buffer sized to the finished text.
		super(new byte[0]);
		StringBuffer message = new StringBuffer(100);
		message.append("FSTREAM_STATUS\n");
		message.append("{\n");
		message.append(String.format("    task_id %d;\n", taskId));
		message.append(String.format("    peer %s;\n", peerUuid));
		// The body ends with a NUL byte, and the buffer size counts it.
		message.append("}\0");
		// The buffer is sized in chars but filled with bytes in the platform encoding, so a
		// non-ASCII peer id would overflow it.
		data = ByteBuffer.allocate(message.length());
		data.put(message.toString().getBytes());
	}
}
