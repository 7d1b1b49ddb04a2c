/*
 * Holds one heartbeat record for a node: its id, the device software version and a receive
 * timestamp, filled through the three-argument constructor or the setters and rendered on one line
 * by toString.
 */
package com.cisco.ngfw.configdispatcher.data;

public class CDHeartBeatInfo
{
	/**
	 * Boxed so it can stay null, as after the no-argument constructor; toString then prints null.
	 */
	private Integer nodeId;
	private String deviceSoftwareVersion;
	/**
	 * Defaults to 0 when unset; the code attaches no unit to it.
	 */
	private long heartbeatReceivedTimestampOnCD;

	public CDHeartBeatInfo()
	{
	}

	public CDHeartBeatInfo(Integer nodeId, String deviceSoftwareVersion,
			long heartbeatReceivedTimestampOnCD)
	{

		this.nodeId = nodeId;
		this.deviceSoftwareVersion = deviceSoftwareVersion;
		this.heartbeatReceivedTimestampOnCD = heartbeatReceivedTimestampOnCD;
	}

	public Integer getNodeId()
	{
		return nodeId;
	}

	public void setNodeId(Integer nodeId)
	{
		this.nodeId = nodeId;
	}

	public String getDeviceSoftwareVersion()
	{
		return deviceSoftwareVersion;
	}

	public void setDeviceSoftwareVersion(String deviceSofwareVersion)
	{
		this.deviceSoftwareVersion = deviceSofwareVersion;
	}

	public long getHeartBeatReceivedTimestampOnCD()
	{
		return heartbeatReceivedTimestampOnCD;
	}

	public void setHeartBeatReceivedTimestampOnCD(
			long heartBeatReceivedTimestampOnCD)
	{
		this.heartbeatReceivedTimestampOnCD = heartBeatReceivedTimestampOnCD;
	}

	@Override
	public String toString()
	{
		return ("[Node Id : " + nodeId + " Device Software Version : "
				+ deviceSoftwareVersion
				+ " Heartbeat Received Timestamp On CD : " + heartbeatReceivedTimestampOnCD + "]");
	}
}
