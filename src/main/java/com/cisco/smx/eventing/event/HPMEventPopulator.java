/*
 * Loads a single event type catalog by name through EventTypeCatalogLoader, and main prints a few
 * entries from a fixed catalog file.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.event.typecatalog.EventTypeCatalogLoader;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class HPMEventPopulator {

	public HPMEventPopulator(String hpmCatalogName) {
		this.hpmCatalogName = hpmCatalogName;
	}
	
	private String hpmCatalogName;
	
	public XMLEventTypeCatalog getHPMEventCatalog() throws FileNotFoundException, IllegalArgumentException {
		List<String> catalogFiles = new ArrayList<String>();
		// The loader takes a list, so the one stored name is wrapped in a one-element list; each
		// call loads the catalog again.
		catalogFiles.add(hpmCatalogName);
		return EventTypeCatalogLoader.loadCatalogs(catalogFiles);
	}
	
	public static void main(String args[]) {
		String fileName ="catalog/HPMEventTypeCatalog.xml";

		// Any exception while loading or printing, such as FileNotFoundException for a missing
		// catalog, only has its stack trace printed.
		try {
			HPMEventPopulator popObj = new HPMEventPopulator(fileName);
			XMLEventTypeCatalog catalog = popObj.getHPMEventCatalog();
			System.out.println("Event Type ID "+catalog.getName()+" "+catalog.getFalconEventName(1L)+" "+catalog.getFalconEventName(2L));
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	
	}
}
