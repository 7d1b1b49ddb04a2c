package com.cisco.smx.eventing.engine.sharedbuffer;

import com.cisco.smx.eventing.engine.component.EvPort;

/**
 * Output port of a shared buffer, holding the read position of its reader.
 *
 * @param <T> the generic type
 */
public class SharedBufferOutputPort<T> extends EvPort<T> {

	/** The read block. */
	public com.cisco.smx.eventing.engine.sharedbuffer.SharedBufferBlock<T> readBlock; // Address
																// of the block
																// to read from

	/** The read index. */
	public int readIndex; // Index within read block of next object

	/**
	 * Instantiates a new shared buffer output port.
	 *
	 * @param owner the owning shared buffer
	 * @param pn the pn
	 * @param desc the desc
	 */
	public SharedBufferOutputPort(SharedBuffer<T> owner, int pn,String desc) {
		super(owner, pn, desc, Type.PULL, Direction.OUT);
	}
	
	/**
	 * This port is created without an owner.
	 */
	public SharedBufferOutputPort(int pn,String desc) {
		super(pn, desc, Type.PULL, Direction.OUT);
	}
	
	
}
