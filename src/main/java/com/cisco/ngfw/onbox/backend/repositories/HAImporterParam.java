/*
 * A subclass of ImporterParam that adds no fields or methods of its own.
 */
package com.cisco.ngfw.onbox.backend.repositories;

public class HAImporterParam extends ImporterParam {
}
