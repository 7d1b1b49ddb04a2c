package com.cisco.ngfw.onbox.backend.repositories.filters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A factory that locates and returns an instance of the appropriate FilterProcessor.
 * We find and instantiate a filter processor based on the class name. We use reflection
 * to find and intantiate the actual filter processor. If the filter processor is not
 * found, then we return an instance of GenericFilterProcessor which will generate a
 * generic cypher query
 */
@Component
public class FilterProcessorFactory {
    private static final String FILTER_PROCESSORS_PACKAGE = "com.cisco.ngfw.onbox.backend.repositories.filters";
    private static Logger logger = LoggerFactory.getLogger(FilterProcessorFactory.class);

    /**
     * Find and return an instance of a FilterProcessor based on the class name
     *
     * @param className Name of the class for which the filter processor is needed
     * @return a filter processor matching the given classname. If a custom filter processor
     *          matching the name is not found, return an instance of GenericFilterProcessor;
     *          if it is found but cannot be instantiated, return null
     */
    public FilterProcessor filterProcessorFor(String className) {
        // The class is looked up as FILTER_PROCESSORS_PACKAGE + "." + className +
        // "FilterProcessor", so "Foo" resolves to ...filters.FooFilterProcessor.
        FilterProcessor filterProcessor = null;
        try {
            String classFullName = String.format("%s.%sFilterProcessor",
                                            FILTER_PROCESSORS_PACKAGE,
                                            className);

            // Needs a public no-argument constructor; a class that exists but fails to instantiate
            // or cast falls to the general catch and yields null.
            filterProcessor = (FilterProcessor) Class.forName(classFullName).newInstance();
        } catch (ClassNotFoundException ex) {
            // If class name is not found, that is not a real error.
            // We can continue processing the filter using GenericFilterProcessor.
            logger.debug("Using Generic Filter Processor for {}", className);
            // A missing class is the normal path for entities without their own processor.
            filterProcessor = new GenericFilterProcessor();
        } catch (Exception ex) {
            // Unexpected error. Log an error message but do not generate a valdation
            // exception; no filter processor is returned in this case.
            logger.error("Unable to find a filterProcessor class for:" + className + " - "
                        + ex.getMessage());
        }

        // Callers must handle null, which is returned only when instantiation failed for a reason
        // other than a missing class.
        return filterProcessor;
    }
}
