/*
 * A pass-through pipeline component that fills in virtual fields on events, using an event-type
 * catalog loaded from files or from a reader. Each constructor builds the catalog first and then
 * calls init, which links the catalog to the shared EvFieldCatalog instance. processEvent fills
 * the common virtual fields for every event, then the fields defined by the event's own type if it
 * has one. populateVirtualField and isVirtualField answer per-field questions in the same order,
 * checking common definitions first and then the event's type.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.engine.component.EvPassthroughComponent;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.typecatalog.EventType;
import com.cisco.smx.eventing.event.typecatalog.EventTypeCatalogLoader;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.List;

public class VirtualFieldPopulator extends EvPassthroughComponent<Event> {

    protected XMLEventTypeCatalog _catalog;

    public VirtualFieldPopulator(String aName, List<String> fileNames)
            throws FileNotFoundException {
        super(aName);
        // Loading may throw FileNotFoundException before init runs; init is called only after
        // _catalog is assigned.
        _catalog = EventTypeCatalogLoader.loadCatalogs(fileNames);
        init();
    }

    public VirtualFieldPopulator(String aName, Reader inputReader) {
        super(aName);
        _catalog = EventTypeCatalogLoader.generateCatalog(inputReader);
        init();
    }

    protected void init() {
        // Registers the catalog's virtual field definitions with the global EvFieldCatalog, which
        // the common-field lookups below also use.
        _catalog.setVirtualFields(EvFieldCatalog.getInstance());
    }

    @Override
    public void processEvent(Event currEvent) {
        // Common virtual fields are filled even when the event has no type.
        XMLEventTypeCatalog.populateCommonVirtualFields(currEvent);
        EventType eventType = currEvent.getEventType();
        processEventForType(currEvent, eventType);
    }

    protected void processEventForType(Event currEvent, EventType eventType) {
        // Events without a type get only the common virtual fields.
        if (eventType == null) {
            return;
        }
        eventType.populateVirtualFields(currEvent);
    }

    /***
     * populateVirtualField record - Record in question vFieldID - ID of the Virtual Field.
     */
    public EvField populateVirtualField(QueryRecord record, int vFieldID) {
        /* will only execute if its a common virtual field */
        EvField cvField = XMLEventTypeCatalog.populateCommonVirtualField(record, vFieldID,
                EvFieldCatalog.getInstance());

        // A non-null result means vFieldID is a common virtual field, so the type-specific lookup
        // is skipped.
        if (cvField != null) {
            return cvField;
        }

        // else check if it is user defined eventType
        EventType eventType = record.getEventType();
        // Returns null when the field is not common and the record has no type to resolve it.
        if (eventType == null) {
            return null;
        }
        else {
            return eventType.populateVirtualField(record, vFieldID);
        }
    }

    /***
     * isVirtualField currEvent - Event in question vFieldID - ID of the Virtual Field.
     */
    public boolean isVirtualField(Event currEvent, int vFieldID) {
        /* check for common one */
        boolean check = XMLEventTypeCatalog.isCommonVirtualField(vFieldID);

        if (check) {
            return check;
        }

        /* check for user defined */

        EventType eventType = currEvent.getEventType();
        // An event with no type can have only common virtual fields.
        if (eventType == null) {
            return false;
        }
        return eventType.isVirtualField(vFieldID);
    }

    public XMLEventTypeCatalog getCatalog() {
        return _catalog;
    }

}
