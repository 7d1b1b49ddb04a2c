/*
 * Unchecked exception carrying only a message; the invalid-field-name exception extends it.
 */
package com.cisco.smx.eventing.event.catalog;

public class CatalogException extends RuntimeException {
	public CatalogException(String message) {
		super(message);
	}
}
