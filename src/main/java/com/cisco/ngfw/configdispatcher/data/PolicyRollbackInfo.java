/*
 * Carries rollback state as plain fields: whether a rollback is needed, a chunk index, a start and
 * end index, and the rollback commands kept as one comma-separated string that
 * getRollbackCliAsList splits on demand.
 */
package com.cisco.ngfw.configdispatcher.data;

import java.util.ArrayList;
import java.util.List;

public class PolicyRollbackInfo
{

	/**
	 * With the no-argument constructor the flag is false, all three indexes are 0 and rollbackCli
	 * is null.
	 */
	private boolean rollbackRequired;
	private int chunkIndex;
	private int startIndex;
	private int endIndex;
	private String rollbackCli;

	public final static String ROLLBACK_REQUIRED = "ROLLBACK_REQUIRED";
	public final static String START_INDEX= "CONFIG_START_INDEX";
	public final static String END_INDEX= "CONFIG_END_INDEX";
	public final static String ROLLBACK_CLI= "ROLLBACK_CLI";
	public final static String CHUNK_INDEX = "CHUNK_INDEX";
	
	
	
	public PolicyRollbackInfo()
	{
		
	}
	
	public PolicyRollbackInfo(boolean rollbackRequired) 
	{
		this.rollbackRequired = rollbackRequired;
	}

	public boolean isRollbackRequired()
	{
		return rollbackRequired;
	}


	public void setRollbackRequired(boolean rollbackRequired)
	{
		this.rollbackRequired = rollbackRequired;
	}


	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
		// Fields are separated by CRLF pairs, so the result spans five lines inside the brackets.
		StringBuilder builder = new StringBuilder("[");
		builder.append("rollbackRequired : ").append(rollbackRequired);
		builder.append("\r\n");
		builder.append("chunkIndex : ").append(chunkIndex);
		builder.append("\r\n");
		builder.append("startIndex : ").append(startIndex);
		builder.append("\r\n");
		builder.append("endIndex : ").append(endIndex);
		builder.append("\r\n");
		builder.append("rollbackCli : ").append(rollbackCli);
		builder.append("]");
		return (builder.toString());
    }

	public String getRollbackCli() 
	{
		return rollbackCli;
	}
	
	/**
	 * Builds a new list on each call with String.split on commas and no trimming: null gives an
	 * empty list, "a, b" gives "a" and " b", "a,b," gives two items because split drops trailing
	 * empty strings, and "" gives one empty item.
	 */
	public List<String> getRollbackCliAsList() 
	{
		List<String> result = new ArrayList<String>();
		if (rollbackCli == null) 
		{
			return result;
		}
		
		String[] cliList = rollbackCli.split(",");
		for (String cli : cliList) 
		{
			result.add(cli);
		}
		
		return result;
	}

	public void setRollbackCli(String rollbackCli) 
	{
		this.rollbackCli = rollbackCli;
	}
	
	public int getStartIndex() 
	{
		return startIndex;
	}

	public void setStartIndex(int startIndex) 
	{
		this.startIndex = startIndex;
	}

	public int getEndIndex() 
	{
		return endIndex;
	}

	public void setEndIndex(int endIndex) 
	{
		this.endIndex = endIndex;
	}

	public int getChunkIndex() 
	{
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex) 
	{
		this.chunkIndex = chunkIndex;
	}
}
