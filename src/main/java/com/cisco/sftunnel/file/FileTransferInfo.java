/*
 * Holds one file transfer between two peers: its timeout, the source and destination peer ids and
 * paths, and its progress (task id, status, retry count, last poll time). Task id and status start
 * at UNKNOWN until the protected setters change them. Status takes one of the int constants above.
 * The task-id, status and path accessors are synchronized on the object; the retry-count accessors
 * are not.
 */
package com.cisco.sftunnel.file;

public class FileTransferInfo {
	public final static int UNKNOWN = -1;
	public final static int COMPLETED = 0;
	public final static int FAILED = 1;
	public final static int IN_PROGRESS = 2;
	public final static int RETRYING = 3;

	int 	timeout;
	String	srcPeerUuid;
	String	dstPeerUuid;
	String	srcFilePath;
	String	dstFilePath;

	// status of the FileTransferInfo
	int 	taskId = UNKNOWN;
	int 	taskStatus = UNKNOWN;
	int 	retryCount = 0;
	long	lastPolled = 0;

	public FileTransferInfo(int timeout, String srcPeerUuid, String dstPeerUuid, String srcFilePath, String dstFilePath) {
		this.timeout = timeout;
		this.srcPeerUuid = srcPeerUuid;
		this.dstPeerUuid = dstPeerUuid;
		this.srcFilePath = srcFilePath;
		this.dstFilePath = dstFilePath;
	}

	public FileTransferInfo(int timeout, String srcPeerUuid, String dstPeerUuid, String filePath) {
		// Uses the same path for both source and destination.
		this(timeout, srcPeerUuid, dstPeerUuid, filePath, filePath);
	}

	public synchronized int getTaskId() {
		return taskId;
	}

	protected synchronized void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public synchronized int getTaskStatus() {
		return taskStatus;
	}

	protected synchronized void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}

	public synchronized String getSrcFilePath() {
		return srcFilePath;
	}

	public synchronized void setSrcFilePath(String srcPath) {
		this.srcFilePath = srcPath;
	}

	synchronized public String getDstFilePath() {
		return dstFilePath;
	}

	synchronized public void setDstFilePath(String dstPath) {
		this.dstFilePath = dstPath;
	}
	
	protected void incrementRetryCount() {
		retryCount++;
	}

	protected int getRetryCount() {
		return retryCount;
	}
}
