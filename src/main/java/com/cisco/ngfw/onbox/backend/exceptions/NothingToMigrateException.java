package com.cisco.ngfw.onbox.backend.exceptions;

/**
 * This exception is thrown when interface migrate cannot find anything to
 * migrate. This doesn't mean that migration didn't occur, but there was nothing
 * to exported to trigger the migration.
 */
public class NothingToMigrateException extends Exception {}
