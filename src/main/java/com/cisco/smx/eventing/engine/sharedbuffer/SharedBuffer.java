package com.cisco.smx.eventing.engine.sharedbuffer;

import com.cisco.smx.common.util.HeapStatus;
import com.cisco.smx.eventing.engine.component.EvEPSComponent;
import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.engine.component.EvFilterComponent;
import com.cisco.smx.eventing.engine.component.EvPort;
import com.cisco.smx.eventing.engine.component.EvPullFilterComponent;
import com.cisco.smx.eventing.engine.component.EvSystem;
import com.cisco.smx.eventing.engine.stats.EvQueueStatistics;
import com.cisco.smx.eventing.event.Event;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffer of linked blocks shared by several readers, each reading from its
 * own output port.
 * 
 * @param <T>
 *            the type parameter
 */
public class SharedBuffer<T> extends EvEPSComponent<T> {

	/**
	 * The Constant logger.
	 */
	private static Logger logger = LoggerFactory.getLogger(SharedBuffer.class);

	/**
	 * The port for incoming events.
	 */
	public static int PORT_INPUT = 0;

	/**
	 * Worst case number of bytes needed per event in a block.
	 */
	static long WORST_CASE_BYTES_PER_EVENT = 2048L;

	/**
	 * The amount of memory we need to save up before adding a new block.
	 */
	static long SAFETY_SPACE = 4096000L;

	/**
	 * The default number of milliseconds to wait for more space in this queue.
	 */
	static long OUT_OF_SPACE_YIELD_MILLISECONDS = 250;

	/**
	 * Number of real time readers.
	 */
	protected int numberOfRealTimeReaders = 0;

	/**
	 * Number of ports that existed before the output ports were added.
	 */
	protected int number_of_fixed_ports = 0;

	/**
	 * Max number of blocks allowed in queue.
	 */
	protected int maxNumberOfBlocks;

	/**
	 * Size of single blocks in queue.
	 */
	protected int blockSize;

	/**
	 * Number of blocks in queue.
	 */
	protected AtomicInteger numberOfBlocks = new AtomicInteger(2);

	/**
	 * Current writer block.
	 */
	protected volatile SharedBufferBlock<T> writeBlock;

	/**
	 * Position of writer in block.
	 */
	protected volatile int writeIndex;

	/**
	 * Bitset for readers.
	 */
	protected BitSet readersMask;

	/**
	 * Map that contains pairs port number - EvEvventReader port.
	 */
	protected HashMap<Integer, EvEventReader<T>> readerMap = new HashMap<Integer, EvEventReader<T>>();

	/**
	 * Percent of heap currently allocated.
	 */
	protected int percentUsed = 0;

	/**
	 * Lock.
	 */
	protected Object maskLock = new Object();

	/**
	 * Move write lock.
	 */
	protected Object moveWriteLock = new Object();

	/** The system. */
	protected EvSystem system = null;

	protected SharedBufferOutputPort<T>[] output_ports;

	protected com.cisco.smx.eventing.engine.stats.EvQueueStatistics qStats;

	protected static final String clazz = SharedBuffer.class.getName();

	/**
	 * Percentage of Java heap memory that must be available before a new block
	 * is added to the shared buffer.
	 */
	protected int minFreeMemoryPercentage;

	/**
	 * A series of attributes related to memory in a Java VM.
	 */
	protected HeapStatus heapStatus = HeapStatus.getHeapStatus();

	/**
	 * 
	 * Instantiates a new shared buffer.
	 * 
	 * @param name
	 *            the name
	 * @param maxBlocks
	 *            the max number of blocks this can hold
	 * @param size
	 *            the number of events per block
	 * @param numberOfRealTimeReaders
	 *            the number of real time readers
	 * @param minFreeMemoryPercentage
	 *            the min free memory percentage
	 */
	public SharedBuffer(String name, int maxBlocks, int size,
			int numberOfRealTimeReaders, int minFreeMemoryPercentage) {

		super(name);

		// The floor of two is applied before maxNumberOfBlocks is set.
		maxBlocks = Math.max(2, maxBlocks); // Minimum of two blocks
		this.maxNumberOfBlocks = maxBlocks;
		this.blockSize = size;
		// The first block has no successor, so its constructor links it to itself and the ring
		// starts as a single block.
		this.writeBlock = new SharedBufferBlock<T>(this.blockSize, null);
		this.numberOfBlocks = new AtomicInteger(1);
		this.writeIndex = 0;
		this.minFreeMemoryPercentage = minFreeMemoryPercentage;
		this.numberOfRealTimeReaders = numberOfRealTimeReaders;
		readersMask = new BitSet();

	}

	/**
	 * Give event.
	 * 
	 * @param port_number
	 *            the port number
	 * @return the t
	 */
	@Override
	public T giveEvent(int port_number) {
		T retVal = null;

		SharedBufferOutputPort<T> sbPort = getOutputPort(port_number);

		if (sbPort != null) {
			// if we're completely caught up, then return null
			if ((sbPort.readBlock == this.writeBlock)
					&& (sbPort.readIndex >= this.writeIndex)) {
				// reader is caught up, so reset lag value to 0
				readerMap.get(port_number).setLag(0);
			}

			else {
				retVal = sbPort.readBlock.getObject(sbPort.readIndex);
				sbPort.readIndex++;
				// Finishing a block clears this reader's bit; once no reader's bit remains, the
				// block no longer counts toward numberOfBlocks.
				if (sbPort.readIndex >= this.blockSize) {
					synchronized (maskLock) {
						sbPort.readBlock.clearFlag(port_number);
						if (sbPort.readBlock.getFlags().isEmpty()) {
							numberOfBlocks.decrementAndGet();
						}
						sbPort.readBlock = sbPort.readBlock.next;
					}
					sbPort.readIndex = 0;
					// Lag is measured only when a reader moves to the next block, not on every
					// event.
					readerMap.get(port_number).compStats.setLagPercentage(getLag(sbPort));
				}
			}
		}

		else {
			logger.warn(clazz, "Tried to read from port number ", port_number,
					" which is not a valid output port.", null);
		}

		return retVal;
	}

	/**
	 * Gets the lag.
	 * 
	 * @param port
	 *            the output port of the reader
	 * @return the lag
	 */
	protected int getLag(SharedBufferOutputPort<T> port) {
		int n = 0;
		SharedBufferBlock<T> b = port.readBlock;
		int i = 0;
		// Counts the hops from the read block to the write block; n ends one below the hop count,
		// so a reader one block behind gives n = 0.
		while( b != this.writeBlock){
			b = b.next;
			n = i;
			i++;
		}
		
		if (this.numberOfBlocks.get() == 0) {
			return 0; // Don't divide by 0
		} else {
			// Example: n = 3 with 10 blocks in use gives 100 * 3 / 10 = 30 percent, using integer
			// division.
			return 100 * n / this.numberOfBlocks.get();
		}
	}

	/**
	 * Give event.
	 * 
	 * @param port_num
	 *            the port num
	 * @param timeout
	 *            the timeout
	 * @param unit
	 *            the unit
	 * @return the t
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	@Override
	public T giveEvent(int port_num, long timeout, TimeUnit unit)
			throws InterruptedException {
		T retVal = null;

		long start = System.currentTimeMillis();
		do {
			retVal = giveEvent(port_num);
		} while ((retVal == null)
				&& ((timeout < 0) || (System.currentTimeMillis() - start) <= unit
						.toMillis(timeout)));

		return retVal;
	}

	/**
	 * Take event.
	 * 
	 * @param event
	 *            the event
	 * @param port_num
	 *            the port num
	 * @return true, if successful
	 */
	@Override
	public boolean takeEvent(T event, int port_num) {
		boolean retVal = false;

		if (port_num == PORT_INPUT) {
			// The last slot of each block is never filled here; the else branch writes it and then
			// moves to the next block. With blockSize 4, slots 0 to 2 take this path and slot 3
			// the other.
			if (writeIndex < (blockSize - 1)) {
				// more space in current block
				boolean b = writeBlock.storeEvent(writeIndex, event);
				writeIndex++;
				if (!b)
					logger.error(clazz, "storeEvent failed. " + "writeIndex="
							+ (writeIndex - 1) + " Ev=" + event);
				retVal = true;
			} else {
				// While the block limit or heap limits are reached, the writer sleeps and requests
				// GC until a block can be added; an interrupt drops the event and returns false.
				if (!canAddAnotherBlock()){

					logger.warn(clazz, this.getName(), " is delaying due to memory limitations "
							+ "and caught reader: ", this.writeBlock.next.getFlags(), null);

					boolean notEnoughSpace = true;
					while(notEnoughSpace){
						try {
							// wait for more space before doing addBlock
							Thread.sleep(OUT_OF_SPACE_YIELD_MILLISECONDS);
						} catch (InterruptedException ex) {
							logger.info(clazz, "Interrupted while waiting for shared buffer space");
							return false;
						}
						if (this.canAddAnotherBlock()) {
							this.addBlock();
							logger.info(clazz, this.getName(), " write continues", null);
							notEnoughSpace = false;
						}
						else{
							// Ask for garbage collection while waiting for space
							logger.info(clazz, "Requesting that garbage collection should be run now");
							Runtime.getRuntime().gc();
						}
					}
				}
				else{
					// add new block
					this.addBlock();
				}

				// The block is filled, so it receives the current reader mask; each active reader
				// must clear its bit before the block stops counting.
				writeBlock.storeEvent(writeIndex, event);
				synchronized (maskLock) {
					writeBlock.setFlags(readersMask);
					if (writeBlock.getFlags().isEmpty()) {
						numberOfBlocks.decrementAndGet();
					}
				}
				synchronized(moveWriteLock){
					// Moving the writer to next is what makes the block just filled readable,
					// since readers compare against writeBlock.
					writeBlock = writeBlock.next;
					writeIndex = 0;
				}
				retVal = true;
			}

		}

		return retVal;
	}

	/**
	 * Register reader. All non-realtime readers are filter components. Added
	 * EvReader to map to map <port number, EvReader> Invoke ConnectPorts(src,
	 * target) to connect ports. This will make the shared buffer port point on
	 * EvReader port, and EvReader point on shared buffer port. Then activate
	 * via bit mask.
	 * 
	 * @param reader
	 *            the reader
	 * @return true, if successful
	 */
	public synchronized boolean registerReader(EvEventReader<T> reader) {
		// Only ports from number_of_fixed_ports upward that have no registered reader are handed
		// out.
		int outPortNumber = getAvailablePort();
		if (outPortNumber < 0) {
			logger.debug(clazz, "No output port is currently available for reader ",
					reader.name, null);
			return false;
		}

		SharedBufferOutputPort<T> sbPort = getOutputPort(outPortNumber);
		EvPort<T> inputPort = reader.getPort(EvEventReader.Port.PORT_IN
				.ordinal());
		String message = EvPort.connectPorts(sbPort, inputPort);
		if (message != null) {
			logger.error(clazz, "Registering reader failed because " + message);
			return false;
		}
		logger.debug(clazz, "Port ", outPortNumber,
				" registered to reader ", reader.name, null);

		readerMap.put(outPortNumber, reader);
		reader.setConnectedPort(outPortNumber);

		// Activate the reader on the newly connected port
		activateReader(reader);

		return true;
	}

	/**
	 * Activate reader.
	 * 
	 * @param reader
	 *            the reader
	 */
	public synchronized void activateReader(EvEventReader<T> reader) {
		int portIndex = reader.getConnectedPort();
		if (!isValidOutputPortIndex(portIndex)) {
			throw new IndexOutOfBoundsException(
					"Tried to activate an EvEventReader with an invalid port assignment");
		}
		SharedBufferOutputPort<T> sbPort = (SharedBufferOutputPort<T>) this.ports
				.get(portIndex);
		synchronized (maskLock) {
			// A reader joins at the writer's current position, so it sees only events written
			// after activation, and its bit is set on that block.
			if (!readersMask.get(portIndex)) {
				readersMask.set(portIndex);
				sbPort.readBlock = this.writeBlock;
				sbPort.readIndex = this.writeIndex;
				sbPort.readBlock.getFlags().set(portIndex);
				String msg = "Reader " + reader.name + " is active on output port " + portIndex;
				logger.debug(clazz, msg);
			}
		}
	}

	/**
	 * De activate reader.
	 * 
	 * @param reader
	 *            the reader
	 */
	public synchronized void deactivateReader(EvEventReader<T> reader) {
		int portIndex = reader.getConnectedPort();
		if (!isValidOutputPortIndex(portIndex)) {
			throw new IndexOutOfBoundsException(
					"Tried to deactivate an EvEventReader with an invalid port assignment");
		}
		boolean currentlyActive = false;
		// The bit is cleared under maskLock before the walk, so blocks filled from now on no
		// longer wait on this reader.
		synchronized (maskLock) {
			currentlyActive = readersMask.get(portIndex);
			readersMask.clear(portIndex);
		}

		if (currentlyActive) {

			SharedBufferOutputPort<T> sbPort = (SharedBufferOutputPort<T>) this.ports
					.get(portIndex);

			// Remove the reader from any in-use blocks
			while (sbPort.readBlock != this.writeBlock) {
				SharedBufferBlock<T> nextReadBlock = sbPort.readBlock.next;
				synchronized (maskLock) {
					sbPort.readBlock.clearFlag(portIndex);
					if (sbPort.readBlock.getFlags().isEmpty()) {
						sbPort.readBlock.next = null;
						numberOfBlocks.decrementAndGet();
					}
				}
				sbPort.readBlock = nextReadBlock;
			}

			sbPort.readBlock = null;

			String msg = "Reader " + reader.name + " is inactive on output port " + portIndex;
			logger.debug(clazz, msg);
		}
	}

	/**
	 * Can add another block.
	 * 
	 * @return true, if successful
	 */
	public boolean canAddAnotherBlock() {
		int blocksInUse = this.numberOfBlocks.get();
		long freeMemory = this.heapStatus.freeMemory();
		logger.debug(clazz, blocksInUse, " blocks currently in use. "
				+ "Max allowed is ", this.maxNumberOfBlocks,
			". Free memory is currently = " + freeMemory, null);

		// Check using max number of blocks
		if (blocksInUse < this.maxNumberOfBlocks) {

			// Check using percentage of total heap used
			int percentageFree = 100 - (int) this.heapStatus.percentOfMemoryUsed();
			if (percentageFree < this.minFreeMemoryPercentage) {
				logger.info(clazz, percentageFree, "% of the heap is free, but ",
					this.minFreeMemoryPercentage, "% is required to allocate another block", null);
				return false;
			} else {

				// Check using absolute amount of free memory
				long minimumNeeded = blockSize + blockSize
						* WORST_CASE_BYTES_PER_EVENT + SAFETY_SPACE;
				logger.debug(clazz, "Free memory = ", freeMemory,
				" bytes. Minimum needed for another block = ", minimumNeeded, null);
				if (freeMemory >= minimumNeeded) {
					return true;
				} else {
					logger.info(clazz, freeMemory, " heap bytes free, but ", minimumNeeded,
						" bytes are required to allocate another block", null);
					return false;
				}
			}

		} else {
			return false;
		}

	}

	/**
	 * Get an available port index for non-realtime use.
	 * 
	 * @return int port index if available and -1 if not
	 */
	int getAvailablePort() {
		// Fixed ports come first in the list, so the search starts after them.
		for (int i = number_of_fixed_ports; i < getNumPorts(); i++) {
			if (!readerMap.containsKey(i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Unregister reader.
	 * 
	 * @param reader
	 *            the reader
	 * @return true, if successful
	 */
	public synchronized boolean unregisterReader(EvEventReader<T> reader) {
		int connectedPort = reader.getConnectedPort();
		if (!isValidOutputPortIndex(connectedPort)) {
			logger.warn(clazz, "Tried to unregister an invalid output port number ", connectedPort, ".",
				null);
			return false;
		}

		Integer portNum = connectedPort;
		EvEventReader<T> registeredReader = readerMap.get(portNum);

		if (registeredReader == null) {
			logger.warn(clazz, "Cannot unregister reader " + reader.name
					+ ". Port " + connectedPort + " is not connected.");
			return false;
		}

		if (!registeredReader.equals(reader)) {
			logger.warn(clazz, "Cannot unregister reader " + reader.name
					+ ". It is not currently registered.");
			return false;
		}

		SharedBufferOutputPort<T> sbPort = (SharedBufferOutputPort<T>) this.ports
				.get(connectedPort);
		EvPort.disconnectPorts(sbPort,
			reader.getPort(EvEventReader.Port.PORT_IN.ordinal()));
		readerMap.remove(portNum);
		deactivateReader(reader);
		return true;
	}

	/**
	 * Adds the block.
	 */
	protected void addBlock() {

		SharedBufferBlock<T> newBlock = new SharedBufferBlock<T>(
				this.blockSize, this.writeBlock);

		synchronized(moveWriteLock){
			this.writeBlock.next = newBlock;
			numberOfBlocks.incrementAndGet();
		}
	}

	/**
	 * Sets the system.
	 * 
	 * @param system
	 *            the new system
	 */
	public void setSystem(EvSystem system) {
		this.system = system;
	}

	/**
	 * Gets the system.
	 * 
	 * @return the system
	 */
	public EvSystem getSystem() {
		return system;
	}

	/**
	 * Gets the max number of blocks.
	 * 
	 * @return the max number of blocks
	 */
	public int getMaxNumberOfBlocks() {
		return maxNumberOfBlocks;
	}

	/**
	 * Sets the max number of blocks.
	 * 
	 * @param maxBlocks
	 *            the new max number of blocks
	 */
	public void setMaxNumberOfBlocks(int maxBlocks) {
		maxNumberOfBlocks = maxBlocks;
		logger.info(clazz, "Max number of blocks updated to " + maxBlocks);
	}

	/**
	 * Gets the number of blocks.
	 * 
	 * @return the number of blocks
	 */
	public int getNumberOfBlocks() {
		return numberOfBlocks.get();
	}

	/**
	 * Gets the output port.
	 * 
	 * @param index
	 *            the index
	 * @return the output port
	 */
	public SharedBufferOutputPort<T> getOutputPort(int index) {
		if (isValidOutputPortIndex(index))
			return (SharedBufferOutputPort<T>) this.getPort(index);
		else
			return null;
	}

	/**
	 * <p>
	 * Returns true if the provided port index is for a valid output port for
	 * this shared buffer and false if not.
	 * </p>
	 * 
	 * @param index
	 *            The index of the port to check.
	 * @return boolean true if the provided port index is for a valid output
	 *         port for this shared buffer and false if not.
	 */
	public boolean isValidOutputPortIndex(int index) {
		// Port 0 is the input port, so it is never a valid output port.
		return (index > PORT_INPUT) && (index < this.getNumPorts());
	}

	/**
	 * Set up output ports according to number_of_real_time_readers.
	 * Number of fixed ports includes first fixed one. 
	 * 
	 *          total_num_of_ports = number_of_fixed_ports + number_real_time_readers.
	 * 
	 * @param t
	 *            list of EvPorts.
	 */
	@Override
	public void setPorts( List<EvPort<T>> t ) {
		// Output ports are appended after the ports already in the list, one for each real time
		// reader.
		this.number_of_fixed_ports =  t.size();
		int max_number_of_ports = this.number_of_fixed_ports + numberOfRealTimeReaders;
		
		for ( int i = this.number_of_fixed_ports; i < max_number_of_ports; i++ ) {
			t.add( new SharedBufferOutputPort<T>( this, i, "Output Port " + i ) );
		}
		super.setPorts( t );
	}

	/**
	 * Registers the readers already connected to the output ports, following
	 * a pull filter component to its downstream reader if there is one.
	 */
	public void initialize() {
		ListIterator<EvPort<T>> it = this.getPorts().listIterator();
		while (it.hasNext()) {
			int i = it.nextIndex();
			EvPort<T> p = it.next();
			if (p instanceof SharedBufferOutputPort<?>) {
				SharedBufferOutputPort<T> sbo = (SharedBufferOutputPort<T>) p;
				EvPort<T> cp = sbo.getConnectedPort(0);
				if ( null != cp) 
				{
					EvPullFilterComponent fc = null ;
					if ( cp.getOwner() instanceof EvPullFilterComponent) {
						fc = (EvPullFilterComponent) cp.getOwner();
						EvPort<Event> pp = fc.getPort(EvFilterComponent.PORT_OUTPUT);
						// When a pull filter sits between this buffer and the reader, the reader
						// is the component on the filter's output port.
						cp = (EvPort<T>) pp.getConnectedPort(0);
					}
					EvEventReader<T> reader = (EvEventReader<T>) cp.getOwner();
					if ( fc != null)
						reader.setFilterComponent( fc );
					readerMap.put(i, reader);
					synchronized (maskLock) {
						// Unlike activateReader, no flag is set on the current block here.
						readersMask.set(i);
						reader.setConnectedPort( i);
						logger.info(clazz, "Registered new reader: ", reader.name, 
								" (" + readersMask +")", null);
						sbo.readBlock = this.writeBlock;
						sbo.readIndex = this.writeIndex;
					}
				}
			}
		}
	}

	@Override
	public void initStats(){
		super.initStats();
		qStats = new EvQueueStatistics();
		qStats.setQueueMaxSize(maxNumberOfBlocks);
		this.statsContainer.addStatistics(this.qStats);
	}
	
	@Override
	public void updateStats(long updateTime){
		super.updateStats(updateTime);
		qStats.setQueueSize(this.numberOfBlocks.get());
		qStats.setQueueMaxSize(maxNumberOfBlocks);
	}

	/**
	 * Replaces the heap status used for the memory checks with the given one,
	 * instead of the current live version from the JVM.
	 * 
	 * @param heapStatus
	 *            The HeapStatus object to use in place of the current live
	 *            version from the JVM.
	 */
	void setHeapStatus(HeapStatus heapStatus) {
		this.heapStatus = heapStatus;
	}

}
