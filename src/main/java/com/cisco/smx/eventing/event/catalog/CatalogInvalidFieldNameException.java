/*
 * Thrown by name lookup when the catalog's name-to-id map has no entry for the name.
 */
package com.cisco.smx.eventing.event.catalog;

class CatalogInvalidFieldNameException extends CatalogException {
	public CatalogInvalidFieldNameException(String fieldName) {
		super("Could not find field " + fieldName + " in the catalog");
	}
}
