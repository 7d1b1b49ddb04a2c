/*
 * Runs ZeroMQ's built-in proxy on its own thread, forwarding messages both ways between a frontend
 * and a backend socket, with a capture socket that may be null.
 */
package com.cisco.ngfw.messagelayer;

import org.zeromq.ZMQ;

public class MsgLayerProxy extends Thread {
	private ZMQ.Socket m_frontend;
	private ZMQ.Socket m_backend;
	private ZMQ.Socket m_capture;
	
	public MsgLayerProxy (ZMQ.Socket frontend, ZMQ.Socket backend, 
		ZMQ.Socket capture) {
		m_frontend = frontend;
		m_backend = backend;
		m_capture = capture;
		
	}
	
	public void run() {
		// This is blocking system call, returns only on exceptions.
		ZMQ.proxy(m_frontend, m_backend, m_capture);
	}
}
