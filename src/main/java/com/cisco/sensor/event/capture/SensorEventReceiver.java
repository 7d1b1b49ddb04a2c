/*
 * Accepts TCP connections from the sensor and turns the framed blocks they send into generic
 * Events, one block per getNextEvent call. connect opens the listener and must run before
 * getNextEvent or getLocalPort. getNextEvent accepts a sender only when none is open, reads one
 * block, skips blocks that hold no connection event, and parses the rest with the shared
 * ConnectionEventParser. The sender socket and its stream are kept between calls. Closing them on
 * end of stream or a bad block makes the next call wait for a new sender, and disconnect closes
 * both sender and listener.
 */
package com.cisco.sensor.event.capture;

import com.cisco.sensor.event.parse.ConnectionEvent;
import com.cisco.sensor.event.parse.ConnectionEventParser;
import com.cisco.sensor.event.parse.InvalidDataFormatException;
import com.cisco.sensor.event.parse.SfEventBlockData;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.capture.EventReceiver;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the sensor's framed event blocks (4-byte type, 4-byte big-endian length, data) over
 * TCP, one sender at a time, and turns each connection event block into an Event.
 */
public class SensorEventReceiver extends EventReceiver {

	private static Logger logger = LoggerFactory.getLogger(SensorEventReceiver.class);

	private final String host;
	private final int port;
	private final ConnectionEventParser connectionEventParser = new ConnectionEventParser();
	private ServerSocket serverSocket = null;
	private Socket sender = null;
	private DataInputStream input = null;

	public SensorEventReceiver(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Listens on the host and port for a sender.
	 */
	@Override
	public void connect() {
		try {
			// The listener has a backlog of 1 and is bound to the given address only. Port 0 lets
			// the system pick a port, which getLocalPort then reports.
			serverSocket = new ServerSocket(port, 1, InetAddress.getByName(host));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot listen on " + host + ":" + port, e);
		}
	}

	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Waits for the next block; returns null when the sender closed its connection, or sent a bad
	 * block (the connection is then dropped) or a block that is no connection event.
	 */
	@Override
	public Event getNextEvent() throws IllegalAccessException, InstantiationException, UnknownHostException {
		try {
			// A null input means no sender is connected; accept blocks until one connects.
			if (input == null) {
				sender = serverSocket.accept();
				input = new DataInputStream(sender.getInputStream());
			}
			SfEventBlockData block = SensorEventSimpleClient.readOneBlockData(input);
			// A null block is taken to mean that the sender closed its end.
			if (block == null) {
				closeSender();
				return null;
			}
			// Skips the 8 header bytes and slices, so the buffer starts at index 0 at the first
			// data byte and holds exactly getDataLength bytes.
			ByteBuffer data = ByteBuffer.wrap(block.getDataWithHeaders(), 8, block.getDataLength()).slice();
			if (!ConnectionEvent.ConnectionEventBufferHasIdentifier(data)) {
				logger.debug("Skipping block of type {}", block.getBlockType());
				return null;
			}
			Event event = new Event();
			// The receive time is taken after the block has been read, in local epoch
			// milliseconds.
			event.setRecvTime(System.currentTimeMillis());
			Long eventTypeId = connectionEventParser.parseEvent(ConnectionEvent.getRootAsConnectionEvent(data), event,
					EvFieldCatalog.getInstance(), block.getBlockType());
			event.setEventTypeId(eventTypeId);
			return event;
		} catch (InvalidDataFormatException | IOException e) {
			logger.warn("Dropping sender: {}", e.getMessage());
			closeSender();
			return null;
		}
	}

	private void closeSender() {
		try {
			if (sender != null) {
				sender.close();
			}
		} catch (IOException e) {
			logger.debug("Closing sender: {}", e.getMessage());
		}
		// Both are cleared even when close fails, so the next getNextEvent always accepts a new
		// sender.
		sender = null;
		input = null;
	}

	@Override
	public void disconnect() {
		closeSender();
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			logger.debug("Closing listener: {}", e.getMessage());
		}
	}
}
