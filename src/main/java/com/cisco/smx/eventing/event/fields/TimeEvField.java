/*
 * Holds a time as the long field value in Date milliseconds, and builds a new Date on each read.
 */
package com.cisco.smx.eventing.event.fields;

import java.util.Date;

public class TimeEvField extends LongEvField
{
	public TimeEvField(int id, long time)
	{
		super(id, time);
	}
	public TimeEvField(int id, Date d)
	{
		super(id, d.getTime());
	}

	public Date getDateValue()
	{
		return new Date(getLongValue());
	}

}
