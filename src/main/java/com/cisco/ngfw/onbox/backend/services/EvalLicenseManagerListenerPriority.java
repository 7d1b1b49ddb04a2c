/*
 * Priority bounds for eval listeners; smaller numbers are notified earlier.
 */
package com.cisco.ngfw.onbox.backend.services;

public class EvalLicenseManagerListenerPriority {

    public static final int HIGHEST_PRIORITY = 0;
    public static final int LOWEST_PRIORITY = 100;
}
