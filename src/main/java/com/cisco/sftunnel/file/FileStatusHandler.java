package com.cisco.sftunnel.file;

/**
 * When file transfer status has changed. This interface should be implemented
 * by the instance interested in receiving notices of status changes, register
 * the handler with the FileStreamer to receive the notifications
 */
public interface FileStatusHandler {
	/**
	 * Called for every status change of the given transfer, including the final completed or
	 * failed state.
	 */
	public void handleFileStatus(FileTransferInfo info);
}
