package com.cisco.smx.eventing.event.hpmevent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sums non-tmpfs local filesystems reported by df into a map of total, used and available sizes.
 */
public class HPMDiskUsage {

	private static final String[] DFCOMMAND = {"df","-lP","-x","tmpfs","-x","devtmpfs"};
	/**
	 * df -P reports 1024-byte blocks, so dividing by this turns the sums into gigabytes.
	 */
	public static final int CONVERTER=1024*1024;
	private static Logger logger = LoggerFactory.getLogger(HPMDiskUsage.class);

	/**
	 * 
	 * @description : This method returns the Disk Usage map 
	 * @return map
	 * @throws IOException
	 */

	public Map<String, Long> readDiskUsage() throws IOException {
		BufferedReader input = getBufferedReader();
		return parseDfOutput(input);
	}

	/**
	 * 
	 * @description : This method executes the df command for getting disk usage
	 * @return Process
	 */

	private  Process getDFProcess(){
		Process dfc=null;
		try{
			// If exec fails, this method returns null, and getBufferedReader then throws a
			// NullPointerException.
			dfc = Runtime.getRuntime().exec(DFCOMMAND);
		}catch(IOException ioe){
			logger.error(getClass().getName(), "I/O error while executing the exec()"+ioe.getMessage());
		}catch(SecurityException se){
			logger.error(getClass().getName(), "Security manager exists and its checkExec method doesn't allow creation of the subprocess"+se.getMessage());
		}
		return dfc;
	}

	/**
	 * 
	 * @description :This methodd is used to get the output from the df command and 
	 * 				calculate the available space,total space and used space
	 * @return DIskdata
	 * @throws IOException
	 */
	protected  Map<String, Long> parseDfOutput(BufferedReader input) throws IOException {
		Map<String,Long> diskdata=new HashMap<String, Long>();
		String line=null;
		long total=0,available=0,used=0;
		int count=0;
		try{
			while((line = input.readLine()) != null){
				// The first line is the df header and is skipped.
				if(count==0){
					count++;
					continue;
				}
				count++;
				// Runs of spaces collapse to one so that split gives fixed columns: 1 is size and
				// 3 is available.
				line=line.trim().replaceAll(" +", " ");
				String data[]=line.split(" ");
				try{
					total+=Long.parseLong(data[1]);
					available+=Long.parseLong(data[3]);
				}catch(NumberFormatException ne){
					// A line with a non-numeric column is skipped, and the other sums still count.
					logger.error(getClass().getName(), "Not able to convert into Integer"+ne.getMessage());
				}

			}
		}catch(IOException io){
			logger.error(getClass().getName(), "I/O error while executing readline()"+io.getMessage());
		}finally{
			input.close();
		}
		// Rounding comes before the subtraction, so used is derived from already-rounded values.
		// For example, 1572864 blocks rounds to 2.
		available=Math.round(available/(double)CONVERTER);
		total=Math.round(total/(double)CONVERTER);
		// Used is total minus available, not df's own Used column, so reserved blocks count as
		// used.
		used=total-available;
		diskdata.put("total", total);
		diskdata.put("used", used);
		diskdata.put("available", available);
		return diskdata;
	}

	private  BufferedReader  getBufferedReader (){
		BufferedReader input=new BufferedReader(new InputStreamReader(getDFProcess().getInputStream()));
		return input;
	}
}
