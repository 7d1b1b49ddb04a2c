package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.websocket.Session;

/**
 * <p>
 * Sends a ping message to the CDX server over the realtime connection created
 * between CDX and NGFW
 * </p>
 *
 */

public class PingPongExecutor extends Thread {
	private Session userSession;

	public PingPongExecutor(Session userSession) {
		this.userSession = userSession;
	}

	/**
	 * This method creates a ping message.
	 * 
	 * @return message to be sent to the CDX server.
	 */
	private ByteBuffer getPingData() {
		String pingMessage = "Ping message sent from NGFW to CDX at " + getCurrentDateTime();
		LogUtil.info(PingPongExecutor.class, "Ping Message : " + pingMessage);
		// Uses the platform default charset for the payload bytes.
		ByteBuffer pingData = ByteBuffer.wrap(pingMessage.getBytes());
		return pingData;
	}

	private String getCurrentDateTime() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	@Override
	public void run() {
		try {
			// An IllegalArgumentException is caught because a ping payload over 125 bytes is
			// rejected; this message with its timestamp stays well under that.
			userSession.getAsyncRemote().sendPing(getPingData());
			LogUtil.info(PingPongExecutor.class, "Ping Message sent successfully: ");
		} catch (IllegalArgumentException e) {
			LogUtil.error(PingPongExecutor.class, e.getMessage(), e);
		} catch (IOException e) {
			LogUtil.error(PingPongExecutor.class, e.getMessage(), e);
		}
	}
}
