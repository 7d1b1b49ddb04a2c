package com.cisco.ngfw.onbox.backend;

/**
 * Describes the order in which the restore tasks
 * are to be run, as to resolve the inter-dependencies
 * between various pieces of state.
 * 
 * A correct order guarantees to have referenced items
 * restored before the referencing items.
 * 
 * The lower the restore order number, the earlier it runs.
 * 
 */
public interface RestoreOrder {
    /**
     * Below the smart license and cloud restore orders, so preserved entities are imported before
     * those tasks run.
     */
    int PRESERVED_ENTITIES_IMPORT = 99;
    
    //HOLES: to leave room for anything which is not covered here.
    int SMART_LICENSE_RESTORE = 1001;
    /**
     * Gaps between values leave room to insert new tasks without renumbering.
     */
    int SMART_LICENSE_STARTUP = 1002;

    //Note: Be sure to always leave HOLES
    int CLOUD_SERVICES_RESTORE = 1010;
}
