/*
 * Base of client tasks: each gets a random UUID id when created and a last access time that
 * touchAccessTime refreshes, which a manager can compare with the clock to find idle tasks.
 */
package com.cisco.smx.reporting.query;

import java.util.UUID;

/**
 * A client's task held by a ClientRequestManager under its id until the client removes it or it
 * stays idle too long.
 */
public abstract class ClientTask {

	private final String _id = UUID.randomUUID().toString();
	/**
	 * Volatile, so a touch made on one thread is seen by another thread reading the time.
	 */
	private volatile long _accessTime = System.currentTimeMillis();
	private int _bufferSize;

	protected ClientTask(int bufferSize) {
		_bufferSize = bufferSize;
	}

	public String getID() {
		return _id;
	}

	public void touchAccessTime() {
		_accessTime = System.currentTimeMillis();
	}

	public long getAccessTime() {
		return _accessTime;
	}

	public int getBufferSize() {
		return _bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		_bufferSize = bufferSize;
	}

	/**
	 * Lets go of what the task holds strongly while it sits idle; the default holds nothing.
	 */
	public void softenResourceReference() {
	}
}
