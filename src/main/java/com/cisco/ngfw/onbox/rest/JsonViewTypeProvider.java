/*
 * Supplies the Jackson view class used to filter properties when JSON is read or written; null
 * means no view.
 */
package com.cisco.ngfw.onbox.rest;

public interface JsonViewTypeProvider {
    Class<?> getViewType();
}
