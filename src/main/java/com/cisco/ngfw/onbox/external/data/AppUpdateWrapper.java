/*
 * Holds two lists of applications, the added ones and the updated ones, as public fields so that
 * one value can carry both results.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.models.ApplicationBase;

import java.util.List;

public class AppUpdateWrapper<T extends ApplicationBase> {
    public List<T> addedApps;
    public List<T> updatedApps;

    AppUpdateWrapper(List<T> addedApps, List<T> updatedApps) {
        this.addedApps = addedApps;
        this.updatedApps = updatedApps;
    }
}
