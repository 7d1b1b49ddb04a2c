package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.IdEntity;

/**
 * <p>
 * Classes implementing this interface can provide their own system Information which is nothing
 * but just data used to serve the default api GET call.
 * </p>
 * <p>
 * For providers not annotated with
 * {@link com.cisco.ngfw.onbox.annotations.CacheableSystemInformation},
 * {@link SystemInformationProvider#getEntityObject()} is called every time the cached system
 * information is requested.
 * </p>
 **/
public interface SystemInformationProvider<T extends IdEntity> {

    /**
     * Returns the backed object.
     */
    T getEntityObject();

    /**
     * <p>Key that will be used as JSON key to display the value of the associated object.</p>
     * <p>
     * By default the key used is Camel case of the simple class name.
     * <ul>
     *     <li>
     *         {@code class VersionInfo} is represented as {@code "versionInfo"}
     *     </li>
     *     <li>
     *         {@code class XYZ112Entity} is represented as {@code "xYZ112Entity"}
     *     </li>
     * </ul>
     * </p>
     **/
    default String getKey() {
        // Assumes a non-empty simple name; an anonymous class has an empty name and charAt(0)
        // would throw.
        StringBuilder className = new StringBuilder(providingType().getSimpleName());
        // Only the first character is lowered, so "XYZ112Entity" becomes "xYZ112Entity", not
        // "xyz112Entity".
        className.setCharAt(0, Character.toLowerCase(className.charAt(0)));
        return className.toString();
    }

    /**
     * Return the class type that is associated with the implementor.
     */
    Class<T> providingType();
}
