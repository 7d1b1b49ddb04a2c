/*
 * JAXB-bound event type from catalog XML, ordered by numeric id. Virtual field types are not read
 * from XML; they are injected through setVirtualFieldTypes as a map keyed by field ID. Populating
 * them delegates to static helpers on XMLEventTypeCatalog, which receive each field type together
 * with the whole map.
 */
package com.cisco.smx.eventing.event.typecatalog;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.EvField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.slf4j.event.Level;

public class XMLEventType  implements Comparable<XMLEventType> , EventType {
    
    @XmlAttribute(required=true, name="name")
    public String _name;
    
    @XmlAttribute(name="displayName")
    public String _displayName;
    
    @XmlAttribute(name="displayAction")
    public String _displayAction;


    @XmlAttribute(required=true, name="id")
    public long _id;

    @XmlAttribute(name="level")
    public String _level = "info";
    
    
    @XmlElement(required=true, name="Description")
    public String description;

    @XmlElement(defaultValue="false")
    public boolean excludeFromReports;

    @XmlElement(name="FieldType")
    public List<XMLEventFieldType> _fieldTypes = new ArrayList<XMLEventFieldType>();


    /**
     * Starts empty, so until setVirtualFieldTypes is called, populateVirtualFields does nothing
     * and populateVirtualField returns null.
     */
    private Map<Integer, ? extends EventVirtualFieldType> _virtualFieldTypes = new HashMap<Integer, 
					 EventVirtualFieldType>();
    @Override
    public int compareTo(XMLEventType o) {
        XMLEventType fet = o;
        return Long.valueOf(_id).compareTo(fet._id);
    }

    @Override
    public Iterable<? extends EventFieldType> getFieldTypes(){
        return _fieldTypes;
    }


    public void setVirtualFieldTypes(
                      Map<Integer, ? extends EventVirtualFieldType> vfs){
        _virtualFieldTypes = vfs;
    }
    
    @Override
    public void populateVirtualFields(QueryRecord record){ 
	// Fields are filled in the map's iteration order, which is unspecified for the default
	// HashMap.
	for (EventVirtualFieldType vFieldType : this._virtualFieldTypes.values()) {
	    XMLEventTypeCatalog.populateVirtualField(record,vFieldType,_virtualFieldTypes);
	}
    }

    @Override
    public EvField populateVirtualField( QueryRecord record, int fieldId) {
	
	 // For an ID with no virtual field type on this event, it returns null without touching the
	 // record.
	 if (!_virtualFieldTypes.containsKey(fieldId)) return null;
	    
        EvField ef = XMLEventTypeCatalog.populateVirtualField(record, _virtualFieldTypes.get(fieldId),_virtualFieldTypes); 

        return ef;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public long getID() {
        return _id;
    }
    
   
    /**
     * Derived from the _level attribute, matched case-insensitively. INFO is returned when it
     * names no known level.
     */
    @Override
    public Level getLevel() {
	// For example, level="Warn" yields WARN, while "warning" matches no Level name and yields
	// INFO.
	for (Level l : Level.values()) if (l.name().equalsIgnoreCase(_level)) return l;
        return Level.INFO;
    }

    @Override
    public boolean isVirtualField(int fieldId) {
        // Also true for IDs the catalog treats as common, so this can be true where
        // populateVirtualField returns null.
        return _virtualFieldTypes.containsKey(fieldId) || XMLEventTypeCatalog.isCommonVirtualField(fieldId);
    }

    @Override
    public String getDescription() {
	return description;
    }
}
