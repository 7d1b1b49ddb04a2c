package com.cisco.ngfw.onbox;

import com.cisco.ngfw.onbox.backend.services.configurations.ServiceConfiguration;
import com.cisco.ngfw.onbox.bootstrap.configurations.BootstrapConfiguration;
import com.cisco.ngfw.onbox.utils.ArgumentUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class NGFWApplication {

    public static void main(String[] args) throws Exception{

        // With no arguments nothing runs, not even the Spring context.
        if(null != args && 0 < args.length )
        {
            Map<String, String> cmdArgsMap = ArgumentUtils.parseCommandArgs(args);
            // Only "true" (any case) deletes; a missing key gives null, which never matches.
            if ("true".equalsIgnoreCase(cmdArgsMap.get("deletedb"))) {
                // The store path comes from the db.location system property and defaults to
                // db/ngfw.db, relative to the working directory.
                final String dbLocation = System.getProperty("db.location", "db/ngfw.db");
                // The directory is removed before the context starts, so the beans open an empty
                // store.
                FileUtils.deleteDirectory(new File(dbLocation));
            }

            // try-with-resources closes the context, and every bean in it, once the arguments are
            // handled. ServiceConfiguration scans nothing: the bootstrap program's configuration
            // brings in the application's beans (REST left out), the arguments handler among them.
            try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ServiceConfiguration.class, BootstrapConfiguration.class)) {
                NGFWArgsHandler cmdArgsHandler = context.getBean(NGFWArgsHandler.class);

                cmdArgsHandler.handleCommandArgs(context, cmdArgsMap);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
            // The store's APOC pools keep their threads after the store closes, so the JVM ends
            // here, as the other programs on the store end theirs.
            System.exit(0);
        }
    }
}
