package com.cisco.ngfw.kidcat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Runs the exploded war as the README starts it: kidcat's Main on embedded Tomcat, on a free port,
 * in a scratch working folder.
 */
public class KidcatStartIT {

    private static final List<String> OPENS = Arrays.asList("java.lang", "java.nio", "sun.nio.ch", "java.io", "java.util", "java.lang.reflect");

    /**
     * The java command of a program that opens the store, up to its own options: the JVM options
     * that embedded Neo4j and the IP checks need, and an ims.conf that puts the box's folders below
     * the scratch folder, as the README's starts do.
     */
    public static List<String> boxJava(Path work) throws IOException {
        Path imsConf = Files.write(work.resolve("ims.conf"), ("SF_ROOT_PATH=" + work + "\nSF_ETC_ROOT_PATH=" + work
                + "\nSF_DATA_ROOT_PATH=" + work + "\n").getBytes(StandardCharsets.UTF_8));
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        for (String open : OPENS) {
            command.add("--add-opens");
            command.add("java.base/" + open + "=ALL-UNNAMED");
        }
        command.addAll(Arrays.asList("--add-exports", "java.base/sun.net.util=ALL-UNNAMED", "-Dims.conf=" + imsConf));
        return command;
    }

    @Test
    public void warStartsInKidcatTomcat() throws Exception {
        String war = new File(System.getProperty("war.dir", "target/onbox-manager-1.0-SNAPSHOT")).getAbsolutePath();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path work = Files.createTempDirectory("kidcat");
        Path log = work.resolve("out.log");
        List<String> command = boxJava(work);
        command.addAll(Arrays.asList("-Dapplication.hwprofile=default-platform",
                "-Dspring.profiles.active=dev,db,server-mode,default-platform",
                "-cp", war + "/WEB-INF/classes" + File.pathSeparator + war + "/WEB-INF/lib/*",
                Main.class.getName(), war, "-n", "-p", String.valueOf(port)));
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            String out = "";
            for (int i = 0; i < 600 && process.isAlive() && !out.contains("Starting ProtocolHandler"); i++) {
                Thread.sleep(500);
                out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            }
            // the container found the war's initializer through META-INF/services and it started the Spring root
            assertTrue(out.contains("Root WebApplicationContext: initialization started"), out);
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/fdm/v6/object/networks").openConnection();
            assertTrue(connection.getResponseCode() > 0);
        } finally {
            process.destroy();
            process.waitFor();
        }
    }
}
