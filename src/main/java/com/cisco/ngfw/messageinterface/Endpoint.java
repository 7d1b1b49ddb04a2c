/*
 * Holds one endpoint's settings: the channel property, which decides the channel type and role
 * CommunicationHandler builds; the socket string, which keys its channel maps; and an optional
 * worker endpoint. Only the async dealer branch of connectAsServer reads the worker endpoint; when
 * it is null or empty, a worker endpoint is formed by appending CommunicationHandler's worker
 * suffix to the socket string.
 */
package com.cisco.ngfw.messageinterface;

import com.cisco.ngfw.messagelayer.MsgLayer.CHANNEL_PROPERTY;

public class Endpoint
{
    private CHANNEL_PROPERTY m_channelProperty;
    private String m_endpointSocket;
    private String m_workerEndpoint;

    public Endpoint(CHANNEL_PROPERTY chProp, String endSocket)
    {
        setChannelProperty(chProp);
        setEndpointSocket(endSocket);
    }

    public Endpoint(CHANNEL_PROPERTY chProp, String endSocket, String workerEndpoint)
    {
        setChannelProperty(chProp);
        setEndpointSocket(endSocket);
        setWorkerEndpoint(workerEndpoint);
    }

    public CHANNEL_PROPERTY getChannelProperty()
    {
        return m_channelProperty;
    }
    public void setChannelProperty(CHANNEL_PROPERTY m_channelProperty)
    {
        this.m_channelProperty = m_channelProperty;
    }
    public String getEndpointSocket()
    {
        return m_endpointSocket;
    }
    public void setEndpointSocket(String m_endpointSocket)
    {
        this.m_endpointSocket = m_endpointSocket;
    }
	public String getWorkerEndpoint ()
    {
		return m_workerEndpoint;
	}
	public void setWorkerEndpoint (String m_workerEndpoint)
    {
		this.m_workerEndpoint = m_workerEndpoint;
	}
}
