/*
 * End-to-end tests of the agent: they lay out the box files, start the agent through CSDExecutor,
 * CSDLauncher or TestExecutor, and check its replies over the connector on localhost, the files it
 * delivers, the csd_queue rows in MariaDB and the entries in the audit log. setUpBox snapshots
 * ims.conf and csd-service.json and loads the csd_queue.sql schema once; restoreBox puts both
 * files back afterwards. Before each test csd_queue is emptied and a fresh connector is started;
 * afterwards it is stopped and the agent's shutdown hook is removed. layBox must run before the
 * agent starts, since it writes MODEL_TYPE and copies the perl modules. The agent works
 * asynchronously, so the queue, audit and file checks poll for about ten seconds before asserting.
 */
package com.cisco.csd.websocket.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.common.utils.CSDDao;
import com.cisco.csd.websocket.common.utils.ResponseWriter;
import com.cisco.csd.websocket.common.utils.TestExecutor;
import com.cisco.csd.websocket.model.RequestModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sseconnector.SseConnector;

/**
 * Runs the CSD agent against MariaDB (database sfsnort, root's password in /etc/sf/dbaccess.conf),
 * the cloud connector stand-in on its port 8989 and the perl stand-ins laid out where the box keeps
 * its modules. Needs root: the agent reads /etc/sf and /var.
 */
@Timeout(120)
class CsdAgentTest {

    /**
     * The executor test asserts that the agent's first connection goes to exactly this URL.
     */
    private static final String EVENTS_URL = "ws://localhost:8989/cx-diagnostics/events";
    private static final Path IMS_CONF = Paths.get("/etc/sf/ims.conf");
    private static final Path CSD_SERVICE_JSON = Paths.get("/etc/sf/csd-service.json");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Null means the file did not exist before the run, so restore deletes it instead of writing
     * it back.
     */
    private static byte[] savedImsConf;
    private static byte[] savedCsdServiceJson;

    /**
     * Created anew in startConnector and stopped in stopConnector, so each test gets its own
     * connector.
     */
    private SseConnector connector;

    @BeforeAll
    static void setUpBox() throws Exception {
        // Taken before any test rewrites the files; layBox also reuses the ims.conf snapshot to
        // keep its other lines.
        savedImsConf = Files.exists(IMS_CONF) ? Files.readAllBytes(IMS_CONF) : null;
        savedCsdServiceJson = Files.exists(CSD_SERVICE_JSON) ? Files.readAllBytes(CSD_SERVICE_JSON) : null;
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> access = MAPPER.readValue(new File("/etc/sf/dbaccess.conf"), Map.class);
        // Multiline mode makes "^--.*$" match each line that starts with "--", so whole-line
        // comments are dropped before the split, and a ';' inside such a comment cannot cut a
        // statement in two.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/csd/csd_queue.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        // The URL names no database, so the statements run without a default database unless the
        // script selects one.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root",
                access.get("root").get("password")); Statement s = c.createStatement()) {
            // The script is split on every ';', so it must hold no semicolon inside a literal or a
            // routine body.
            for (String sql : schema.split(";")) {
                // Blank chunks are skipped; the text after the last ';' is one of them.
                if (!sql.trim().isEmpty()) {
                    s.execute(sql);
                }
            }
        }
    }

    @AfterAll
    static void restoreBox() throws Exception {
        restore(IMS_CONF, savedImsConf);
        restore(CSD_SERVICE_JSON, savedCsdServiceJson);
    }

    private static void restore(Path file, byte[] content) throws Exception {
        // Null stands for a file that was absent at the start, so the file ends up absent again.
        if (content == null) {
            Files.deleteIfExists(file);
        } else {
            Files.write(file, content);
        }
    }

    @BeforeEach
    void startConnector() throws Exception {
        // awaitQueue compares the whole table with a single row, so rows left by an earlier test
        // would fail it.
        try (Connection c = CSDDao.getConnection(); Statement s = c.createStatement()) {
            s.execute("delete from csd_queue");
        }
        connector = new SseConnector("localhost", 8989, "CX-Diagnostics-Service", EVENTS_URL);
        connector.start();
    }

    @AfterEach
    void stopConnector() throws Exception {
        connector.stop();
        // the agent cleans csd_queue once it sees its socket closed: let that pass before the next test
        Thread.sleep(500);
        // Stops hooks from earlier agent runs piling up; Runtime.removeShutdownHook simply returns
        // false when the hook was never registered.
        Runtime.getRuntime().removeShutdownHook(JvmShutDownHook.getJvmShutDownHook());
    }

    /** Lays out the box for one model type: its MODEL_TYPE in ims.conf, the perl modules under root, no audit yet. */
    private static void layBox(String modelType, String root) throws Exception {
        // Creates /etc/sf if it is missing, so the write below does not fail.
        Files.createDirectories(IMS_CONF.getParent());
        List<String> ims = new ArrayList<>();
        // Keeps every line of the original ims.conf except MODEL_TYPE lines, then appends the
        // wanted one, so exactly one MODEL_TYPE= line remains; for example "A=1", "MODEL_TYPE=X"
        // with "Sensor" gives "A=1", "MODEL_TYPE=Sensor".
        if (savedImsConf != null) {
            for (String line : new String(savedImsConf, StandardCharsets.UTF_8).split("\n")) {
                if (!line.startsWith("MODEL_TYPE=")) {
                    ims.add(line);
                }
            }
        }
        ims.add("MODEL_TYPE=" + modelType);
        // Files.write with a list of lines truncates the file and ends each line with the platform
        // line separator.
        Files.write(IMS_CONF, ims);
        // A root of "" gives /var/sf/lib/perl/5.24.4/SF, and "/ngfw" gives
        // /ngfw/var/sf/lib/perl/5.24.4/SF.
        Path perlDir = Paths.get(root + "/var/sf/lib/perl/5.24.4/SF");
        Files.createDirectories(perlDir);
        // Removing the log means auditCodes sees only entries written during this test.
        Files.deleteIfExists(Paths.get(root + "/var/sf/csd-stub/audit.log"));
        // The stub modules come from a path relative to the working directory; REPLACE_EXISTING
        // overwrites copies left by earlier runs.
        try (Stream<Path> modules = Files.list(Paths.get("stubs/src/main/perl/SF"))) {
            for (Path module : modules.collect(Collectors.toList())) {
                Files.copy(module, perlDir.resolve(module.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Each log line is tab-separated, with the request id in field 3 and the code in field 1;
     * split with limit -1 keeps empty trailing fields, and a line with fewer than four fields
     * throws ArrayIndexOutOfBoundsException.
     */
    private static List<String> auditCodes(String root, String requestId) throws Exception {
        Path log = Paths.get(root + "/var/sf/csd-stub/audit.log");
        List<String> codes = new ArrayList<>();
        // A missing log yields no codes, which is what awaitAudit expects when it is given none.
        for (String line : Files.exists(log) ? Files.readAllLines(log) : List.<String>of()) {
            String[] fields = line.split("\t", -1);
            if (fields[3].equals(requestId)) {
                codes.add(fields[1]);
            }
        }
        return codes;
    }

    /** The agent does not wait for the audit script: waits for its entries, in any order. */
    private static void awaitAudit(String root, String requestId, String... codes) throws Exception {
        // Both sides are sorted because entries arrive in any order; duplicates still count, so
        // two "0" entries do not match one.
        List<String> expected = Stream.of(codes).sorted().collect(Collectors.toList());
        // Up to 100 tries 100 ms apart, about 10 s; the final assertEquals then reports the actual
        // codes.
        for (int i = 0; i < 100 && !sortedAuditCodes(root, requestId).equals(expected); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, sortedAuditCodes(root, requestId));
    }

    private static List<String> sortedAuditCodes(String root, String requestId) throws Exception {
        return auditCodes(root, requestId).stream().sorted().collect(Collectors.toList());
    }

    /**
     * Each row is rendered as "type aq_id state", for example "old 42 8", the form the tests pass
     * to awaitQueue.
     */
    private static List<String> csdQueue() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = CSDDao.getConnection(); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("select type, aq_id, state from csd_queue")) {
            while (r.next()) {
                rows.add(r.getString(1) + " " + r.getString(2) + " " + r.getInt(3));
            }
        }
        return rows;
    }

    private static void awaitQueue(String row) throws Exception {
        // Passes only when the table holds exactly that one row and nothing else; it retries for
        // about 10 s, like awaitAudit.
        for (int i = 0; i < 100 && !csdQueue().equals(List.of(row)); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(row), csdQueue());
    }

    private JsonNode nextReply() throws Exception {
        // Waits up to 30000 ms; null means nothing arrived, which the assertion below reports.
        String text = connector.nextText(30000);
        assertTrue(text != null, "no reply from the agent");
        return MAPPER.readTree(text);
    }

    /** The troubleshoot file written since the request was sent; its name holds the box's address. */
    private static byte[] troubleshootFile(String root, long sent) throws Exception {
        try (Stream<Path> files = Files.list(Paths.get(root + "/var/common"))) {
            // Only files ending in "-troubleshoot.tar.gz" that were modified at or after the send
            // time count, which ignores archives from earlier runs; exactly one must match.
            List<Path> found = files.filter(p -> p.toString().endsWith("-troubleshoot.tar.gz") && p.toFile().lastModified() >= sent)
                    .collect(Collectors.toList());
            assertEquals(1, found.size());
            return Files.readAllBytes(found.get(0));
        }
    }

    @Test
    void executorAnswersGenerationStatusCheckAndResend() throws Exception {
        // Console model with modules under the real root.
        layBox("CONSOLE", "");
        try {
            // main starts the agent; nextConnection gives the URL it connected to within 10 s.
            CSDExecutor.main(new String[0]);
            assertEquals(EVENTS_URL, connector.nextConnection(10000));

            // Taken before sending, so the file written for this request passes the lastModified
            // >= sent filter.
            long sent = System.currentTimeMillis();
            connector.send("{\"requestId\":\"g1\",\"request\":{\"type\":\"TROUBLESHOOT\",\"options\":{\"manifest\":\"FAT\"}}}");
            JsonNode reply = nextReply();
            assertEquals("g1", reply.get("requestId").asText());
            // The task id from this reply drives the later CHECK and SENDFILE requests.
            String taskId = reply.get("taskId").asText();
            // The file arrives separately from the reply and must match the archive on disk byte
            // for byte.
            byte[] file = connector.nextFile(30000);
            assertArrayEquals(troubleshootFile("", sent), file);
            // The generation must leave a single "old" row for this task with state 8.
            awaitQueue("old " + taskId + " 8");
            awaitAudit("", "g1", "0", "4", "2", "3");

            // A status check of the finished task, answered with SUCCESS and the same taskId.
            connector.send("{\"requestId\":\"s1\",\"taskId\":\"" + taskId + "\",\"option\":\"CHECK\"}");
            reply = nextReply();
            assertEquals("SUCCESS", reply.get("status").asText());
            assertEquals(taskId, reply.get("taskId").asText());

            // A resend must deliver the same bytes as the first delivery.
            connector.send("{\"requestId\":\"r1\",\"taskId\":\"" + taskId + "\",\"option\":\"SENDFILE\"}");
            assertArrayEquals(file, connector.nextFile(30000));
            awaitAudit("", "s1", "1");
            awaitAudit("", "r1", "7");
        } finally {
            // Runs even when an assertion fails, so the executor does not outlive the test.
            CSDExecutor.cleanUpExecutorAndDB();
        }
    }

    @Test
    void launcherConnectsOnFtdWhenCsdIsEnabledAndClosesWhenDisabled() throws Exception {
        // Sensor model with modules under /ngfw; enable_csd 1 lets the launcher connect.
        layBox("Sensor", "/ngfw");
        Files.write(CSD_SERVICE_JSON, "{\"enable_csd\":1}".getBytes(StandardCharsets.UTF_8));
        CSDLauncher launcher = new CSDLauncher();
        launcher.start();
        try {
            assertEquals(EVENTS_URL, connector.nextConnection(10000));
            // The queue was emptied and task 9999 was never inserted, and the reply must be
            // GENERATION_FAILED.
            connector.send("{\"requestId\":\"s2\",\"taskId\":\"9999\",\"option\":\"CHECK\"}");
            JsonNode reply = nextReply();
            assertEquals("GENERATION_FAILED", reply.get("status").asText());
            awaitAudit("/ngfw", "s2", "1");

            // switched off, as the box does it, by writing the file anew (again until the agent,
            // which starts watching once connected, has seen it): the agent closes its socket
            for (int i = 0; i < 20 && connectorReaches(); i++) {
                // The flag is written to a ".new" file and moved over the old one atomically, as
                // one rename; the loop stops once the socket is gone, or after 20 rounds of 500
                // ms.
                Path written = Files.write(Paths.get(CSD_SERVICE_JSON + ".new"), "{\"enable_csd\":0}".getBytes(StandardCharsets.UTF_8));
                Files.move(written, CSD_SERVICE_JSON, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                Thread.sleep(500);
            }
            // With the agent's socket closed, a send must throw IOException.
            assertThrows(IOException.class, () -> connector.send(CSDConstants.CDX_HANDSHAKE_MESSAGE));
        } finally {
            // In finally, so the launcher thread is stopped even after a failed assertion.
            launcher.stop();
        }
    }

    @Test
    void launcherKeepsOneWatcherWhenTheFlagIsWrittenUnreadable() throws Exception {
        layBox("Sensor", "/ngfw");
        // With enable_csd 0 the launcher does not connect and its main thread ends up waiting.
        Files.write(CSD_SERVICE_JSON, "{\"enable_csd\":0}".getBytes(StandardCharsets.UTF_8));
        CSDLauncher launcher = new CSDLauncher();
        launcher.start();
        try {
            // Waits up to about 10 s for the main thread to park, so the baseline below is taken
            // after the launcher has settled.
            for (int i = 0; i < 100 && launcher.csdMainThread.getState() != Thread.State.WAITING; i++) {
                Thread.sleep(100);
            }
            // The descriptor count before the rewrites; it must not grow.
            long watchers = inotifyCount();
            for (int i = 0; i < 3; i++) {
                // "{}" has no enable_csd key; each of the three rewrites is an atomic rename, 500
                // ms apart.
                Path written = Files.write(Paths.get(CSD_SERVICE_JSON + ".new"), "{}".getBytes(StandardCharsets.UTF_8));
                Files.move(written, CSD_SERVICE_JSON, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                Thread.sleep(500);
            }
            // An equal count means the rewrites left no extra watch service open.
            assertEquals(watchers, inotifyCount());
        } finally {
            launcher.stop();
        }
    }

    /** The watch services open in this JVM: each holds one inotify descriptor. */
    private static long inotifyCount() throws IOException {
        // On Linux each /proc/self/fd entry is a symlink, and inotify descriptors point to a
        // target containing "inotify".
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains("inotify");
                } catch (IOException e) {
                    // A descriptor closed between the listing and the read is skipped instead of
                    // failing the count.
                    return false;
                }
            }).count();
        }
    }

    /** Whether the connector still has the agent's socket; the agent skips the handshake text. */
    private boolean connectorReaches() {
        try {
            // The agent ignores the handshake text, so a successful send only shows that the
            // socket is still open.
            connector.send(CSDConstants.CDX_HANDSHAKE_MESSAGE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs TestExecutor.main and returns what it printed once expected shows up. */
    private static String runTestExecutor(String expected, String... args) throws Exception {
        // System.out is swapped for a buffer, with autoflush on, so the agent's printing can be
        // read back while it runs.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            TestExecutor.main(args);
            // Up to 300 tries of 100 ms, about 30 s; if the text never shows up, the buffer is
            // returned anyway and the caller's assertions fail.
            for (int i = 0; i < 300 && !printed.toString("UTF-8").contains(expected); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restores stdout and removes the hook even when main throws.
            System.setOut(out);
            Runtime.getRuntime().removeShutdownHook(JvmShutDownHook.getJvmShutDownHook());
        }
        return printed.toString("UTF-8");
    }

    @Test
    void testExecutorRunsOneRequestWithoutWebsocket() throws Exception {
        layBox("CONSOLE", "");
        String printed = runTestExecutor("taskId",
                "{\"requestId\":\"g2\",\"request\":{\"type\":\"TROUBLESHOOT\",\"options\":{\"manifest\":\"FAT\"}}}");
        // 28 is the length of "The outcome of response is :", so the substring starts right after
        // that marker; trimming leaves the JSON reply.
        String reply = printed.substring(printed.indexOf("The outcome of response is :") + 28).trim();
        String taskId = MAPPER.readTree(reply).get("taskId").asText();
        // The generation must finish with one "old" row in state 8 for the parsed task.
        awaitQueue("old " + taskId + " 8");

        // a status check names a second argument, which needs the shutdown hook registered; the
        // program, in its own JVM, ends once the request it handed on is answered
        File out = File.createTempFile("testexecutor", ".log");
        // Starts a second JVM with the same java binary and classpath; stderr is merged into
        // stdout and both go to the temp file.
        Process check = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), TestExecutor.class.getName(),
                "{\"requestId\":\"s3\",\"taskId\":\"" + taskId + "\",\"option\":\"CHECK\"}", "check")
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            // waitFor returns false if the child is still running after 60 s.
            assertTrue(check.waitFor(60, TimeUnit.SECONDS), "TestExecutor still running");
        } finally {
            // Forcible destroy makes sure no child JVM is left behind; it has no effect once the
            // process has exited.
            check.destroyForcibly();
        }
        printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The whole output is passed as the failure message, so a failed check shows what the
        // child printed.
        assertTrue(printed.contains("\"status\":\"SUCCESS\""), printed);
    }

    @Test
    void requestWithUnknownOrEmptyTypeIsRefused() throws Exception {
        layBox("CONSOLE", "");
        // UPGRADE is not accepted as a type, so deserialization fails and a failureMessage is
        // printed.
        String printed = runTestExecutor("failureMessage",
                "{\"requestId\":\"u1\",\"request\":{\"type\":\"UPGRADE\",\"options\":{\"manifest\":\"FAT\"}}}");
        // The failure text must name the enum type and the rejected value.
        assertTrue(printed.contains("$.model.RequestModel$Request$Type"), printed);
        assertTrue(printed.contains("UPGRADE"), printed);
        printed = runTestExecutor("failureMessage",
                "{\"requestId\":\"u2\",\"request\":{\"type\":\"\",\"options\":{\"manifest\":\"FAT\"}}}");
        // The escaped quotes match the way the message appears inside the printed JSON.
        assertTrue(printed.contains("Cannot coerce empty String (\\\"\\\") to `$.model.RequestModel$Request$Type`"), printed);
        // Neither refused request may leave a queue row.
        assertEquals(List.of(), csdQueue());
        // No codes are given, so this passes at once when u1 has no audit entries and otherwise
        // retries for about 10 s before failing.
        awaitAudit("", "u1");
    }

    @Test
    void generationEndsWhenTheTaskReportsServiceGoingDown() throws Exception {
        try (Connection c = CSDDao.getConnection(); Statement s = c.createStatement()) {
            // A 'new' row with state -2; the last assertion needs this row to be gone once the
            // handler returns.
            s.execute("insert into csd_queue (type, aq_id, state) values ('new', 'dummy', -2)");
        }
        RequestModel request = new RequestModel();
        request.setRequestId("g4");
        TroubleshootGenerationRequestHandler handler = new TroubleshootGenerationRequestHandler(request);
        handler.setResponseWriter(new ResponseWriter());
        // The private collaborators are replaced by reflection: inserts return task "42", and
        // every status poll reports FILE_GENERATION_SKIPPED_FOR_SHUT_DOWN.
        Field insert = TroubleshootGenerationRequestHandler.class.getDeclaredField("actionQueueItemInsertHandler");
        insert.setAccessible(true);
        insert.set(handler, new ActionQueueItemInsertHandler() {
            public String insertIntoActionQueue(RequestModel requestModel) {
                return "42";
            }
        });
        Field status = TroubleshootGenerationRequestHandler.class.getDeclaredField("actionQueueItemStatusHandler");
        status.setAccessible(true);
        status.set(handler, new ActionQueueItemStatusHandler() {
            public int fetchActionQueueItemStatus(String actionQueueId) {
                return CSDConstants.FILE_GENERATION_SKIPPED_FOR_SHUT_DOWN;
            }
        });
        // Runs on a separate thread and is aborted after 10 s, so a handler that keeps polling
        // fails here instead of at the 120 s class timeout.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> handler.handleTroubleshootGenerationRequest(request));
        assertEquals(List.of(), csdQueue());
    }

    @Test
    void generationWhileAnotherRunsIsRefused() throws Exception {
        layBox("CONSOLE", "");
        try (Connection c = CSDDao.getConnection(); Statement s = c.createStatement()) {
            // A 'new' row in state -1 counts as a running generation, so the next generation
            // request is refused.
            s.execute("insert into csd_queue (type, aq_id, state) values ('new', '41', -1)");
        }
        String printed = runTestExecutor("failureMessage",
                "{\"requestId\":\"g3\",\"request\":{\"type\":\"TROUBLESHOOT\",\"options\":{\"manifest\":\"FAT\"}}}");
        assertTrue(printed.contains("Cannot process TS Generation request as another request is running"), printed);
        // The refusal must leave the existing row unchanged.
        assertEquals(List.of("new 41 -1"), csdQueue());
    }
}
