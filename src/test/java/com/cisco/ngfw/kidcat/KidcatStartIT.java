package com.cisco.ngfw.kidcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.bootstrap.NGFWBootstrapAppIT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/**
 * Runs the exploded war as the README starts it: kidcat's Main on embedded Tomcat, on a free port,
 * in a scratch working folder.
 */
public class KidcatStartIT {

    /** The exploded war that the build made. */
    public static final String WAR = new File(System.getProperty("war.dir", "target/onbox-manager-1.0-SNAPSHOT")).getAbsolutePath();

    /**
     * The class path of the programs beside the web application that open the store: the war's
     * classes and libraries.
     */
    public static final String STORE_PROGRAM_CLASS_PATH = WAR + "/WEB-INF/classes" + File.pathSeparator + WAR + "/WEB-INF/lib/*";

    private static final List<String> OPENS = Arrays.asList("java.lang", "java.nio", "sun.nio.ch", "java.io", "java.util", "java.lang.reflect");

    /**
     * The java command of a program that opens the store, up to its own options: the JVM options
     * that embedded Neo4j and the IP checks need, and an ims.conf that puts the box's folders below
     * the scratch folder, as the README's starts do.
     */
    public static List<String> boxJava(Path work) throws IOException {
        // All three roots point at the scratch folder, so the box's folders lie below it.
        // Files.write creates or truncates the file.
        Path imsConf = Files.write(work.resolve("ims.conf"), ("SF_ROOT_PATH=" + work + "\nSF_ETC_ROOT_PATH=" + work
                + "\nSF_DATA_ROOT_PATH=" + work + "\n").getBytes(StandardCharsets.UTF_8));
        List<String> command = new ArrayList<>();
        // The child runs on the same Java installation as the tests.
        command.add(System.getProperty("java.home") + "/bin/java");
        // Each package becomes "--add-opens java.base/<package>=ALL-UNNAMED", since the war's
        // classes run from the class path, in the unnamed module.
        for (String open : OPENS) {
            command.add("--add-opens");
            command.add("java.base/" + open + "=ALL-UNNAMED");
        }
        command.addAll(Arrays.asList("--add-exports", "java.base/sun.net.util=ALL-UNNAMED", "-Dims.conf=" + imsConf));
        return command;
    }

    static HttpURLConnection call(String method, String url, String token, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    static JsonNode body(HttpURLConnection connection) throws IOException {
        // Any other status fails here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        return new ObjectMapper().readTree(connection.getInputStream());
    }

    /**
     * Starts the war as the README does on the scratch folder's store, with the given profile
     * options, and waits for its connector.
     */
    static Process start(Path work, int port, Path log, String... profileOptions) throws Exception {
        return start(WAR, work, port, log, profileOptions);
    }

    /** The same start on another war folder, its classes and libraries the class path. */
    static Process start(String war, Path work, int port, Path log, String... profileOptions) throws Exception {
        // boxJava returns a new list each time, so adding to it leaves other callers' commands
        // unchanged.
        List<String> command = boxJava(work);
        command.add("-Dapplication.hwprofile=default-platform");
        // Profile options go before -cp so the JVM takes them as system properties; after the main
        // class they would reach Main as program arguments.
        command.addAll(Arrays.asList(profileOptions));
        command.addAll(Arrays.asList(
                "-cp", war + "/WEB-INF/classes" + File.pathSeparator + war + "/WEB-INF/lib/*",
                Main.class.getName(), war, "-n", "-p", String.valueOf(port)));
        // Standard error is merged into the log so the wait loop sees both streams.
        ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        // the box's perl first on the path, for the web application's bare perl (the box's start)
        builder.environment().put("PATH", work.resolve("usr/bin") + File.pathSeparator + System.getenv("PATH"));
        // the box's data folder, where the report UI keeps its saved views (reports/userPrefs)
        builder.environment().put("CISCO_DATA_DIR", work.resolve("ngfw/var/lib/lucene").toString());
        Process process = builder.start();
        try {
            String out = "";
            // Up to 600 polls of 500 ms, five minutes, stopping early when the process dies; the
            // whole log is reread on every poll. The assertions below then fail with the log as
            // their message.
            for (int i = 0; i < 600 && process.isAlive() && !out.contains("Starting ProtocolHandler"); i++) {
                Thread.sleep(500);
                out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            }
            // the container found the war's initializer through META-INF/services and it started the Spring root
            assertTrue(out.contains("Root WebApplicationContext: initialization started"), out);
            assertTrue(out.contains("Root WebApplicationContext initialized"), out);
            return process;
        } catch (Throwable e) {
            // Tomcat keeps running when the Spring root fails
            process.destroy();
            process.waitFor();
            throw e;
        }
    }

    static final String STARTUP_DEPLOYMENT = "Rewriting Snort configuration";

    private static final String DEV_PROFILES = "-Dspring.profiles.active=dev,db,server-mode,default-platform";

    static final String GRANT = "{\"grant_type\":\"password\",\"username\":\"admin\",\"password\":\"%s\"}";

    /** A TCP port of this machine that is free now. */
    static int freePort() throws IOException {
        // Port 0 lets the system pick a port; the socket closes on return, so the port is only
        // free as of now.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The histories of the jobs whose name starts with the given one, once all of them have ended
     * (the startup deployment that the runtime bootstrap stores when Snort counts as disabled:
     * "Rewriting Snort configuration").
     */
    static List<JsonNode> endedJobHistories(String api, String token, String jobName) throws Exception {
        for (int i = 0; ; i++) {
            List<JsonNode> histories = new ArrayList<>();
            // Only the first 100 jobs are looked at.
            for (JsonNode history : body(call("GET", api + "/jobs?limit=100", token, null)).get("items")) {
                if (history.get("jobName").asText().startsWith(jobName)) {
                    histories.add(history);
                }
            }
            // Stops after 240 polls of 500 ms, about two minutes, and returns what it has even if
            // some jobs are still running, so the callers' status checks fail then. An empty list
            // passes allMatch, so when no matching job exists yet the loop returns at once with no
            // histories.
            if (i == 240 || histories.stream().allMatch(history -> Arrays.asList("SUCCESS", "FAILED").contains(history.get("status").asText()))) {
                return histories;
            }
            Thread.sleep(500);
        }
    }

    /** The user names and source addresses of the audit log's events of the given type. */
    static List<String> auditEvents(String api, String token, String type) throws IOException {
        List<String> events = new ArrayList<>();
        for (JsonNode event : body(call("GET", api + "/devices/default/auditevents?limit=1000", token, null)).get("items")) {
            if (event.get("type").asText().equals(type)) {
                events.add(event.get("userName").asText() + "@" + event.get("sourceIp").asText());
            }
        }
        return events;
    }

    /**
     * The web application on the store that the bootstrap program made: its runtime bootstrap
     * passes, the token endpoint signs admin in through the box's account script (the stand-in,
     * with one account), the sign-in and a failed one go into the audit log once each, a network object is created, read back and listed, it shows in the pending
     * changes and the audit log, the physical interfaces and the system information are read, a clean
     * list is uploaded and downloaded, the eventing servlet answers, and the startup deployment that the runtime bootstrap stored runs (it fails: no
     * deployment reaches a device here), and admin signs out. Stopped and started again on the same store, it
     * passes its runtime bootstrap again, signs admin in, has the sign-out once in the audit log, and runs the startup deployment stored this time.
     */
    @Test
    public void warStartsInKidcatTomcat() throws Exception {
        int port = freePort();
        Path work = NGFWBootstrapAppIT.bootstrappedStore();
        Path bin = Files.createDirectories(work.resolve("var/cisco/ngfwWebUi/bin"));
        Files.createDirectories(work.resolve("var/upload"));
        Files.copy(Paths.get("stubs/src/main/perl/pam-user-mgmt.pl"), bin.resolve("pam-user-mgmt.pl"), StandardCopyOption.REPLACE_EXISTING);
        // One account line: the name, a colon, and the SHA-256 of the password as 64 lowercase hex
        // characters.
        Files.write(work.resolve("var/cisco/ngfwWebUi/pam-users"),
                ("admin:" + Hashing.sha256().hashString("Admin-pw1", StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
        String api = "http://127.0.0.1:" + port + "/api/fdm/v6";
        Process process = start(work, port, work.resolve("out.log"), DEV_PROFILES);
        try {
            assertEquals(401, call("GET", api + "/object/networks", null, null).getResponseCode());
            // This failed sign-in is the one counted by the auditfailedloginevent check below.
            assertEquals(400, call("POST", api + "/oauth2/token", null, String.format(GRANT, "wrong")).getResponseCode());
            String token = body(call("POST", api + "/oauth2/token", null, String.format(GRANT, "Admin-pw1"))).get("access_token").asText();

            JsonNode created = body(call("POST", api + "/object/networks", token,
                    "{\"type\":\"networkobject\",\"name\":\"kidcat-host\",\"subType\":\"HOST\",\"value\":\"192.0.2.10\"}"));
            String id = created.get("id").asText();
            assertEquals("192.0.2.10", body(call("GET", api + "/object/networks/" + id, token, null)).get("value").asText());
            JsonNode listed = body(call("GET", api + "/object/networks?filter=name:kidcat-host", token, null)).get("items");
            assertEquals(1, listed.size());
            assertEquals(id, listed.get(0).get("id").asText());

            // routes of the pending changes, the audit log, the physical interfaces and the system information
            assertTrue(body(call("GET", api + "/operational/baseentitydiff?limit=1000", token, null)).get("items").toString().contains("kidcat-host"));
            assertTrue(body(call("GET", api + "/devices/default/auditevents?limit=1000", token, null)).get("items").toString().contains("kidcat-host"));
            // the sign-in and the failed sign-in above, each once in the audit log
            assertEquals(Arrays.asList("admin@127.0.0.1"), auditEvents(api, token, "auditloginevent"));
            assertEquals(Arrays.asList("admin@127.0.0.1"), auditEvents(api, token, "auditfailedloginevent"));
            JsonNode interfaces = body(call("GET", api + "/devices/default/physicalinterfaces", token, null)).get("items");
            assertEquals("physicalinterface", interfaces.get(0).get("type").asText(), interfaces.toString());
            assertEquals(404, call("GET", api + "/devices/default/physicalinterfaces/no-such-interface", token, null).getResponseCode());
            assertEquals("vdbversion", body(call("GET", api + "/operational/systeminformation/default", token, null)).get("vdbVersion").get("type").asText());

            // a clean list is uploaded through the box's upload folder and its file downloads again
            HttpURLConnection upload = call("POST", api + "/object/cleanlists", token, null);
            upload.setDoOutput(true);
            upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=kidcat");
            upload.getOutputStream().write(("--kidcat\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"kidcat.csv\"\r\n\r\n"
                    + Hashing.sha256().hashString("kidcat", StandardCharsets.UTF_8) + "\r\n--kidcat--\r\n").getBytes(StandardCharsets.UTF_8));
            String listId = body(upload).get("id").asText();
            assertEquals(200, call("GET", api + "/object/cleanlists/" + listId, token, null).getResponseCode());

            // the eventing servlet answers through the event server's dispatchers
            JsonNode eventServer = body(call("GET", "http://127.0.0.1:" + port + "/eventing/system/", token, null));
            assertTrue(eventServer.get("data").get("components").toString().contains("eventQueryManager"), eventServer.toString());

            List<JsonNode> startupHistories = endedJobHistories(api, token, STARTUP_DEPLOYMENT);
            assertEquals(1, startupHistories.size(), startupHistories.toString());
            // No deployment reaches a device here, so the startup deployment must end as FAILED.
            assertEquals("FAILED", startupHistories.get(0).get("status").asText(), startupHistories.toString());
            // sign out
            assertEquals(200, call("POST", api + "/oauth2/token", null,
                    "{\"grant_type\":\"revoke_token\",\"access_token\":\"" + token + "\",\"token_to_revoke\":\"" + token + "\"}").getResponseCode());
        } finally {
            process.destroy();
            process.waitFor();
        }

        // Same port and scratch folder as the first run, so the store carries its sign-in,
        // sign-out and job history; the waitFor above has let the first process release both.
        process = start(work, port, work.resolve("out2.log"), DEV_PROFILES);
        try {
            String token = body(call("POST", api + "/oauth2/token", null, String.format(GRANT, "Admin-pw1"))).get("access_token").asText();
            assertEquals(200, call("GET", api + "/object/networks", token, null).getResponseCode());
            // One sign-in from each run.
            assertEquals(2, auditEvents(api, token, "auditloginevent").size());
            assertEquals(Arrays.asList("admin@127.0.0.1"), auditEvents(api, token, "auditlogoutevent"));
            List<JsonNode> startupHistories = endedJobHistories(api, token, STARTUP_DEPLOYMENT);
            // One startup deployment stored by each run's runtime bootstrap.
            assertEquals(2, startupHistories.size(), startupHistories.toString());
            for (JsonNode history : startupHistories) {
                assertEquals("FAILED", history.get("status").asText(), startupHistories.toString());
            }
            // Runs last: it switches the AAA settings to the RADIUS group and leaves radius-admin
            // locked.
            radiusSignIn(api, token);
        } finally {
            process.destroy();
            process.waitFor();
        }
    }

    /**
     * Sign-in through a RADIUS identity source: a freeradius of its own, from a copy of the package's
     * configuration on free ports, with a user whose reply carries the admin AVP of the settings. Its
     * first sign-in makes its user record, with the group as identity source and the AVP's role; a
     * user with the read-only AVP reads and is refused a write; three wrong passwords lock the admin
     * user's name, and the right one is then refused.
     */
    private static void radiusSignIn(String api, String token) throws Exception {
        // freeradius drops to its own account, which reads the copy (it keeps the package's owner)
        Path raddb = Files.createTempDirectory("radius", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x"))).resolve("raddb");
        // cp -a keeps the package's owner and modes; a nonzero exit fails the test before
        // freeradius starts.
        assertEquals(0, new ProcessBuilder("cp", "-a", "/etc/freeradius/3.0", raddb.toString()).inheritIO().start().waitFor());
        int[] ports;
        // Both sockets are open together so the two ports differ. They are closed again before
        // freeradius binds them, so they are only known to be free as of this moment.
        try (DatagramSocket auth = new DatagramSocket(0); DatagramSocket acct = new DatagramSocket(0)) {
            ports = new int[] {auth.getLocalPort(), acct.getLocalPort()};
        }
        // the listen sections of the default site, auth and acct in turn
        Path site = raddb.resolve("sites-enabled/default");
        Matcher port = Pattern.compile("(?m)^\tport = 0$").matcher(new String(Files.readAllBytes(site), StandardCharsets.UTF_8));
        StringBuffer listen = new StringBuffer();
        // Matches are replaced in turn with the auth and acct ports by i % 2: four "port = 0"
        // lines get auth, acct, auth, acct. Lines with any other port are left as they are.
        for (int i = 0; port.find(); i++) {
            port.appendReplacement(listen, "\tport = " + ports[i % 2]);
        }
        // appendTail adds the text after the last match; without it the file would end at the last
        // listen port.
        Files.write(site, port.appendTail(listen).toString().getBytes(StandardCharsets.UTF_8));
        Path clients = raddb.resolve("clients.conf");
        // The secret must equal the identity source's serverSecretKey below. replaceFirst changes
        // only the first occurrence.
        Files.write(clients, new String(Files.readAllBytes(clients), StandardCharsets.UTF_8)
                .replaceFirst("secret = testing123", "secret = Radius.secret1").getBytes(StandardCharsets.UTF_8));
        Path users = raddb.resolve("mods-config/files/authorize");
        // The two users go in front of the file's existing entries. Reply lines start with a tab
        // and a blank line ends each entry. The AVP values must map to ROLE_ADMIN and to a role
        // that may read but not write.
        Files.write(users, ("radius-admin Cleartext-Password := \"Radius-pw1\"\n\tCisco-AVPair = \"fdm.userrole.authority.admin\"\n\n"
                + "radius-ro Cleartext-Password := \"Radius-pw2\"\n\tCisco-AVPair = \"fdm.userrole.authority.ro\"\n\n"
                + new String(Files.readAllBytes(users), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        Path log = raddb.resolveSibling("radius.log");
        // -f keeps freeradius in the foreground, so this Process is the server itself and destroy
        // stops it; -l writes the log the wait loop reads.
        Process radius = new ProcessBuilder("freeradius", "-f", "-d", raddb.toString(), "-l", log.toString()).inheritIO().start();
        try {
            // Up to 60 polls of 500 ms, 30 seconds, with no assertion; if freeradius never becomes
            // ready, the RADIUS sign-in below fails instead.
            for (int i = 0; i < 60 && radius.isAlive() && !(Files.exists(log) && new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("Ready to process requests")); i++) {
                Thread.sleep(500);
            }
            String source = body(call("POST", api + "/object/radiusidentitysources", token, "{\"type\":\"radiusidentitysource\",\"name\":\"radius\","
                    + "\"host\":\"127.0.0.1\",\"serverAuthenticationPort\":" + ports[0] + ",\"serverSecretKey\":\"Radius.secret1\"}")).get("id").asText();
            String group = body(call("POST", api + "/object/radiusidentitysourcegroups", token, "{\"type\":\"radiusidentitysourcegroup\",\"name\":\"radius\","
                    + "\"radiusIdentitySources\":[{\"type\":\"radiusidentitysource\",\"id\":\"" + source + "\"}]}")).get("id").asText();
            String https = api + "/object/aaasettings/00000003-0000-0000-0000-000000000007";
            ObjectNode setting = (ObjectNode) body(call("GET", https, token, null));
            // put returns the settings node and putObject the new identitySourceGroup child, so
            // type and id land in the child.
            setting.put("useLocal", "BEFORE").putObject("identitySourceGroup").put("type", "radiusidentitysourcegroup").put("id", group);
            assertEquals(200, call("PUT", https, token, setting.toString()).getResponseCode());

            String grant = "{\"grant_type\":\"password\",\"username\":\"%s\",\"password\":\"%s\"}";
            String radiusToken = body(call("POST", api + "/oauth2/token", null, String.format(grant, "radius-admin", "Radius-pw1"))).get("access_token").asText();
            List<String> records = new ArrayList<>();
            for (JsonNode user : body(call("GET", api + "/object/users?limit=100", radiusToken, null)).get("items")) {
                records.add(user.get("name").asText() + ":" + user.get("identitySourceId").asText() + ":" + user.get("userRole").asText());
            }
            assertTrue(records.contains("radius-admin:" + group + ":ROLE_ADMIN"), records.toString());
            // the read-only role of the user roles file reads and is refused a write
            String readOnly = body(call("POST", api + "/oauth2/token", null, String.format(grant, "radius-ro", "Radius-pw2"))).get("access_token").asText();
            assertEquals(200, call("GET", api + "/object/networks", readOnly, null).getResponseCode());
            assertEquals(403, call("POST", api + "/object/networks", readOnly, "{\"type\":\"networkobject\",\"name\":\"radius-ro\",\"subType\":\"HOST\",\"value\":\"192.0.2.11\"}").getResponseCode());

            // Three wrong passwords in a row lock the name; the right password afterwards must
            // still be refused.
            for (int i = 0; i < 3; i++) {
                assertEquals(400, call("POST", api + "/oauth2/token", null, String.format(grant, "radius-admin", "wrong")).getResponseCode());
            }
            assertEquals(400, call("POST", api + "/oauth2/token", null, String.format(grant, "radius-admin", "Radius-pw1")).getResponseCode());
        } finally {
            radius.destroy();
            radius.waitFor();
        }
    }
}
