/*
 * Holds the working state of one device poll: a FIFO queue of polled data objects plus collections
 * of derived attributes, value-object keys and command IDs still outstanding. Producers append
 * with putPollData while a consumer drains with getNextPollData, and the underProcessing flag lets
 * callers mark that a consumer is active. The remaining-key collections are filled by the addAll
 * methods and shrink as the remove methods subtract what has been generated, so an empty
 * collection means that part of the work is done. Getters return the live collections, so changes
 * made through them alter this unit directly.
 */
package com.cisco.smx.reporting.monitor.data.processor;

import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMDeviceDataProcessUnit {
	
	private static Logger logger = LoggerFactory.getLogger(HPMDeviceDataProcessUnit.class);
	private long deviceID;
	//we will use queue to get first in first out
	ConcurrentLinkedQueue<HPMDataCollectionObj> polledDataQueue = new ConcurrentLinkedQueue<HPMDataCollectionObj>();	
	private String clazz = "HPMDeviceDataProcessUnit.class";
	/**
	 * Volatile and read or written only through synchronized accessors, so a flag set by one
	 * thread is seen by others.
	 */
	private volatile boolean underProcessing = false;
	//Obtained all the attributes with reference to os type
	private Collection<String> remainingDerivedAttributeKeys = new ArrayList<String>();
	private Collection<String> generatedProcessingCacheAttributesKeys = new ArrayList<String>();
	//Obtained all the attributes with reference to os type
	private Collection<HPMValueObjectKeys> remainingValueObjectKeys = new ArrayList<HPMValueObjectKeys>();
	
	/**
	 * A Vector, so each add or read on it is synchronized, unlike the plain ArrayList collections
	 * above.
	 */
	private volatile Vector<Integer> remainingCommandIDList = new Vector<Integer>();

	public void putPollData(HPMDataCollectionObj dataObj) {
		polledDataQueue.add(dataObj);
	}

	/**
	 * @return the next polled data object, or null if the queue is empty
	 */
	public synchronized HPMDataCollectionObj getNextPollData() {
		HPMDataCollectionObj obj = null;
		// remove() throws NoSuchElementException on an empty queue; the catch turns that into a
		// null return, so callers can drain the queue until they get null.
		try{
		    obj = polledDataQueue.remove();
		}catch (Exception e) {
            logger.debug(clazz, "Hit the end of the queue");
        }
		return obj;
	}

	
	public synchronized boolean isUnderProcessing() {
		return underProcessing;
	}


	public synchronized void setUnderProcessing(boolean underPRocessing) {
		this.underProcessing = underPRocessing;
	}
	
	public void setDeviceID(long deviceID) {
		this.deviceID = deviceID;
	}

	public long getDeviceID() {
		return deviceID;
	}

	public void clear(){
		polledDataQueue.clear();
	}
	
	public Collection<String> getRemainingDerivedAttributes(){
	    return remainingDerivedAttributeKeys;
	}

	public void removeGeneratedDerivedAttrList(Collection<String> generatedAttributes){
	    // removeAll drops every occurrence of each given key; keys not present are ignored.
	    this.remainingDerivedAttributeKeys.removeAll(generatedAttributes);
	}

	public void addAllremainingDerivedAttributeList(Collection<String> derivedAttributeKeys) {
	    this.remainingDerivedAttributeKeys.addAll(derivedAttributeKeys);
    }

	public void addAllRemainingValueObjectKeys(Collection<HPMValueObjectKeys> remainingValueObjectKeys){
	    this.remainingValueObjectKeys.addAll(remainingValueObjectKeys);
	}

	public Collection<HPMValueObjectKeys> getRemainingValueObjectKeys(){
	    return this.remainingValueObjectKeys;
	}

	public void removeGeneratedValueObjKeys(Collection<HPMValueObjectKeys> generatedValueObjs){
	    this.remainingValueObjectKeys.removeAll(generatedValueObjs);
	}

	public void addAllRemainingCommandList(List<Integer> commandList){
	    // A null list is skipped, leaving the current command IDs unchanged.
	    if(commandList != null)
	        this.remainingCommandIDList.addAll(commandList);
	}

	public Vector<Integer> getRemainingCommandList(){
	    return this.remainingCommandIDList;
	}
    
    @Override
    public String toString() {
        String str = "HPMDeviceDataProcessUnit  commandList=" + remainingCommandIDList + ", deviceID=" + deviceID + ", remainingDerivedAttributeKeys=" + remainingDerivedAttributeKeys + ", remainingValueObjectKeys=" + remainingValueObjectKeys + ", underProcessing=" + underProcessing;
        StringBuilder buf = new StringBuilder(str);
        buf.append(" remaining data collection objects ");
        // Iterating a ConcurrentLinkedQueue does not throw if other threads add or remove items
        // while the string is built.
        for(HPMDataCollectionObj obj : this.polledDataQueue){
            buf.append(obj).append(" ");
        }
        return buf.toString();
    }

	public void addAllGeneratedProcessingCacheAttributesKeys(Collection<String> generatedAttributeKeys){
	    this.generatedProcessingCacheAttributesKeys.addAll(generatedAttributeKeys);
	}

	public Collection<String> getGeneratedProcessingCacheAttributesKeys(){
	    return this.generatedProcessingCacheAttributesKeys;
	}
}
