/*
 * Gives classes a display name from the nameoverride.properties classpath resource, which is
 * loaded once when this class initializes.
 */
package com.cisco.ngfw.onbox.nameoverride;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameOverrideUtil {
    private static Properties classToDisplayableNameMapping = new Properties();
    private static final Logger LOGGER = LoggerFactory.getLogger(NameOverrideUtil.class);

    static {
        // A missing or unreadable resource is only logged, so lookups then fall back to simple
        // names.
        try (InputStream inputStream = NameOverrideUtil.class.getResourceAsStream("/nameoverride.properties"))
        {
            if (inputStream != null) {
                classToDisplayableNameMapping.load(inputStream);
            } else {
                LOGGER.error("No resource with name nameoverride.properties found");
            }
        } catch (IOException ex) {
            LOGGER.error("Error occurred while loading properties from nameoverride file", ex);
        }
    }
    /**
     * Looks up the fully qualified class name and falls back to the simple name; for example, an
     * unmapped com.example.Foo gives Foo.
     */
    public static String getDisplayableName(Class<?> className) {
        return classToDisplayableNameMapping.getProperty(className.getName(), className.getSimpleName());
    }
}
