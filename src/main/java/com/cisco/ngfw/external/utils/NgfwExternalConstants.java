/*
 * Holds fixed values for external script calls: the onbox marker path and the manager script
 * paths, each passed through Util.relocate, with the script paths padded by spaces for
 * concatenation.
 */
package com.cisco.ngfw.external.utils;

import com.cisco.ngfw.utils.Util;

public class NgfwExternalConstants {
     public static final String ONBOX_RUN_FILE_PATH = Util.relocate("/etc/sf/onbox.run");

     public static final String SUDO = "sudo ";
     public static final String ADD_MANAGER_SCRIPT = " " + Util.relocate("/usr/local/sf/bin/add_manager.pl") + " ";
     public static final String REMOVE_MANAGER_SCRIPT = " " + Util.relocate("/usr/local/sf/bin/remove_managers.pl") + " ";
     public static final String DONTRESOLVE = "DONTRESOLVE";
}
