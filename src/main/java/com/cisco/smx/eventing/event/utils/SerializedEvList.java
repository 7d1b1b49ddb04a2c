package com.cisco.smx.eventing.event.utils;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.Event;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container of serialized {@link Event} objects. Their encoding in the stream is dependent on {@link CodecManager}
 * .The underlying data structure is collection of byte arrays. The first element of the byte array will
 * be used by the CodecManager to determine the codec.
 * Note: the serialization is defined to make use of the encode method defined for each Event.
 * The encoding that is used depends on the object type and the codec used in the Event's encode/decode method.
 * <p/>
 * The underlying structure of the object is {@link List} of byte arrays.
 * 
 * WARNING: This class is not meant for generic purpose serialization mechanism for {@link Event}
 * objects. The encode/decode method for the Event objects should be used for that purpose.
 * This class achieves efficiency because the underlying encoding mechanism manages the entire
 * object.
 */
public class SerializedEvList implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Null and an empty list are kept distinct: null means the constructor received no list, and
     * getters then return null or 0.
     */
    private List<byte[]> serEvList = null;

    /**
     * Create a {@link SerializedEvList}
     * @param evList the list of {@link Event}
     */
    public SerializedEvList(List<Event> evList) throws IOException {
    	serEvList = null;
    	if (evList != null) { 
    		serEvList = new ArrayList<byte[]> (evList.size());
	    	for (Event ev: evList) {
    			// Each event is encoded once here, so later changes to the source events are not
    			// seen by this container.
    			serEvList.add(ev.toBytes());
	    	}
    	}
    }

    /**
     * Returns the list of decoded events in the serialized list
     * @return List of decoded events
     */
    public List<Event> getDecodedEvList() throws IOException{
    	List<Event> ret = null;
    	if (serEvList != null) {
        	ret = new ArrayList<Event>(serEvList.size());
    		for (byte[] bytes: serEvList) {
    			// The first byte of each encoded event selects the codec, so every entry must be
    			// non-empty and start with a byte that CodecManager recognises.
    			CodecManager.ObjectType ot = CodecManager.ObjectType.getObjectType(bytes[0]);
    			ret.add( (Event) ot.getCodec().decode(bytes));
    		}
    	}
    	return ret;
    }
    
    /**
     * @return the size of the underlying serialized list or 0 if there is no list
     */
    public int getSize() {
    	return (serEvList == null ? 0 : serEvList.size());
    }

    /**
     * Get the event at the position
     * @param index get the index of the event
     * @return the event or null if there is no list
     */
    public Event getEvAt(int index) throws IOException{
    	Event ret = null;
    	
    	if (serEvList != null) { 
			// Index bounds are checked only by List.get, which throws IndexOutOfBoundsException
			// for an out-of-range index.
			CodecManager.ObjectType ot = CodecManager.ObjectType.getObjectType(serEvList.get(index)[0]);
			ret = (Event) ot.getCodec().decode(serEvList.get(index));
    	}
		return ret;
    }
    
    /**
     * Java serialization mechanism. See the class definition for details.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
    	// Only the list of byte arrays is written, so the event classes themselves never pass
    	// through Java serialization.
    	out.writeObject(serEvList);
    }

    /**
     * Java deserialization mechanism. See the class definition for details.
     */
    @SuppressWarnings("unchecked") // to compensate for the unchecked cast
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	serEvList = (List<byte[]>) in.readObject(); //unchecked cast
    }

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		try {
			// Every event is decoded on each call, so the cost grows with list size.
			List<Event> l = getDecodedEvList();
			
			if ( l != null) {
				b.append("EvList Size =" + l.size() + "\n");
				// one event per line instead of the default list toString
				for (Event ev : l) {
					b.append(ev).append('\n');
				}
			} else {
				b.append("EvList = NULL");
			}
		} catch (IOException e) {
			b.append( "Exception when generating toString " + e.getMessage());
		}
		return b.toString();
	}
	
}
