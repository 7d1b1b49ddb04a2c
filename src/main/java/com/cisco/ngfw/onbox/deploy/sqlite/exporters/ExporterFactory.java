/*
 * Looks up the Spring-managed exporter for an entity class by naming convention. The entity's
 * simple class name is turned into a class in this package ending in Exporter, that class is
 * loaded by reflection, and its bean is fetched from the ApplicationContext. Any failure along the
 * way, from an unknown class to a missing bean, reaches callers as ApplicationException carrying
 * GENERAL.unknownError.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ExporterFactory {

    private static final String EXPORTER_PKG = "com.cisco.ngfw.onbox.deploy.sqlite.exporters";
    /**
     * Filled with the package and the entity's simple name, e.g. ICMPv4PortObject becomes
     * com.cisco.ngfw.onbox.deploy.sqlite.exporters.ICMPv4PortObjectExporter.
     */
    private static final String FORMATTER_STR = "%s.%sExporter";

    @Autowired
    private ApplicationContext applicationContext;

    private static  Logger logger = LoggerFactory.getLogger(ExporterFactory.class);

    public ObjectExporterBase<?> get(Class<?> clazz) {
        try {
            // Only the simple name is used, so a subclass is matched by its own name and not by
            // its parent's exporter.
            Class<?> exporterClz = getExporterClassForEntity(clazz.getSimpleName());
            if (exporterClz == null) {// Not found
                logger.debug("Exporter class is not found for model class: {}", clazz.getName());
                // This exception is caught by the handler below and wrapped again, so callers see
                // an ApplicationException whose cause is another ApplicationException.
                throw new ApplicationException("GENERAL.unknownError");
            }

            // getBean fails if no bean of that class is registered, even when the class itself
            // loads.
            ObjectExporterBase<?> exporter = (ObjectExporterBase<?>) applicationContext.getBean(exporterClz);
            return exporter;
        } catch (Exception ex) {
            logger.error("Error finding Exporter Class for Entity " + clazz.getName(), ex);
            throw new ApplicationException("GENERAL.unknownError", ex);
        }
    }

    private static Class<?> getExporterClassForEntity(String name) {
        Class<?> exporterClass = null;
        try {
            /* Special exporter class for pki entities */
            if (name.equals("ExternalCACertificate")) {
                String className = String.format(FORMATTER_STR, EXPORTER_PKG, "ExternalCACertificate");
                exporterClass = Class.forName(className);
            } else if (name.equals("ExternalCertificate")) {
                String className = String.format(FORMATTER_STR, EXPORTER_PKG, "ExternalCertificate");
                exporterClass = Class.forName(className);
            } else if (name.equals("InternalCertificate")) {
                String className = String.format(FORMATTER_STR, EXPORTER_PKG, "InternalCertificate");
                exporterClass = Class.forName(className);
            } else if (name.equals("InternalCACertificate")) {
                String className = String.format(FORMATTER_STR, EXPORTER_PKG, "InternalCACertificate");
                exporterClass = Class.forName(className);
            } else {
                String className = String.format(FORMATTER_STR, EXPORTER_PKG, name);
                exporterClass = Class.forName(className);
            }
        } catch (ClassNotFoundException e) {
            // A missing class is only logged at debug level and reported to the caller as null.
            logger.debug("Class not found - " + e);
        }

        return exporterClass;
    }
}
