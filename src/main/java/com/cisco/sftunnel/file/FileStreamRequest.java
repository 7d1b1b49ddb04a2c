package com.cisco.sftunnel.file;

import com.cisco.ngfw.utils.logger.LogUtil;
import com.cisco.sftunnel.message.TunnelData;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Message object for remote file query and download
 * 
 */
public class FileStreamRequest extends TunnelData {
	/**
	 * Each request is logged at debug level, including both file paths.
	 */
	static final Logger logger = LogUtil.getLogger(FileStreamRequest.class
			.getName());

	/**
	 * Construct a FileStreamerRequest message
	 * 
	 * @param timeout
	 *            The maximum time to complete task
	 * @param srcPeerUuid
	 *            The UUID of the source for the file transfer
	 * @param dstPeerUuid
	 *            The UUID of the destination for the file transfer
	 * @param srcFilePath
	 *            The file path on the source host
	 * @param dstFilePath
	 *            The file path on the destination host
	 */
	public FileStreamRequest(int timeout, String srcPeerUuid,
			String dstPeerUuid, String srcFilePath, String dstFilePath) {
		// The empty array is replaced below by a buffer sized to the finished request text.
		super(new byte[0]);
		StringBuffer message = new StringBuffer(256);
		message.append("ELASTIC_FSTREAM\n");
		message.append("{\n");
		message.append(String.format("    timeout %d;\n", timeout));
		message.append(String.format("    uuid_src %s;\n", srcPeerUuid));
		message.append(String.format("    uuid_dest %s;\n", dstPeerUuid));
		message.append(String.format("    stream_src %s;\n", srcFilePath));
		message.append(String.format("    stream_dest %s;\n", dstFilePath));
		// The NUL byte ends the text body and is included in the buffer size.
		message.append("}\0");
		logger.debug(String.format("FileStreamRequest: %s ", message.toString()));
		// The buffer is sized to the request text as encoded in the platform encoding.
		byte[] bytes = message.toString().getBytes();
		data = ByteBuffer.allocate(bytes.length);
		data.put(bytes);
	}

	/**
	 * Uses the timeout, both peer ids and both paths that are stored in the transfer info.
	 */
	public FileStreamRequest(FileTransferInfo info) {
		this(info.timeout, info.srcPeerUuid, info.dstPeerUuid,
			 info.srcFilePath, info.dstFilePath);
	}

}
