package com.cisco.ngfw.onbox.rest.services.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigExport;
import com.cisco.ngfw.onbox.rest.backwardcompatibility.BackwardCompatibilityHandlerFactory;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.onbox.utils.PlatformUtils;
import org.junit.jupiter.api.Test;
import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Request;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.engine.Engine;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.routing.Router;
import org.restlet.resource.ServerResource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class NGFWConverterTest {

    /** The export jobs' resource, reading its body as the project's resources do. */
    public static class ExportJobs extends ServerResource {
        /**
         * This is static because Restlet makes a new resource for each request, and the test reads
         * the result after the call.
         */
        static ScheduleConfigExport created;

        @Override
        protected Representation post(Representation entity) {
            // toObject goes through the engine's registered converters, with the NGFWConverter
            // first among them.
            created = toObject(entity, ScheduleConfigExport.class);
            return null;
        }
    }

    /**
     * A body sent to the v6 API is of the current version: the export type, which has no older
     * version, is read as it is sent instead of being refused as an older version's.
     */
    @Test
    void aV6BodyIsAJobOfTheCurrentVersion() throws Exception {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        // Only these beans and the platform below are registered, so the context must refresh with
        // them alone.
        spring.register(NGFWConverter.class, BackwardCompatibilityHandlerFactory.class, ApplicationContextUtils.class);
        // the body's JSON view: the system information's platform, here none
        spring.registerBean(PlatformUtils.class, () -> new PlatformUtils() {
            @Override
            public Class<?> getPlatformModelClass() {
                return Object.class;
            }
        });
        spring.refresh();
        // Index 0 puts it ahead of the engine's other converters for the JSON body. The engine's
        // list is shared by the whole JVM and is not restored afterwards.
        Engine.getInstance().getRegisteredConverters().add(0, spring.getBean(NGFWConverter.class));
        Component component = new Component();
        // the REST servlet's application under its API prefix, as NgfwSpringServerServlet attaches it
        component.getDefaultHost().attach("/api/fdm/v6", new Application() {
            @Override
            public Restlet createInboundRoot() {
                Router router = new Router(getContext());
                // This path is relative to the "/api/fdm/v6" prefix the application is attached
                // under.
                router.attach("/jobs/scheduleconfigexport", ExportJobs.class);
                return router;
            }
        });
        component.start();
        // No server connector is added, so the request is handed straight to the component.
        component.handle(new Request(Method.POST, "http://127.0.0.1/api/fdm/v6/jobs/scheduleconfigexport", new StringRepresentation(
                "{\"type\":\"scheduleconfigexport\",\"configExportType\":\"FULL_EXPORT\",\"doNotEncrypt\":true}", MediaType.APPLICATION_JSON)));
        component.stop();
        // The export type sent in the body must reach the resource unchanged.
        assertEquals(ScheduleConfigExport.ConfigExportType.FULL_EXPORT, ExportJobs.created.getConfigExportType());
    }
}
