package com.cisco.smx.eventing.engine.sharedbuffer;

import com.cisco.smx.eventing.engine.realtime.SharedBufferRealTimeReader;
import com.cisco.smx.eventing.event.Event;

/**
 * Shared buffer of events.
 */
public class SharedEvObjectBuffer extends SharedBuffer<Event>{
	 static String clazz = SharedEvObjectBuffer.class.getName();
		/**
	     * Instantiates a new shared ev object buffer.
	     *
	     * @param name the name
	     * @param maxBlocks the max blocks
	     * @param size the size
	     * @param numberOfRealTimeReaders the number of real time readers
	     * @param minFreeMemoryPercentage the min free memory percentage
	     */
	    public SharedEvObjectBuffer(String name, int maxBlocks, int size, int numberOfRealTimeReaders, int minFreeMemoryPercentage)
	    {
	        super(name,maxBlocks,size,numberOfRealTimeReaders, minFreeMemoryPercentage);
	    }
		/**
		 * Add real time reader,takes real time reader and registers
		 *
		 * @param rr the rr
		 * @return true, if successful
		 */
		public boolean addRealTimeReader(SharedBufferRealTimeReader rr)
		{
		    boolean retVal=false;
			// A real time reader is registered like any other reader, so it needs a free output
			// port.
			retVal=this.registerReader(rr);
			return retVal;
		}

		/**
	     * Inserts a new block after the current write block.
	     */
		@Override
		protected void addBlock() {
			SharedBufferBlock<Event> newBlock = new SharedBufferBlock<Event>(
					this.blockSize, this.writeBlock);
			// moveWriteLock keeps the link and the count change from interleaving with the writer
			// moving to its next block.
			synchronized (moveWriteLock){
				this.writeBlock.next = newBlock;
				numberOfBlocks.incrementAndGet();
			}
		}
}
