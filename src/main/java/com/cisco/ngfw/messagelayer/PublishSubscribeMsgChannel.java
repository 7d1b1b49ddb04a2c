/*
 * Publish-subscribe channel bound to PUBLISH_SUBSCRIBE_PATTERN at construction; its
 * package-private helpers each turn one call into setProperty with the matching property key and
 * return that call's status code.
 */
package com.cisco.ngfw.messagelayer;

public class PublishSubscribeMsgChannel extends MsgLayerChannel {

	public PublishSubscribeMsgChannel (String channelName, MsgLayer.ROLE role) {
		super (channelName, MsgLayer.PATTERN.PUBLISH_SUBSCRIBE_PATTERN, role);
	}

	int setPublisherEndPoint (String publisherEndPoint) {
		return setProperty (MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT,
				publisherEndPoint);
	}

	int subscribe (String filter) {
		return setProperty(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_SUBSCRIBE_FILTER, filter);
	}

	int unsubscribe (String filter) {
		return setProperty(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_UNSUBSCRIBE_FILTER, filter);
	}

}
