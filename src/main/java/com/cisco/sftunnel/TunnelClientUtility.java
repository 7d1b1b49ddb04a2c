package com.cisco.sftunnel;

import com.cisco.sftunnel.message.TunnelMessage;

import java.util.Collection;

public class TunnelClientUtility
{
	public static String getTunnelClientUUID(TunnelClient client)
	{
		if(client != null)
		{
			return client.peerUuid;
		}
		return null;
	}
	/**
	 * If the message is of type 0 and its sessionId matches the sessionId of any client in the clientList,
	 * the peerUuid corresponding to that client is returned; otherwise null.
	 */
	public static String getUUIDofPeerFromMessage(TunnelMessage message, Collection<TunnelClient> clientList)
	{
		String peerUUID=null;
		if(message.getGuaranteedHeader().getType() == 0 && clientList!=null)
		{
			int sessionId = message.getGuaranteedHeader().getSessionId();
			for(TunnelClient client:clientList)
			{
				if(client.sessionId == sessionId)
				{
					peerUUID = client.peerUuid;
					break;
				}
			}
		}
		// Only the first client whose sessionId matches is used; a null message throws, while a
		// null clientList or a message of any type other than 0 gives null.
		return peerUUID;
	}
}
