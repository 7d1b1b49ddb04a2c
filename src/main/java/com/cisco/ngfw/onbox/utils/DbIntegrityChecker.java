package com.cisco.ngfw.onbox.utils;

/**
 * The integrity checker for the database content.
 * 
 * A component may implement this interface if it needs to check the validity of
 * the data it reads from the database.
 * 
 *
 */
public interface DbIntegrityChecker
{

    /**
     * This method checks the validity of the data the component needs to read from
     * the database
     * 
     * @return True if the data is in a valid state.
     */
    public boolean verifyIntegrity();
}
