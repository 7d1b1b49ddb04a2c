/*
 * Maps a channel's PATTERN to the MsgPattern subclass that implements it, through one lazily
 * created shared factory.
 */
package com.cisco.ngfw.messagelayer;

import org.apache.log4j.Logger;

public class MsgPatternFactory {

	private static final Logger logger = Logger.getLogger(MsgPatternFactory.class);

	private MsgPatternFactory () {
	}

	/**
	 * Volatile, so a reader that skips the lock in getInstance never sees a partly built factory;
	 * the second null check inside the lock stops two racing threads from each creating one.
	 */
	private static volatile MsgPatternFactory m_factory;

	public static MsgPatternFactory getInstance() {
		if(null == m_factory) {
			synchronized (MsgPatternFactory.class) {
				if(null == m_factory) {
					m_factory = new MsgPatternFactory();
				}
			}
		}
		return m_factory;
	}

	public MsgPattern createMsgPattern (String channelName, MsgLayer.PATTERN channelPattern,
			MsgLayer.ROLE channelRole) {

		if (channelPattern == MsgLayer.PATTERN.REQUEST_REPLY_PATTERN)
			return new RequestReplyMsgPattern (channelName, channelRole);
		else if (channelPattern == MsgLayer.PATTERN.PUBLISH_SUBSCRIBE_PATTERN)
			return new PublishSubscribeMsgPattern (channelName, channelRole);
		else if (channelPattern == MsgLayer.PATTERN.ASYNC_ROUTER_DEALER_PATTERN)
			return new AsyncRouterDealerMsgPattern (channelName, channelRole);
		else {
			// A null or unlisted pattern yields null rather than an exception, so callers must
			// check the result.
			logger.error("Invalid Message Pattern");
			return null;
		}

	}
}
