package com.cisco.smx.eventing.engine.sharedbuffer;

import java.util.BitSet;

/**
 * A block of events in a shared buffer.
 *
 * @param <T> the generic type
 */
public class SharedBufferBlock<T> {

    /** The flags. */
    private BitSet flags; // bit mask to show readers using it

    /** The size. */
    private int size; // size of the block

    /** The events. */
    private Object[] events; // array of events
    
    /** The next. */
    public SharedBufferBlock<T> next; // pointer to next block

    /**
     * Instantiates a new shared buffer block.
     *
     * @param size the size
     * @param nextBlock the next block
     */
    public SharedBufferBlock(int size,SharedBufferBlock<T> nextBlock )
    {
        // A block with a null next links to itself, forming a one-block ring.
        this.events = new Object[size];
        this.size = size;
        if(nextBlock==null)
        {
            this.next=this;
        }
        else
        {
            this.next=nextBlock;
        }
    }

    /**
     * Store event.
     *
     * @param position the position
     * @param event the event
     * @return true, if successful
     */
    public boolean storeEvent(int position , T event)
    {
        // A position outside 0 to size - 1 is ignored and reported by returning false.
        if (position >= 0 && position < this.size) {
            this.events[position] = event;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the flags.
     *
     * @param flags the new flags
     */
    public void setFlags(BitSet flags){
        if(this.flags==null){
            this.flags = new BitSet();
        }
        // The bits are copied, not shared, so later changes to the buffer's mask do not affect
        // blocks already filled.
        this.flags.clear();
        if (flags != null) {
            for (int i = 0; i < flags.length(); i++) {
                if (flags.get(i)) {
                    this.flags.set(i);
                }
            }
        }
    }

    /**
     * Clear flag.
     *
     * @param index the index
     */
    public void clearFlag(int index)
    {
        if (this.flags==null){
            this.flags = new BitSet();
        }
        this.flags.clear(index);
    }

    /**
     * Gets the flags.
     *
     * @return the flags
     */
    public BitSet getFlags(){
        // The flags are created on first access, so a block that never had flags set reports no
        // readers.
        if (this.flags==null){
            this.flags= new BitSet();
            this.flags.clear();
        }
        return this.flags;
    }

    /**
     * Gets the object.
     *
     * @param position the position
     * @return the object
     */
    @SuppressWarnings("unchecked")
    public T getObject(int position)
    {
        // The position is not range-checked; a value outside 0 to size - 1 throws
        // ArrayIndexOutOfBoundsException.
        return (T)events[position];
    }

}
