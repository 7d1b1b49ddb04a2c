/*
 * Builds a box folder, starts the engine, a health monitor, a connector, the bootstrap program and
 * the web start on it, and drives the web API through one long scenario. deployedStore runs the
 * scenario once per JVM and caches the folder in store; the single test only checks that the
 * store's database folder exists. The scenario methods depend on their order: they share objects,
 * policies and interfaces created earlier, such as box-net, the first access policy and
 * GigabitEthernet0/2 named dmz, and most end with a deployment that must leave nothing pending.
 * The upgrade runs last on its start, because a started upgrade holds every later job until a
 * restart.
 */
package com.cisco.ngfw.kidcat;

import static com.cisco.ngfw.kidcat.KidcatStartIT.body;
import static com.cisco.ngfw.kidcat.KidcatStartIT.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.NgfwRoot;
import com.cisco.ngfw.configdispatcher.LinaEmulator;
import com.cisco.ngfw.onbox.backend.factory.LicenseSoftwareIds;
import com.cisco.ngfw.onbox.bootstrap.NGFWBootstrapAppIT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import standins.HealthMonitor;
import standins.LspPackage;
import standins.UpgradePackage;
import standins.RuleUpdatePackage;
import sseconnector.SseConnector;

/**
 * The box's start as the README's "deploying start" makes it: the bootstrap program and the web
 * start under the box's profiles, on a folder that holds the box's files and the stand-ins of its
 * perl library and scripts, beside LinaEmulator and the config dispatcher's MariaDB tables.
 */
public class BoxStartIT {

    /**
     * The prepared and fully exercised folder; set only at the very end of deployedStore, so a run
     * that throws leaves it null and the next call starts over.
     */
    private static Path store;

    /**
     * Creates the parent folders, then writes the text as UTF-8, replacing any earlier content of
     * the file.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Files.copy is called without REPLACE_EXISTING, so it throws if the target exists; each
     * target is copied once per folder and then made executable.
     */
    private static void copy(String from, Path to) throws Exception {
        Files.createDirectories(to.getParent());
        Files.copy(Paths.get(from), to);
        to.toFile().setExecutable(true);
    }

    /** The README's set-up of the box's folder, beside the bootstrap program's and the web start's files. */
    private static Path prepare() throws Exception {
        // The bootstrap program's own preparation of a new temporary folder gives the working
        // folder that every later path resolves against.
        Path work = NGFWBootstrapAppIT.prepare(Files.createTempDirectory("box"));
        // the java command of the box's programs, which writes the folder's ims.conf
        List<String> packageMaker = KidcatStartIT.boxJava(work);
        copy("stubs/src/main/perl/pam-user-mgmt.pl", work.resolve("var/cisco/ngfwWebUi/bin/pam-user-mgmt.pl"));
        // One user line: the name, a colon and the SHA-256 hex of the password that the token
        // requests send later.
        write(work.resolve("var/cisco/ngfwWebUi/pam-users"), "admin:" + Hashing.sha256().hashString("Admin-pw1", StandardCharsets.UTF_8) + "\n");
        // ngfw points at the folder itself, so a path under ngfw/ reaches the same files as one
        // without it.
        Files.createSymbolicLink(work.resolve("ngfw"), Paths.get("."));
        for (String dir : Arrays.asList("var/upload", "var/sru/work", "var/log/sf", "var/deploy/packages", "var/cisco/deploy/pkg", "var/backup", "var/upgrade/tmp")) {
            Files.createDirectories(work.resolve(dir));
        }
        // The model values also choose the startup configuration's folder below: MODELNUMBER 75
        // and MODELID K give var/lina/75/K.
        String sysinfo = "MODEL=\"Virtual\"\nSWVERSION=7.0.0\nSWBUILD=100\nMODELID=K\nMODELNUMBER=75\n"
                + "APPLIANCE_UUID=7a1b2c3d-0000-4000-8000-000000000001\nMANAGEMENT=lo\n";
        write(work.resolve("var/conf/sysinfo.conf"), sysinfo);
        // The ims.conf under etc/sf is these lines followed by the ims.conf that boxJava wrote at
        // the folder's top.
        write(work.resolve("etc/sf/ims.conf"), sysinfo + new String(Files.readAllBytes(work.resolve("ims.conf")), StandardCharsets.UTF_8));
        // A link, so every read of the uptime file gets this machine's live value.
        Files.createSymbolicLink(work.resolve("var/conf/uptime"), Paths.get("/proc/uptime"));
        // a tag for each key the licensing asks for: the keys of its enum
        String tags = Arrays.stream(Class.forName(LicenseSoftwareIds.class.getName() + "$LicenseId").getEnumConstants())
                .map(id -> {
                    try {
                        java.lang.reflect.Method key = id.getClass().getMethod("key");
                        key.setAccessible(true);
                        Object name = key.invoke(id);
                        return name + " " + name + "\n";
                    } catch (ReflectiveOperationException e) {
                        // A failing reflective call ends the preparation with the cause kept.
                        throw new IllegalStateException(e);
                    }
                }).collect(Collectors.joining());
        write(work.resolve("var/licensing/softwareIdTagMap.json"), tags);
        // Interfaces 0/0 and 0/1 get the names outside and inside with addresses; 0/2 and 0/3 stay
        // shut and unnamed, free for interfaceToTheEngine and for haPrimary's failover link.
        write(work.resolve("var/lina/75/K/startup-config"), "interface Management0/0\n management-only\n nameif diagnostic\n!\n"
                + "interface GigabitEthernet0/0\n nameif outside\n ip address 203.0.113.2 255.255.255.0\n!\ninterface GigabitEthernet0/1\n nameif inside\n"
                + " ip address 192.168.45.1 255.255.255.0\n!\ninterface GigabitEthernet0/2\n shutdown\n!\ninterface GigabitEthernet0/3\n shutdown\n");
        // de1 names the folder of the empty snort.conf written next.
        write(work.resolve("var/conf/de.conf"), "detection_engine de1\n");
        // The ntp item is the one readsAndTunnel later finds among the feature names.
        write(work.resolve("var/conf/featureInformation.json"), "{\"items\": [{\"featurename\": \"ntp\", \"handler\": \"nTPCapabilitiesHandler\", \"urls\": [\"/devices/default/ntps\"]}, "
                + "{\"featurename\": \"backup\", \"handler\": \"backupCapabilitiesHandler\", \"urls\": [\"/jobs/backupimmediate\", \"/jobs/backupscheduled\"]}, "
                + "{\"featurename\": \"devicelogsettings\", \"handler\": \"deviceLogSettingsCapabilitiesHandler\", \"urls\": [\"/object/devicelogsettings\"]}]}\n");
        write(work.resolve("var/conf/de1/snort.conf"), "");
        write(work.resolve("var/ezsetup/deployment"), "");
        // systemActions checks that the initial provision's EULA text starts with these words.
        write(work.resolve("var/ezsetup/eula.txt"), "End user licence agreement: placeholder text of the box.\n");
        // the deployment database the box ships, which a restore needs
        write(work.resolve("var/cisco/deploy/deploy_init_sqlite.db"), "");
        // An empty Snort 2 package file; snortVersionChange later writes its Snort 3 counterpart
        // beside it.
        write(work.resolve("var/sf/snort-2.9.20-100/snort-75-2.9.20-100-daq14.tgz"), "");
        // Version 353 here; updates later installs 354 and asserts that version.
        write(work.resolve("var/vdb/vdb.conf"), "CURRENT_VERSION=353\nCURRENT_BUILD=2\nRELEASE_DATE=2024-05-02\n");
        copy("stubs/src/main/sh/fdm-sru-finalize.sh", work.resolve("var/cisco/ngfwWebUi/bin/fdm-sru-finalize.sh"));
        copy("stubs/src/main/perl/sseconnector.pl", work.resolve("var/cisco/ngfwWebUi/bin/sseconnector.pl"));
        // Every context of the connector's configuration is disabled.
        write(work.resolve("var/sse/connector.toml"), "[Globals.Contexts.Administration]\nenabled = false\n[Globals.Contexts.Messaging]\nenabled = false\n"
                + "[Globals.Contexts.Events]\nenabled = false\n");
        copy("src/main/resources/phase-configuration.xml", work.resolve("var/cisco/ngfwManager/phase-configuration.xml"));
        // The database credentials NgfwRoot holds, written as a JSON object under root.
        write(work.resolve("etc/sf/dbaccess.conf"), "{\"root\": {\"username\": \"" + NgfwRoot.DB_USER + "\", \"password\": \"" + NgfwRoot.DB_PASSWORD + "\"}}\n");
        // The log file named here is the one systemActions expects to find in the troubleshoot
        // archive as var/log/sf/configdispatcher.log.
        write(work.resolve("var/cisco/ngfwManager/log4j.properties"), "log4j.rootLogger=INFO, FILE\nlog4j.appender.FILE=org.apache.log4j.FileAppender\n"
                + "log4j.appender.FILE.file=/var/log/sf/configdispatcher.log\nlog4j.appender.FILE.layout=org.apache.log4j.PatternLayout\n");
        copy("stubs/src/main/perl/policy_apply.pl", work.resolve("usr/local/sf/bin/policy_apply.pl"));
        copy("stubs/src/main/sh/pmtool", work.resolve("usr/local/sf/bin/pmtool"));
        copy("stubs/src/main/perl/Syncd.pl", work.resolve("usr/local/sf/bin/Syncd.pl"));
        copy("stubs/src/main/python/fdm_upgrade_status.py", work.resolve("usr/local/sf/bin/fdm_upgrade_status.py"));
        copy("stubs/src/main/perl/install_update.pl", work.resolve("usr/local/sf/bin/install_update.pl"));
        copy("stubs/src/main/sh/ftd_update_mgr.sh", work.resolve("usr/local/sf/bin/ftd_update_mgr.sh"));
        // The same update manager script, copied under a second name in var/scripts.
        copy("stubs/src/main/sh/ftd_update_mgr.sh", work.resolve("var/scripts/ftdUpdateMgr.sh"));
        copy("stubs/src/main/sh/getRevertInfo.sh", work.resolve("var/scripts/getRevertInfo.sh"));
        Files.createDirectories(work.resolve("etc/ssl"));
        // The perl wrapper script placed as usr/bin/perl inside the folder.
        copy("stubs/src/main/perl/perl.sh", work.resolve("usr/bin/perl"));
        copy("stubs/src/main/sh/adi_cli", work.resolve("usr/bin/adi_cli"));
        copy("stubs/src/main/perl/RestSupportPeers.pl", work.resolve("var/sf/bin/RestSupportPeers.pl"));
        // The whole perl folder becomes the folder's perl library, next to the single scripts
        // copied above.
        FileUtils.copyDirectory(new File("stubs/src/main/perl"), work.resolve("var/sf/lib/perl/5.24.4").toFile());
        // the dispatcher's channels as it writes them on a box without the file
        write(work.resolve("var/cisco/ngfwManager/channelStrings.properties"), String.join("\n",
                "LINA_ASYNC_CLI_SERVER_ENDPOINT=ipc:///tmp/asa-lina-xml-server", "LINA_ASYNC_HA_SERVER_ENDPOINT=ipc:///tmp/asa-lina-cluster-recv",
                "LINA_PUBLISH_SERVER_ENDPOINT=ipc:///tmp/asa-lina-cluster-events", "CD_CLUSTERING_SERVER_ENDPOINT=ipc:///tmp/cd-message-server",
                "LINA_INTERFACE_EVENT_SERVER_ENDPOINT=ipc:///tmp/cdGenericEventChannel", "LINA_INTERFACE_REQ_SERVER_ENDPOINT=ipc:///tmp/cdGenericReqChannel",
                "ONBOX_CD_ASYNC_MSG_SERVER=inproc://tmp/cd-async", "ONBOX_CD_PUBLISH_SERVER=inproc://tmp/cd-publish-server",
                "OFFBOX_CD_ASYNC_MSG_SERVER=ipc:///tmp/cd-async", "OFFBOX_CD_PUBLISH_SERVER=ipc:///tmp/cd-publish-server") + "\n");
        // boxJava's command with the store program's class path runs RuleUpdatePackage on
        // var/sru/packages, from the work folder.
        packageMaker.addAll(Arrays.asList("-cp", KidcatStartIT.STORE_PROGRAM_CLASS_PATH, "standins.RuleUpdatePackage", "var/sru/packages"));
        write(work.resolve("var/sru/ruleOptions.json"), "{\n  flow => {\n    dependency => {\n      preprocessor => [ \"stream5_tcp\" ]\n    }\n  }\n}\n");
        // The rule options file is already written; a non-zero exit of the builder fails the
        // preparation.
        assertEquals(0, new ProcessBuilder(packageMaker).directory(work.toFile()).inheritIO().start().waitFor());
        // The database tables are created last, once every file is in place.
        NgfwRoot.createDispatcherTables();
        NgfwRoot.createTables("/sfsnort.sql");
        return work;
    }

    /** A user's deployment, started once the job of the one before has ended. */
    private static String deploy(String api, String token) throws Exception {
        // Every earlier job of this name must have ended first, since a deployment asked while
        // another runs is answered 400, as deployedStore checks; the new deployment's id is
        // returned for ended.
        KidcatStartIT.endedJobHistories(api, token, "User (admin) Triggered Deployment");
        return body(call("POST", api + "/operational/deploy", token, "{\"type\":\"deploymentstatus\"}")).get("id").asText();
    }

    /** The deployment's state once it has ended. */
    private static JsonNode ended(String api, String token, String id) throws Exception {
        // Polls every 500 ms; after 600 polls, about five minutes, the last answer is returned
        // whatever its state, so the caller's assertion reports it.
        for (int i = 0; ; i++) {
            JsonNode deployment = body(call("GET", api + "/operational/deploy/" + id, token, null));
            if (i == 600 || Arrays.asList("DEPLOYED", "DEPLOY_FAILED").contains(deployment.get("state").asText())) {
                return deployment;
            }
            Thread.sleep(500);
        }
    }

    /**
     * Enrollment in the cloud with a security account's token, through the connector's stand-in, an event type sent to
     * the cloud (through the box's event handler), then unenrollment.
     */
    private static void cloudEnrollment(String api, String token) throws Exception {
        // 202: the enrollment runs as a job, whose Cloud Services history is then awaited.
        assertEquals(202, call("POST", api + "/jobs/cloudenrollmentimmediate", token, "{\"type\":\"cloudenrollmentimmediate\",\"accountType\":\"SECURITY_ACCOUNT\","
                + "\"token\":\"0123456789abcdef0123456789abcdef\",\"region\":\"us\"}").getResponseCode());
        assertEquals("SUCCESS", KidcatStartIT.endedJobHistories(api, token, "Cloud Services").get(0).get("status").asText());
        assertEquals("ENROLLED", body(call("GET", api + "/operational/cloudservicesinfo/default", token, null)).get("status").asText());
        // The first cloud events item; its id and version go back in the PUT.
        JsonNode events = body(call("GET", api + "/devices/default/cloudevents", token, null)).get("items").get(0);
        String id = events.get("id").asText();
        // The answer's eventTypes, as JSON text, must be exactly the one type sent.
        assertEquals("[\"INTRUSION\"]", body(call("PUT", api + "/devices/default/cloudevents/" + id, token, "{\"type\":\"cloudevents\",\"id\":\"" + id
                + "\",\"version\":\"" + events.get("version").asText() + "\",\"enableService\":true,\"eventTypes\":[\"INTRUSION\"]}")).get("eventTypes").toString());
        // Unenrollment is a job too; afterwards the status reads NOT ENROLLED again.
        assertEquals(202, call("POST", api + "/jobs/cloudunenrollmentimmediate", token, "{\"type\":\"cloudunenrollmentimmediate\"}").getResponseCode());
        assertEquals("SUCCESS", KidcatStartIT.endedJobHistories(api, token, "Cloud Unenrollment").get(0).get("status").asText());
        assertEquals("NOT ENROLLED", body(call("GET", api + "/operational/cloudservicesinfo/default", token, null)).get("status").asText());
    }

    /**
     * The device metrics from the health monitor's stand-in: this machine's memory total, and its node in the schema;
     * the HPM task's events, read by a real-time reader, carry the memory use, which its trend report averages.
     */
    private static void deviceMetrics(String api, String token) throws Exception {
        // The first line of /proc/meminfo is the total in kB; stripping every non-digit leaves the
        // number, so MemTotal: 16384 kB gives 16384, which times 1024 is 16777216 bytes for the
        // comparison below.
        String total = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        JsonNode metric = body(call("GET", api + "/operational/devicemetricdata/mem.total", token, null));
        assertEquals(Long.parseLong(total) * 1024, metric.get("metric").get("value").asLong(), metric.toString());
        assertEquals("mem", body(call("GET", api + "/operational/devicemetricnode/mem.total", token, null)).get("parent").asText());
        // The real-time eventing root, made from the API root by replacing its /api/fdm/v6 part.
        String rt = api.replace("/api/fdm/v6", "/eventing/rt/");
        // Opens a real-time task that includes saved events whose Memory_Usage is in 1-100;
        // findValue picks the task id anywhere in the answer, and it is appended to the root.
        String hpm = rt + body(call("POST", rt + "?includeSavedEvents=true&condition=" + URLEncoder.encode("{\"op\":\"ALL\",\"items\":[{\"include\":[\"true\"],"
                + "\"name\":[\"Memory_Usage\"],\"value\":[\"1-100\"]}]}", StandardCharsets.UTF_8), token, null)).findValue("taskId").asText();
        JsonNode health = null;
        // Up to 50 polls at 100 ms, about 5 s, until the task reports at least one event.
        for (int i = 0; i < 50 && (health == null || health.get("total").asInt() == 0); i++) {
            Thread.sleep(100);
            health = body(call("GET", hpm, token, null)).get("data");
        }
        assertTrue(health.get("total").asInt() > 0, health.toString());
        // and the trend report of the memory use averages them
        JsonNode trend = body(call("GET", api + "/operational/trendingreport/memory?filter=time_duration:86400", token, null));
        assertTrue(trend.get("items").get(0).get("avgUsage").asDouble() > 0, trend.toString());
    }

    /**
     * The report UI's requests on the eventing servlet: the report navigation, a saved view listed
     * (in the box's data folder) and refused again by name, and the filter validation.
     */
    private static void reportUi(String eventing, String token, Path work) throws Exception {
        String ui = eventing + "/api/";
        // The navigation data arrives as text, which must name TopSources.
        assertTrue(body(call("GET", ui + "report/navData/", token, null)).get("data").get("items").asText().contains("\"TopSources\""));
        String view = ui + "analyze/events/Eventviews/create_view/box-view.json";
        // A view saved by name; its content is then listed verbatim under userViews.
        assertTrue(body(call("POST", view, token, "{\"columns\":[\"SF_Initiator_IP\"]}")).get("valid").asBoolean());
        JsonNode views = body(call("GET", ui + "events/getViews/", token, null)).get("data");
        assertEquals("{\"columns\":[\"SF_Initiator_IP\"]}", views.get("userViews").get("box-view").asText(), views.toString());
        // The view is kept under var/lib/lucene/reports/userPrefs in the folder.
        assertTrue(Files.isDirectory(work.resolve("var/lib/lucene/reports/userPrefs")));
        // Saving the same name again answers an error message instead of valid.
        assertEquals("A view with this name already exists", body(call("POST", view, token, "{}")).get("errorMessage").asText());
        String valid = ui + "analyze/events/Filtering/isvalid/EventViewer.json";
        // A known attribute validates, while an unknown one comes back with its error text.
        assertTrue(body(call("POST", valid, token, "[{\"name\":\"SF_Initiator_IP\",\"value\":\"10.0.0.1\"}]")).get("tokenResults").get(0).get("valid").asBoolean());
        assertEquals("[\"Invalid filter attribute: No_Such_Field\"]",
                body(call("POST", valid, token, "[{\"name\":\"No_Such_Field\",\"value\":\"x\"}]")).get("tokenResults").get(0).get("errors").asText());
    }

    /**
     * System actions: a troubleshoot gathers the box's logs into the archive that its download
     * serves; a syslog server reaches the box's alert configurations when created and when
     * deleted; the initial provision reads the box's EULA.
     */
    private static void systemActions(String api, String token, Path work) throws Exception {
        // An immediate troubleshoot job; its history carries the archive's path in its status
        // message.
        body(call("POST", api + "/jobs/scheduletroubleshoot", token, "{\"type\":\"scheduletroubleshoot\",\"scheduleType\":\"IMMEDIATE\"}"));
        JsonNode history = KidcatStartIT.endedJobHistories(api, token, "Troubleshoot").get(0);
        assertEquals("SUCCESS", history.get("status").asText(), history.toString());
        // the message names the archive troubleshoot_NAME-troubleshoot.tar.gz, which downloads as NAME
        String name = history.get("statusMessage").asText().replaceAll(".*/troubleshoot_(.*)-troubleshoot\\.tar\\.gz$", "$1");
        List<String> files = new ArrayList<>();
        // The download is read as gzip, then tar, collecting only the entry names.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(
                call("GET", api + "/action/download/troubleshootfile/" + name, token, null).getInputStream()))) {
            for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null; ) {
                files.add(entry.getName());
            }
        }
        assertTrue(files.contains("var/log/sf/configdispatcher.log"), files.toString());
        // Creating a syslog server must reach the alert configuration file, and deleting it must
        // leave that file as an empty object.
        String syslog = body(call("POST", api + "/object/syslogservers", token, "{\"type\":\"syslogserver\",\"host\":\"192.0.2.50\","
                + "\"port\":\"1514\",\"protocol\":\"TCP\",\"useManagementInterface\":true}")).get("id").asText();
        Path alerts = work.resolve("var/sf/pjb-stub/alert_configs.json");
        assertTrue(new String(Files.readAllBytes(alerts), StandardCharsets.UTF_8).contains("\"host\":\"192.0.2.50\""));
        assertEquals(204, call("DELETE", api + "/object/syslogservers/" + syslog, token, null).getResponseCode());
        assertEquals("{}", new String(Files.readAllBytes(alerts), StandardCharsets.UTF_8));
        // findValue searches the whole answer for eulaText.
        assertTrue(body(call("GET", api + "/action/initialprovision", token, null)).findValue("eulaText").asText().startsWith("End user licence"));
    }

    /** The upgrade status, as the box's status script reads it: a box that is not upgrading has none. */
    private static void upgradeStatus(String api, String token) throws Exception {
        // A box that is not upgrading answers an empty items list.
        assertEquals(0, body(call("GET", api + "/operational/upgradestatus", token, null)).get("items").size());
    }

    /**
     * The system upgrade with UpgradePackage's package, signed with the box's key, after a deployment:
     * uploaded, it is listed; its readiness check ends SUCCESS and reads SUCCESS; its install starts
     * (204) and its status follows the installer's steps to COMPLETED. Last: a started upgrade holds
     * every later job until the box restarts.
     */
    private static void upgrade(Path work, String api, String token) throws Exception {
        // A deployment first, so the upgrade starts with nothing pending.
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        // UpgradePackage writes the package into the folder's upgrade directory, signed with the
        // key under etc/sf/keys.
        UpgradePackage.main(new String[]{work.resolve("upgrade").toString(), work.resolve("etc/sf/keys").toString()});
        String name = "Cisco_FTD_Upgrade-7.1.0-90.sh.REL.tar";
        // A multipart body with boundary box is written by hand: the part header naming the file,
        // the package bytes, then the closing boundary.
        HttpURLConnection upload = call("POST", api + "/action/upload/fileuploadstatus", token, null);
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=box");
        upload.getOutputStream().write(("--box\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        upload.getOutputStream().write(Files.readAllBytes(work.resolve("upgrade/" + name)));
        upload.getOutputStream().write("\r\n--box--\r\n".getBytes(StandardCharsets.UTF_8));
        // Reading the body sends the request and waits for its answer.
        body(upload);
        // The uploaded package is the first listed upgrade file.
        assertEquals(name, body(call("GET", api + "/devices/default/upgradefiles", token, null)).get("items").get(0).get("upgradeFileName").asText());
        // The readiness check runs as a job; both its history and the readiness status must read
        // SUCCESS.
        body(call("POST", api + "/jobs/upgradereadinesscheck", token, "{\"type\":\"upgradereadinesscheck\"}"));
        assertEquals("SUCCESS", KidcatStartIT.endedJobHistories(api, token, "Upgrade Readiness").get(0).get("status").asText());
        assertEquals("SUCCESS", body(call("GET", api + "/operational/upgradereadinesscheckstatus", token, null)).get("items").get(0).get("state").asText());
        // 204: the install starts, and upgradeState follows it to COMPLETED.
        assertEquals(204, call("POST", api + "/action/installupgrade", token, "{\"type\":\"installupgrade\"}").getResponseCode());
        upgradeState(api, token, "COMPLETED");
    }

    /** The upgrade's status once it reads the given state. */
    private static JsonNode upgradeState(String api, String token, String state) throws Exception {
        // Sleeps before each read, up to 30 reads at 1 s, until the state matches; the last status
        // is asserted and returned, so a timeout shows the state reached.
        JsonNode status = null;
        for (int i = 0; i < 30 && (status == null || !status.get("state").asText().equals(state)); i++) {
            Thread.sleep(1000);
            status = body(call("GET", api + "/operational/upgradestatus/upgradeJob", token, null));
        }
        assertEquals(state, status.get("state").asText(), status.toString());
        return status;
    }

    /**
     * The war of the upgrade-time stack, as the README makes it: a hard-linked copy of the war (beside
     * it, on its file system) whose META-INF/context.xml gives stackName ftdUpgradeStack and
     * ftd.upgrade.type major.
     */
    private static String upgradeWar() throws Exception {
        File war = new File(KidcatStartIT.WAR + "-upgrade");
        // Removed first, since cp into an existing directory would make the copy a subfolder of
        // it.
        FileUtils.deleteDirectory(war);
        // cp -al makes hard links instead of copying the war's files; hard links need the copy on
        // the same file system.
        assertEquals(0, new ProcessBuilder("cp", "-al", KidcatStartIT.WAR, war.toString()).inheritIO().start().waitFor());
        // The context.xml written here carries the two parameters that name the upgrade-time
        // stack.
        write(war.toPath().resolve("META-INF/context.xml"), "<Context>\n  <Parameter name=\"stackName\" value=\"ftdUpgradeStack\" override=\"false\"/>\n"
                + "  <Parameter name=\"ftd.upgrade.type\" value=\"major\" override=\"false\"/>\n</Context>\n");
        return war.toString();
    }

    /**
     * Cancel and retry on the upgrade-time stack, after a deployment (a start leaves changes
     * pending): an install under way cancelled (204) reads FAILED, cancelled; its retry (204)
     * follows the installer to COMPLETED; then, with no upgrade under way or failed, both answer 422.
     */
    private static void cancelAndRetry(String api, String token) throws Exception {
        // The restarted web's startup deployment must end before the user's deployment is asked.
        KidcatStartIT.endedJobHistories(api, token, KidcatStartIT.STARTUP_DEPLOYMENT);
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        // its job ends after the deployment's state; the install needs no job running
        KidcatStartIT.endedJobHistories(api, token, "User (admin) Triggered Deployment");
        // The install and then its cancel are each answered 204.
        assertEquals(204, call("POST", api + "/action/installupgrade", token, "{\"type\":\"installupgrade\"}").getResponseCode());
        assertEquals(204, call("POST", api + "/action/cancelupgrade", token, "{\"type\":\"cancelupgrade\"}").getResponseCode());
        // The cancelled install reads FAILED, can be retried, and its message mentions the cancel.
        JsonNode cancelled = upgradeState(api, token, "FAILED");
        assertTrue(cancelled.get("canRetry").asBoolean() && cancelled.get("message").asText().contains("cancelled"), cancelled.toString());
        // The retry follows the installer to COMPLETED.
        assertEquals(204, call("POST", api + "/action/retryupgrade", token, "{\"type\":\"retryupgrade\"}").getResponseCode());
        upgradeState(api, token, "COMPLETED");
        // With nothing under way or failed, both cancel and retry are refused with 422.
        assertEquals(422, call("POST", api + "/action/cancelupgrade", token, "{\"type\":\"cancelupgrade\"}").getResponseCode());
        assertEquals(422, call("POST", api + "/action/retryupgrade", token, "{\"type\":\"retryupgrade\"}").getResponseCode());
    }

    /**
     * A management center's registration adds the peer that the box's peer script keeps, which the
     * read of the management center servers then lists; an empty host is refused by the script.
     */
    private static void managementCenter(String api, String token) throws Exception {
        // No server is listed before the registration.
        assertEquals(0, body(call("GET", api + "/operational/firepoweranalyticsserver", token, null)).get("items").size());
        String center = api + "/devices/default/firepoweranalyticscenters";
        String id = body(call("POST", center, token, "{\"type\":\"firepoweranalyticscenter\",\"name\":\"box-center\",\"host\":\"center.example.com\"}")).get("id").asText();
        JsonNode peer = body(call("GET", api + "/operational/firepoweranalyticsserver", token, null)).get("items").get(0);
        // The peer carries the center's id and host and reads PENDING.
        assertEquals(id + " center.example.com PENDING", peer.get("id").asText() + " " + peer.get("host").asText() + " " + peer.get("status").asText());
        // An empty host is refused with 400, and the error body names VAL.invalidHostName.
        HttpURLConnection empty = call("POST", center, token, "{\"type\":\"firepoweranalyticscenter\",\"name\":\"box-center2\",\"host\":\"\"}");
        assertEquals(400, empty.getResponseCode());
        assertTrue(new String(empty.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("VAL.invalidHostName"));
    }

    /**
     * The HTTP proxy saved with authentication reaches the box's proxy function with the user and
     * the password sent (its SHA-256 in the stand-in's state): the syncer decrypts what the store
     * keeps. Saved again without authentication, it keeps no user.
     */
    private static void httpProxy(String api, String token, Path work) throws Exception {
        String proxies = api + "/devices/default/httpproxies";
        // The first proxy item; its id and version feed the PUT template.
        JsonNode proxy = body(call("GET", proxies, token, null)).get("items").get(0);
        String id = proxy.get("id").asText();
        // Template with the version as its first %s and the authentication fields as its second.
        String put = "{\"type\":\"httpproxy\",\"id\":\"" + id + "\",\"version\":\"%s\",\"enabled\":true,\"proxyServer\":\"proxy2.example.com\",\"port\":3129,%s}";
        // The version this PUT returns is the one the second PUT must send.
        String version = body(call("PUT", proxies + "/" + id, token, String.format(put, proxy.get("version").asText(),
                "\"authenticate\":true,\"username\":\"baruser\",\"password\":\"Bar-proxy1\""))).get("version").asText();
        Path kept = work.resolve("var/sf/pjb-stub/http_proxy.json");
        // The JSON kept on the platform side holds authenticate, the user and the SHA-256 hex of
        // the password sent.
        JsonNode platform = new ObjectMapper().readTree(kept.toFile());
        assertEquals("true baruser " + Hashing.sha256().hashString("Bar-proxy1", StandardCharsets.UTF_8),
                platform.get("authenticate") + " " + platform.get("username").asText() + " " + platform.get("passwordSha256").asText());
        body(call("PUT", proxies + "/" + id, token, String.format(put, version, "\"authenticate\":false")));
        // Without authentication the kept JSON has no username or password field at all.
        assertEquals("{\"authenticate\":false,\"enabled\":true,\"port\":3129,\"proxyServer\":\"proxy2.example.com\"}",
                new String(Files.readAllBytes(kept), StandardCharsets.UTF_8).trim());
    }

    /**
     * A VDB update and the immediate rule update from the update server's folder (update-server of
     * the box's folder): each job ends SUCCESS and the system information reads the new version.
     */
    private static void updates(Path work, String api, String token) throws Exception {
        // VDB 354's conf is written in its own folder and packed by tar as vdb-354.tar in the
        // update server's vdb folder.
        write(work.resolve("vdb-354/vdb.conf"), "CURRENT_VERSION=354\nCURRENT_BUILD=3\nRELEASE_DATE=2024-06-01\n");
        Files.createDirectories(work.resolve("update-server/vdb"));
        assertEquals(0, new ProcessBuilder("tar", "-cf", "update-server/vdb/vdb-354.tar", "-C", "vdb-354", "vdb.conf")
                .directory(work.toFile()).start().waitFor());
        // RuleUpdatePackage writes a rule update of the given version into the update server's sru
        // folder.
        RuleUpdatePackage.main(new String[]{work.resolve("update-server/sru").toString(), "2024-02-01-001-vrt"});
        // Each pair is the job's API name and the job history name then awaited.
        for (String[] job : new String[][]{{"vdbupdateimmediate", "VDB Update"}, {"sruupdateimmediate", "Rule Update"}}) {
            body(call("POST", api + "/jobs/" + job[0], token, "{\"type\":\"" + job[0] + "\",\"scheduleType\":\"IMMEDIATE\"}"));
            JsonNode history = KidcatStartIT.endedJobHistories(api, token, job[1]).get(0);
            assertEquals("SUCCESS", history.get("status").asText(), history.toString());
        }
        JsonNode system = body(call("GET", api + "/operational/systeminformation/default", token, null));
        // The system information must show both new versions.
        assertEquals("354", system.get("vdbVersion").get("vdbCurrentVersion").asText());
        assertEquals("2024-02-01-001-vrt", system.get("sruVersion").get("sruVersion").asText());
    }

    /**
     * A full export's zip holds a new network object; the object deleted and the deletion deployed,
     * the zip uploaded and imported puts it back, and it deploys again.
     */
    private static void exportDeleteImport(String api, String token) throws Exception {
        String id = body(call("POST", api + "/object/networks", token,
                "{\"type\":\"networkobject\",\"name\":\"box-exported\",\"subType\":\"HOST\",\"value\":\"192.0.2.41\"}")).get("id").asText();
        // An unencrypted full export, so the zip's entry can be read as text.
        body(call("POST", api + "/jobs/scheduleconfigexport", token, "{\"type\":\"scheduleconfigexport\",\"configExportType\":\"FULL_EXPORT\",\"doNotEncrypt\":true}"));
        assertEquals("SUCCESS", KidcatStartIT.endedJobHistories(api, token, "Config Export").get(0).get("status").asText());
        String file = body(call("GET", api + "/operational/configimportexportfileinfo", token, null)).get("items").get(0).get("diskFileName").asText();
        // The zip is kept in memory: read here and uploaded again below.
        byte[] zip = call("GET", api + "/action/download/configimportexportfileinfo/" + file, token, null).getInputStream().readAllBytes();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the first entry is read; it must hold the new object.
            entries.getNextEntry();
            assertTrue(new String(entries.readAllBytes(), StandardCharsets.UTF_8).contains("\"name\":\"box-exported\""));
        }
        assertEquals(204, call("DELETE", api + "/object/networks/" + id, token, null).getResponseCode());
        // The deletion is deployed, so only the import can bring the object back.
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        HttpURLConnection upload = call("POST", api + "/action/upload/configimportexportfileinfo", token, null);
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=box");
        upload.getOutputStream().write("--box\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"box.zip\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        upload.getOutputStream().write(zip);
        upload.getOutputStream().write("\r\n--box--\r\n".getBytes(StandardCharsets.UTF_8));
        // The upload answers the disk file name that the import job needs.
        String uploaded = body(upload).get("diskFileName").asText();
        body(call("POST", api + "/jobs/scheduleconfigimport", token, "{\"type\":\"scheduleconfigimport\",\"diskFileName\":\"" + uploaded + "\"}"));
        // the import's history once it has ended; the system answers 503 while the import runs
        JsonNode imported = null;
        // Up to 240 polls at 500 ms, about two minutes, until the import's history reads SUCCESS
        // or FAILED.
        for (int i = 0; i < 240 && (imported == null || !imported.get("status").asText().matches("SUCCESS|FAILED")); i++) {
            Thread.sleep(500);
            HttpURLConnection jobs = call("GET", api + "/jobs?limit=100", token, null);
            // A 503 while importing is read as an empty list; otherwise the last Config Import
            // entry in the list wins.
            for (JsonNode history : jobs.getResponseCode() == 503 ? List.<JsonNode>of() : body(jobs).get("items")) {
                imported = history.get("jobName").asText().equals("Config Import") ? history : imported;
            }
        }
        assertEquals("SUCCESS", imported.get("status").asText(), imported.toString());
        // The object is listed again, then deploys.
        assertTrue(body(call("GET", api + "/object/networks?limit=100", token, null)).findValuesAsText("name").contains("box-exported"));
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
    }

    /**
     * A free interface of the engine's startup configuration, named, addressed, enabled and put in
     * a security zone, deploys to the engine, whose running configuration the CLI console shows; an
     * address in the subnet of another interface is refused.
     */
    private static void interfaceToTheEngine(String api, String token) throws Exception {
        String interfaces = api + "/devices/default/physicalinterfaces";
        // GigabitEthernet0/2 is shut and unnamed in the startup configuration, so it is free to
        // configure.
        ObjectNode dmz = physicalInterface(api, token, "GigabitEthernet0/2");
        ((ObjectNode) dmz.put("name", "dmz").put("enabled", true).get("ipv4")).putObject("ipAddress")
                .put("ipAddress", "192.168.45.9").put("netmask", "255.255.255.0").put("type", "haipv4address");
        String dmzUrl = interfaces + "/" + dmz.get("id").asText();
        assertEquals(422, call("PUT", dmzUrl, token, dmz.toString()).getResponseCode());
        ((ObjectNode) dmz.get("ipv4").get("ipAddress")).put("ipAddress", "192.168.47.1");
        body(call("PUT", dmzUrl, token, dmz.toString()));
        body(call("POST", api + "/object/securityzones", token, "{\"type\":\"securityzone\",\"name\":\"dmz-zone\",\"mode\":\"ROUTED\","
                + "\"interfaces\":[{\"id\":\"" + dmz.get("id").asText() + "\",\"type\":\"physicalinterface\"}]}"));
        // The deployment, then the running configuration read through the CLI, must show the
        // interface block.
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        String shown = runningConfig(api, token);
        assertTrue(shown.contains("interface GigabitEthernet0/2\n nameif dmz\n ip address 192.168.47.1 255.255.255.0\n!"), shown);
    }

    /**
     * Smart CLI: the shipped templates are listed; a standard access list made from its template
     * deploys to the engine's running configuration; one naming no shipped template is refused.
     */
    private static void smartCli(String api, String token) throws Exception {
        // routing:ospf must be among the template ids.
        assertTrue(body(call("GET", api + "/operational/clitemplate", token, null)).findValuesAsText("id").contains("routing:ospf"));
        // The template name is URL-encoded, %20 for the space.
        ObjectNode acl = (ObjectNode) body(call("GET", api + "/operational/clitemplate/objects:standard%20access%20list", token, null));
        String host = body(call("POST", api + "/object/networks", token,
                "{\"type\":\"networkobject\",\"name\":\"acl-host\",\"subType\":\"HOST\",\"value\":\"192.0.2.41\"}")).get("id").asText();
        // The template becomes a new smartcli object by its type and name, with its id removed.
        acl.put("type", "smartcli").put("name", "box-acl").remove("id");
        // the list's name, its entry's action, and that entry's action again with its network
        String[] values = {"box-acl", "permit", "permit"};
        JsonNode variables = null;
        for (int i = 0; i < values.length; i++) {
            ObjectNode set = ((ObjectNode) acl.get("lines").get(i).get("smartCLIVariableSets").get(0)).put("enabled", true);
            variables = set.get("smartCLIVariables");
            ((ObjectNode) variables.get(0)).put("value", values[i]);
        }
        ((ObjectNode) variables.get(1)).putObject("entityValue").put("id", host).put("type", "networkobject").put("name", "acl-host");
        // The object is created, then deployed.
        body(call("POST", api + "/object/smartclis", token, acl.toString()));
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        String shown = runningConfig(api, token);
        assertTrue(shown.contains("access-list box-acl line 1 permit host 192.0.2.41"), shown);
        // A templateName of None names no shipped template and is refused with 422.
        assertEquals(422, call("POST", api + "/object/smartclis", token, acl.put("name", "no-template").put("templateName", "None").toString()).getResponseCode());
    }

    /**
     * The reads of files and values: the commands' completions, the features, the usages of a network object that an
     * access rule and a group name (none of one nothing names; an unknown type is refused); a deployed virtual tunnel
     * interface is in the box's interfaces, and its deletion removes it.
     */
    private static void readsAndTunnel(String api, String token, String policy, Path work) throws Exception {
        // The completions must include running-config.
        assertTrue(body(call("GET", api + "/operational/commandautocomplete/default", token, null)).get("autoCompleteCommands").asText().contains("running-config"));
        assertTrue(body(call("GET", api + "/operational/featureinformation/default", token, null)).findValuesAsText("name").contains("ntp"));
        String[] hosts = new String[2];
        for (int i = 0; i < 2; i++) {
            hosts[i] = body(call("POST", api + "/object/networks", token, "{\"type\":\"networkobject\",\"name\":\"used-" + i + "\",\"subType\":\"HOST\",\"value\":\"192.0.2.5" + i + "\"}")).get("id").asText();
        }
        // Only used-0 is referenced, by a group and by an access rule.
        String named = "[{\"id\":\"" + hosts[0] + "\",\"type\":\"networkobject\"}]";
        body(call("POST", api + "/object/networkobjectgroups", token, "{\"type\":\"networkobjectgroup\",\"name\":\"used-group\",\"objects\":" + named + "}"));
        body(call("POST", api + "/policy/accesspolicies/" + policy + "/accessrules", token, "{\"type\":\"accessrule\",\"name\":\"used-rule\",\"ruleAction\":\"PERMIT\",\"sourceNetworks\":" + named + "}"));
        String usages = api + "/operational/objectusages/";
        // The dependents' names are sorted, so the order of the answer does not matter.
        assertEquals(Arrays.asList("used-group", "used-rule"), body(call("GET", usages + hosts[0] + "?type=networkobject", token, null)).get("dependents")
                .findValuesAsText("name").stream().sorted().collect(Collectors.toList()));
        // used-1 has no references; an unknown type is refused with 400.
        assertEquals(0, body(call("GET", usages + hosts[1], token, null)).get("totalReferenceCount").asInt());
        assertEquals(400, call("GET", usages + hosts[0] + "?type=nosuchtype", token, null).getResponseCode());
        String outside = physicalInterface(api, token, "GigabitEthernet0/0").get("id").asText();
        // Tunnel id 3 with the outside interface as its source; after the deployment the
        // platform's interface list must hold an entry Tunnel3.
        String tunnel = api + "/devices/default/virtualtunnelinterfaces/" + body(call("POST", api + "/devices/default/virtualtunnelinterfaces", token,
                "{\"type\":\"virtualtunnelinterface\",\"name\":\"vti3\",\"tunnelId\":3,\"enabled\":true,\"monitorInterface\":false,\"ipv4\":{\"type\":\"interfaceipv4\",\"ipType\":\"STATIC\","
                + "\"ipAddress\":{\"type\":\"haipv4address\",\"ipAddress\":\"172.16.3.1\",\"netmask\":\"255.255.255.252\"}},\"tunnelSourceInterface\":{\"type\":\"physicalinterface\",\"id\":\"" + outside + "\"}}")).get("id").asText();
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        Path interfaces = work.resolve("var/sf/pjb-stub/interfaces.json");
        assertTrue(new String(Files.readAllBytes(interfaces), StandardCharsets.UTF_8).contains("\"Tunnel3\""));
        // Deleting the tunnel removes that entry with no deployment between.
        assertEquals(204, call("DELETE", tunnel, token, null).getResponseCode());
        assertFalse(new String(Files.readAllBytes(interfaces), StandardCharsets.UTF_8).contains("\"Tunnel3\""));
    }

    /** The physical interface of the given hardware name, as the interface list reads it. */
    private static ObjectNode physicalInterface(String api, String token, String hardwareName) throws Exception {
        // Scans every physical interface and returns the first whose hardwareName matches, as an
        // ObjectNode that callers edit in place; no match raises an AssertionError.
        for (JsonNode each : body(call("GET", api + "/devices/default/physicalinterfaces", token, null)).get("items")) {
            if (hardwareName.equals(each.get("hardwareName").asText())) {
                return (ObjectNode) each;
            }
        }
        throw new AssertionError("no physical interface " + hardwareName);
    }

    /** The BGP processes' route of the box's virtual router. */
    private static String bgps(String api, String token) throws Exception {
        // The BGP collection of the first virtual router listed.
        return api + "/devices/default/virtualrouters/"
                + body(call("GET", api + "/devices/default/virtualrouters", token, null)).get("items").get(0).get("id").asText() + "/bgps";
    }

    /**
     * Routing: a BGP process with an IPv4 network deploys its router id, its address family and the
     * network; an IPv6 object as that network is refused.
     */
    private static void bgpNetwork(String api, String token) throws Exception {
        String bgps = bgps(api, token);
        // The %s takes the network object's id.
        String bgp = "{\"type\":\"bgp\",\"name\":\"box-bgp\",\"asNumber\":\"65011\",\"routerId\":\"192.0.2.9\",\"addressFamilyIPv4\":"
                + "{\"type\":\"afipv4\",\"networks\":[{\"type\":\"afipv4network\",\"ipv4Network\":{\"id\":\"%s\",\"type\":\"networkobject\"}}]}}";
        String v6 = body(call("POST", api + "/object/networks", token,
                "{\"type\":\"networkobject\",\"name\":\"bgp-v6\",\"subType\":\"NETWORK\",\"value\":\"2001:db8:20::/48\"}")).get("id").asText();
        // An IPv6 network as the IPv4 family's network is refused with 422.
        assertEquals(422, call("POST", bgps, token, String.format(bgp, v6)).getResponseCode());
        String net = body(call("POST", api + "/object/networks", token,
                "{\"type\":\"networkobject\",\"name\":\"bgp-net\",\"subType\":\"NETWORK\",\"value\":\"10.40.0.0/16\"}")).get("id").asText();
        body(call("POST", bgps, token, String.format(bgp, net)));
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        // the router's section, whose lines stand in the order the deployment sent them (its general settings' first)
        String shown = runningConfig(api, token);
        // The section from router bgp 65011 to the next !; each expected line must lie inside it.
        String router = shown.substring(shown.indexOf("router bgp 65011\n"), shown.indexOf("!", shown.indexOf("router bgp 65011\n")));
        for (String line : Arrays.asList(" bgp router-id 192.0.2.9\n", " address-family ipv4 unicast\n", "  network 10.40.0.0 mask 255.255.0.0\n")) {
            assertTrue(router.contains(line), shown);
        }
    }

    /**
     * The trend reports without a filter answer the eventing server's default period. An extended
     * access list from its Smart CLI template names a TCP port object with a space in its name as
     * the template offers it (the space as U+FF3F): it reads back with the port and deploys its
     * access-list line with it; a port name that no object has is refused.
     */
    private static void trendsAndPortAccessList(String api, String token) throws Exception {
        // Each report answers an items array even without a filter.
        for (String report : Arrays.asList("cpu", "eps", "throughput")) {
            assertTrue(body(call("GET", api + "/operational/trendingreport/" + report, token, null)).get("items").isArray(), report);
        }
        // the memory in use is never 0, where an idle moment's CPU average may be
        assertTrue(body(call("GET", api + "/operational/trendingreport/memory", token, null)).get("items").get(0).get("avgUsage").asDouble() > 0);
        // The port object's name holds a real space.
        body(call("POST", api + "/object/tcpportobjects", token, "{\"type\":\"tcpportobject\",\"name\":\"box port\",\"port\":\"8443\"}"));
        ObjectNode acl = (ObjectNode) body(call("GET", api + "/operational/clitemplate/objects:extended%20access%20list", token, null));
        acl.put("type", "smartcli").put("name", "box-ports").remove("id");
        // by line: the list's name, the entry's action, its action and networks, the port option, the destination port, the logging
        String[][] values = {{"box-ports"}, {"permit"}, {"permit", "any-ipv4", "any-ipv4"}, {"any-source"}, null, {"box\uFF3Fport"}, null, null,
                {"default"}, {"default"}};
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; values[i] != null && j < values[i].length; j++) {
                ObjectNode set = ((ObjectNode) acl.get("lines").get(i).get("smartCLIVariableSets").get(0)).put("enabled", true);
                ((ObjectNode) set.get("smartCLIVariables").get(j)).put("value", values[i][j]);
            }
        }
        // The created object reads back with the port value as sent.
        String id = body(call("POST", api + "/object/smartclis", token, acl.toString())).get("id").asText();
        assertTrue(body(call("GET", api + "/object/smartclis/" + id, token, null)).findValuesAsText("value").contains("box\uFF3Fport"));
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        String shown = runningConfig(api, token);
        assertTrue(shown.contains("access-list box-ports line 1 extended permit tcp 0.0.0.0 0.0.0.0 0.0.0.0 0.0.0.0 eq 8443"), shown);
        ((ObjectNode) acl.get("lines").get(0).get("smartCLIVariableSets").get(0).get("smartCLIVariables").get(0)).put("value", "box-no-port");
        ((ObjectNode) acl.get("lines").get(5).get("smartCLIVariableSets").get(0).get("smartCLIVariables").get(0)).put("value", "no\uFF3Fsuch");
        // With a new name and a port name that no object has, creation is refused with 422.
        assertEquals(422, call("POST", api + "/object/smartclis", token, acl.put("name", "box-no-port").toString()).getResponseCode());
    }

    /**
     * The README's HA join (primary, its peer failed), then a change of the engine's configuration alone on the
     * primary: box-bgp's network becomes box-net, which deploys, and the current policy bundle stands in the deploy folder.
     */
    private static void haPrimary(String api, String token, String net, Path work) throws Exception {
        // GigabitEthernet0/3, free and shut in the startup configuration, serves as both failover
        // and stateful link.
        String link = "{\"id\":\"" + physicalInterface(api, token, "GigabitEthernet0/3").get("id").asText() + "\",\"type\":\"physicalinterface\"}";
        String ha = api + "/object/haconfigurations/76ha83ga-c872-11f2-8be8-8e45bb1943c0";
        // %d fills the last octet: 1 for the primary, 2 for the secondary.
        String address = "{\"ipAddress\":\"198.18.0.%d\",\"netmask\":\"255.255.255.0\",\"type\":\"ipv4address\"}";
        // The plain %s takes the first argument, the current version; %2$s, %3$s and %4$s reuse
        // the link, the primary address and the secondary address by position.
        body(call("PUT", ha, token, String.format("{\"type\":\"haconfiguration\",\"version\":\"%s\",\"name\":\"HA\",\"nodeRole\":\"HA_PRIMARY\","
                + "\"failoverInterface\":%2$s,\"failoverName\":\"fover\",\"primaryFailoverIPv4\":%3$s,\"secondaryFailoverIPv4\":%4$s,\"statefulFailoverInterface\":%2$s,"
                + "\"statefulFailoverName\":\"fover\",\"primaryStatefulFailoverIPv4\":%3$s,\"secondaryStatefulFailoverIPv4\":%4$s}",
                body(call("GET", ha, token, null)).get("version").asText(), link, String.format(address, 1), String.format(address, 2))));
        // The join runs as the HA Join Deployment job, after which the node role reads HA_PRIMARY.
        body(call("POST", api + "/action/joinhastatus", token, "{\"type\":\"joinhastatus\"}"));
        assertEquals("SUCCESS", KidcatStartIT.endedJobHistories(api, token, "HA Join Deployment").get(0).get("status").asText());
        assertEquals("HA_PRIMARY", body(call("GET", api + "/operational/hastatus/default", token, null)).get("nodeRole").asText());
        String bgps = bgps(api, token);
        ObjectNode bgp = (ObjectNode) body(call("GET", bgps, token, null)).get("items").get(0);
        ((ObjectNode) bgp.get("addressFamilyIPv4").get("networks").get(0)).putObject("ipv4Network").put("id", net).put("type", "networkobject");
        body(call("PUT", bgps + "/" + bgp.get("id").asText(), token, bgp.toString()));
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        assertTrue(runningConfig(api, token).contains("  network 198.51.100.0 mask 255.255.255.0\n"));
        // After that deployment the current bundle file stands in the deploy folder.
        assertTrue(Files.isRegularFile(work.resolve("var/cisco/deploy/current-policy-bundle.tgz")));
    }

    /** The hit count of a deployed access rule, as the engine counts it: no traffic passes here, so 0. */
    private static void ruleHitCount(String api, String token, String rule) throws Exception {
        // Filtered by the rule's id: exactly one entry, with a count of 0.
        JsonNode hits = body(call("GET", api + "/operational/hitcount?filter=ids:" + rule, token, null)).get("items");
        assertEquals(1, hits.size(), hits.toString());
        assertEquals(0, hits.get(0).get("hitCount").asInt(), hits.toString());
    }

    /**
     * Changes that are only Snort's each deploy to Snort in their own (delta) deployment: an access
     * rule with a file policy and a URL object, then an identity policy edit, reach the apply
     * script's database (the stand-in's var/sf/policy_apply/applied.db).
     */
    private static void snortOnlyChanges(String api, String token, Path work) throws Exception {
        // The first file policy and a new URL object, both named by one new access rule.
        String file = body(call("GET", api + "/policy/filepolicies", token, null)).get("items").get(0).get("id").asText();
        String url = body(call("POST", api + "/object/urlobjects", token, "{\"type\":\"urlobject\",\"name\":\"box-url\",\"url\":\"example.com\"}")).get("id").asText();
        String policy = body(call("GET", api + "/policy/accesspolicies", token, null)).get("items").get(0).get("id").asText();
        body(call("POST", api + "/policy/accesspolicies/" + policy + "/accessrules", token, "{\"type\":\"accessrule\",\"name\":\"box-files\","
                + "\"ruleAction\":\"PERMIT\",\"eventLogAction\":\"LOG_NONE\",\"filePolicy\":{\"id\":\"" + file + "\",\"type\":\"filepolicy\"},"
                + "\"urlFilter\":{\"type\":\"embeddedurlfilter\",\"urlObjects\":[{\"id\":\"" + url + "\",\"type\":\"urlobject\"}]}}"));
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        // The rule's row in the apply script's database must name the file policy and the URL
        // object's id.
        String rule = appliedData(work, "SELECT data FROM objects WHERE type = 'FirewallRule' AND name = 'box-files'");
        assertTrue(rule != null && rule.contains("\"filePolicy\":\"" + file + "\"") && rule.contains(url), "box-files");
        ObjectNode identity = (ObjectNode) body(call("GET", api + "/policy/identitypolicies", token, null)).get("items").get(0);
        // Only the active authentication port changes; it must arrive as redirect_port 1886.
        identity.put("activeAuthPort", 1886);
        body(call("PUT", api + "/policy/identitypolicies/" + identity.get("id").asText(), token, identity.toString()));
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        String data = appliedData(work, "SELECT data FROM policies WHERE type = 'IdentityPolicy'");
        assertTrue(data != null && data.contains("\"redirect_port\":1886"));
    }

    /**
     * A custom network feed, served by an HTTP server of the test, in the security intelligence
     * policy's block list and deployed: the feeds daemon's next run (five minutes after the start,
     * then five minutes after each run; no setting shortens it) fetches it into the box's download
     * folder and sets its lastUpdate.
     */
    private static void customFeedRefresh(String api, String token, Path work) throws Exception {
        byte[] list = "198.51.100.7\n203.0.113.0/24\n".getBytes(StandardCharsets.UTF_8);
        // Port 0 picks an ephemeral port; the URL below uses the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path ending in .sha256 answers the lowercase hex SHA-256 of the list; every other
            // path answers the list itself.
            byte[] answer = exchange.getRequestURI().getPath().endsWith(".sha256")
                    ? Hashing.sha256().hashBytes(list).toString().getBytes(StandardCharsets.UTF_8) : list;
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // The feed is fetched from the .txt URL and checked against the .sha256 one.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/box-feed";
            String feed = body(call("POST", api + "/object/networkfeeds", token, "{\"type\":\"networkfeed\",\"name\":\"box-feed\",\"feedURL\":\""
                    + url + ".txt\",\"checksumURL\":\"" + url + ".sha256\",\"updateFrequency\":\"FIVE_MINS\"}")).get("id").asText();
            JsonNode intelligence = body(call("GET", api + "/policy/securityintelligencepolicies", token, null)).get("items").get(0);
            String networks = api + "/policy/securityintelligencenetworkpolicies/" + intelligence.get("securityIntelligenceNetworkPolicy").get("id").asText();
            ObjectNode blockList = (ObjectNode) body(call("GET", networks, token, null));
            // putArray replaces the block list with this feed alone.
            blockList.putArray("blacklistForBlock").addObject().put("id", feed).put("type", "networkfeed");
            assertEquals(200, call("PUT", networks, token, blockList.toString()).getResponseCode());
            String policy = api + "/policy/accesspolicies/" + body(call("GET", api + "/policy/accesspolicies", token, null)).get("items").get(0).get("id").asText();
            ObjectNode accessPolicy = (ObjectNode) body(call("GET", policy, token, null));
            // The access policy is set to use the security intelligence policy.
            accessPolicy.putObject("securityIntelligence").put("id", intelligence.get("id").asText()).put("type", "securityintelligencepolicy");
            assertEquals(200, call("PUT", policy, token, accessPolicy.toString()).getResponseCode());
            assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
            JsonNode refreshed = body(call("GET", api + "/object/networkfeeds/" + feed, token, null));
            // Up to 720 polls at 1 s, twelve minutes, until lastUpdate is set.
            for (int i = 0; i < 720 && refreshed.get("lastUpdate").isNull(); i++) {
                Thread.sleep(1000);
                refreshed = body(call("GET", api + "/object/networkfeeds/" + feed, token, null));
            }
            assertFalse(refreshed.get("lastUpdate").isNull(), refreshed.toString());
            // The downloaded file, named by the feed's id, must equal the served list byte for
            // byte.
            assertArrayEquals(list, Files.readAllBytes(work.resolve("var/sf/siurl_download/" + feed)));
        } finally {
            // The server stops whether or not the checks passed.
            server.stop(0);
        }
    }

    /**
     * Discarding the pending changes: a new network object, an edit of box-net (which box-rule names)
     * and the deletion of a deployed object are pending; after DELETE /operational/baseentitydiff
     * nothing is, the new object is gone, box-net has its deployed value and the deleted object is
     * back; a deployment then ends DEPLOYED and leaves the engine with the deployed objects.
     */
    private static void discardPendingChanges(String api, String token, String net) throws Exception {
        String networks = api + "/object/networks";
        // Created and deployed first, so that its deletion below is a pending change on a deployed
        // object.
        String gone = body(call("POST", networks, token,
                "{\"type\":\"networkobject\",\"name\":\"box-discard-gone\",\"subType\":\"HOST\",\"value\":\"192.0.2.51\"}")).get("id").asText();
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        body(call("POST", networks, token, "{\"type\":\"networkobject\",\"name\":\"box-discard-new\",\"subType\":\"HOST\",\"value\":\"192.0.2.52\"}"));
        ObjectNode edited = ((ObjectNode) body(call("GET", networks + "/" + net, token, null))).put("value", "198.51.100.128/25");
        body(call("PUT", networks + "/" + net, token, edited.toString()));
        assertEquals(204, call("DELETE", networks + "/" + gone, token, null).getResponseCode());
        List<String> pending = body(call("GET", api + "/operational/baseentitydiff", token, null)).get("items").findValuesAsText("entityName");
        // Exactly three pending entries: the deletion, the new object and the edit.
        assertEquals(Arrays.asList("box-discard-gone", "box-discard-new", "box-net"), pending.stream().sorted().collect(Collectors.toList()));

        // Discarding answers 204 and leaves nothing pending.
        assertEquals(204, call("DELETE", api + "/operational/baseentitydiff", token, null).getResponseCode());
        assertEquals(0, body(call("GET", api + "/operational/baseentitydiff", token, null)).get("items").size());
        List<String> names = body(call("GET", networks + "?limit=100", token, null)).findValuesAsText("name");
        assertTrue(names.contains("box-discard-gone") && !names.contains("box-discard-new"), names.toString());
        assertEquals("198.51.100.0/24", body(call("GET", networks + "/" + net, token, null)).get("value").asText());
        // A deployment with nothing pending still ends DEPLOYED.
        assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        assertEquals(0, body(call("GET", api + "/operational/baseentitydiff", token, null)).get("items").size());
        String shown = runningConfig(api, token);
        assertTrue(shown.contains("object network box-net\n subnet 198.51.100.0 255.255.255.0\n")
                && shown.contains("object network box-discard-gone\n host 192.0.2.51\n") && !shown.contains("box-discard-new"), shown);
    }

    /** The data of the first row that a query reads from the apply stand-in's database, null when none. */
    private static String appliedData(Path work, String query) throws Exception {
        // Connection and result set close on return; the first column of the first row is
        // returned, or null when the query matches nothing.
        try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:sqlite:" + work.resolve("var/sf/policy_apply/applied.db"));
             java.sql.ResultSet rows = db.createStatement().executeQuery(query)) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    /** The engine's running configuration, read through the CLI console. */
    private static String runningConfig(String api, String token) throws Exception {
        // show running-config goes through the command action; the answer's commandOutput is
        // returned.
        return body(call("POST", api + "/action/command", token, "{\"type\":\"command\",\"commandInput\":\"show running-config\"}"))
                .get("commandOutput").asText();
    }

    /**
     * The field caches from the deployed data: the eventing API's update finds the event system's
     * manager (as the event admin's and each deployment's did before), and the choices of the
     * filter Ingress_Interface_Name name the deployed interfaces by uuid.
     */
    private static void fieldCaches(String eventing, String token, Path work) throws Exception {
        // The cache update must answer valid somewhere in its body.
        JsonNode updated = body(call("GET", eventing + "/api/analyze/events/Eventviews/updateFieldCache", token, null));
        assertTrue(updated.findValue("valid").asBoolean(), updated.toString());
        JsonNode choices = body(call("GET", eventing + "/api/analyze/events/Filtering/choices/EventViewer.json?attrName=Ingress_Interface_Name", token, null));
        // dmz, from interfaceToTheEngine, must be among the choices, so this runs after it.
        assertTrue(choices.findValuesAsText("name").contains("dmz"), choices.toString());
        // The first web start's log must not contain that message.
        assertFalse(new String(Files.readAllBytes(work.resolve("out.log")), StandardCharsets.UTF_8).contains("Field cache manager is not found"));
    }

    /**
     * The Snort version change (job history "Snort Version Change") on the box's Snort 3 package:
     * refused while a change is pending; without a Snort 3 rule package it fails and the device
     * stays on Snort 2; with the rule package of LspPackage the device turns to Snort 3 (the
     * deployment's applyer version too), the rule package's intrusion policies are listed (the Snort
     * 2 ones rest on them), and it turns back to Snort 2; a deployment after each ends DEPLOYED.
     */
    private static void snortVersionChange(Path work, String api, String token) throws Exception {
        // An empty Snort 3 package file for the box's model.
        write(work.resolve("var/sf/snort-3.1.21.100-7/snort-75-3.1.21.100-7-daq3.tgz"), "");
        String toggle = "{\"type\":\"toggleinspectionengine\"}";
        String pending = body(call("POST", api + "/object/networks", token,
                "{\"type\":\"networkobject\",\"name\":\"box-toggle-pending\",\"subType\":\"HOST\",\"value\":\"192.0.2.60\"}")).get("id").asText();
        // With a pending object the toggle is refused with 422; the object is deleted before the
        // changes.
        assertEquals(422, call("POST", api + "/jobs/toggleinspectionengine", token, toggle).getResponseCode());
        assertEquals(204, call("DELETE", api + "/object/networks/" + pending, token, null).getResponseCode());
        // the Snort version after each change, and the name of the deployment that follows it (none after a failure)
        for (String[] change : new String[][]{{"2", null}, {"3", "2 to 3"}, {"2", "3 to 2"}}) {
            // The job history id picks this toggle's entry out of all Snort Version Change
            // histories.
            String id = body(call("POST", api + "/jobs/toggleinspectionengine", token, toggle)).get("jobHistoryUuid").asText();
            JsonNode ended = KidcatStartIT.endedJobHistories(api, token, "Snort Version Change").stream()
                    .filter(each -> each.get("id").asText().equals(id)).findFirst().get();
            String snort = body(call("GET", api + "/operational/systeminformation/default", token, null)).get("snortVersion").get("snortVersion").asText();
            assertTrue(snort.startsWith(change[0] + "."), snort);
            if (change[1] == null) {
                assertEquals("VAL.snort3ToggleFailed", ended.get("statusMessage").asText(), ended.toString());
                LspPackage.main(new String[]{work.resolve("var/sru/packages").toString(), work.resolve("etc/sf/keys").toString()});
                continue;
            }
            assertEquals("SUCCESS", ended.get("status").asText(), ended.toString());
            JsonNode deployment = KidcatStartIT.endedJobHistories(api, token, "Automatic Deployment - Snort version toggle " + change[1]).get(0);
            assertEquals("SUCCESS", deployment.get("status").asText(), deployment.toString());
            // The requested_snort version in the apply script's database follows each successful
            // change.
            assertEquals(change[0], appliedData(work, "SELECT version FROM applyer_version_info WHERE name = 'requested_snort'"));
            if (change[0].equals("3")) {
                List<String> policies = body(call("GET", api + "/policy/intrusionpolicies", token, null)).get("items").findValuesAsText("name");
                // distinct removes repeated names before sorting.
                assertEquals(Arrays.asList("Balanced Security and Connectivity", "Balanced Security and Connectivity - Cisco Talos",
                        "No Rules Active - Cisco Talos", "Security Over Connectivity", "Security Over Connectivity - Cisco Talos"),
                        policies.stream().distinct().sorted().collect(Collectors.toList()));
                snort3Rules(api, token);
            }
            // Only the successful changes reach this deployment; the failed one continues before
            // it.
            assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
        }
    }

    /**
     * A Snort 3 policy's intrusion rules, from the rule package's database: the three, and one by its
     * gid:sid with its default action in the balanced base policy.
     */
    private static void snort3Rules(String api, String token) throws Exception {
        String rules = null;
        // The last item named Balanced Security and Connectivity gives the rules URL.
        for (JsonNode each : body(call("GET", api + "/policy/intrusionpolicies", token, null)).get("items")) {
            if (each.get("name").asText().equals("Balanced Security and Connectivity")) {
                rules = api + "/policy/intrusionpolicies/" + each.get("id").asText() + "/intrusionrules";
            }
        }
        assertEquals(3, body(call("GET", rules, token, null)).get("items").size());
        // The filter selects gid 1 and sid 50002; its default state must be DROP.
        JsonNode rule = body(call("GET", rules + "?filter=gid:1;sid:50002", token, null)).get("items");
        assertEquals("DROP", rule.get(0).get("defaultState").asText(), rule.toString());
    }

    /**
     * The rule package's base intrusion policies, which the bootstrap program installed: an access
     * rule names one and the access policy's default action permits with the other (both deploy
     * with the user's deployment).
     */
    private static void intrusionPolicies(String api, String token) throws Exception {
        // Policy name to a JSON reference of it, ready to embed in the requests below.
        Map<String, String> ids = new HashMap<>();
        for (JsonNode each : body(call("GET", api + "/policy/intrusionpolicies", token, null)).get("items")) {
            ids.put(each.get("name").asText(), "{\"id\":\"" + each.get("id").asText() + "\",\"type\":\"intrusionpolicy\"}");
        }
        // Exactly the two base policies are listed.
        assertEquals(Arrays.asList("Balanced Security and Connectivity", "Security Over Connectivity"), ids.keySet().stream().sorted().collect(Collectors.toList()));
        String policy = api + "/policy/accesspolicies/" + body(call("GET", api + "/policy/accesspolicies", token, null)).get("items").get(0).get("id").asText();
        body(call("POST", policy + "/accessrules", token, "{\"type\":\"accessrule\",\"name\":\"box-ips-rule\",\"ruleAction\":\"PERMIT\","
                + "\"eventLogAction\":\"LOG_FLOW_END\",\"intrusionPolicy\":" + ids.get("Security Over Connectivity") + "}"));
        ObjectNode accessPolicy = (ObjectNode) body(call("GET", policy, token, null));
        ((ObjectNode) accessPolicy.get("defaultAction")).put("action", "PERMIT").set("intrusionPolicy", new ObjectMapper().readTree(ids.get("Balanced Security and Connectivity")));
        body(call("PUT", policy, token, accessPolicy.toString()));
    }

    /**
     * A directory realm on a slapd of its own (a base, its bind user, two users and a group), whose
     * password holds a "-": the directory test binds with it and fails with a wrong one, and the
     * user download lists the directory's users and group.
     */
    private static void directoryRealm(String api, String token, Path work) throws Exception {
        // data is created for the server's database; its parent holds the configuration, the
        // entries and the log.
        Path ldap = Files.createDirectories(work.resolve("ldap/data")).getParent();
        int port = KidcatStartIT.freePort();
        write(ldap.resolve("slapd.conf"), "include /etc/ldap/schema/core.schema\ninclude /etc/ldap/schema/cosine.schema\n"
                + "include /etc/ldap/schema/inetorgperson.schema\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\n"
                + "suffix dc=example,dc=com\nrootdn cn=admin,dc=example,dc=com\nrootpw Dir-pw1\ndirectory " + ldap.resolve("data") + "\n");
        write(ldap.resolve("entries.ldif"), "dn: dc=example,dc=com\nobjectClass: dcObject\nobjectClass: organization\no: Example\n"
                + "\ndn: cn=alice,dc=example,dc=com\nobjectClass: inetOrgPerson\ncn: alice\nsn: A\n"
                + "\ndn: cn=bob,dc=example,dc=com\nobjectClass: inetOrgPerson\ncn: bob\nsn: B\n"
                + "\ndn: cn=staff,dc=example,dc=com\nobjectClass: groupOfNames\ncn: staff\nmember: cn=alice,dc=example,dc=com\n");
        // in the foreground (-d 0), so that it ends with its process
        Process slapd = new ProcessBuilder("/usr/sbin/slapd", "-d", "0", "-f", ldap.resolve("slapd.conf").toString(), "-h", "ldap://127.0.0.1:" + port + "/")
                .redirectErrorStream(true).redirectOutput(ldap.resolve("slapd.log").toFile()).start();
        try {
            // ldapadd binds as the admin and loads the four entries.
            ProcessBuilder add = new ProcessBuilder("ldapadd", "-x", "-H", "ldap://127.0.0.1:" + port, "-D", "cn=admin,dc=example,dc=com", "-w", "Dir-pw1",
                    "-f", ldap.resolve("entries.ldif").toString()).inheritIO();
            // Retried every 200 ms until it exits 0; after about 50 tries, or as soon as the
            // server process has died, the assertion fails with the server's log.
            for (int i = 0; add.start().waitFor() != 0; i++) {
                assertTrue(i < 50 && slapd.isAlive(), new String(Files.readAllBytes(ldap.resolve("slapd.log")), StandardCharsets.UTF_8));
                Thread.sleep(200);
            }
            // Connection fields shared by both directory tests.
            String server = "\"hostname\":\"127.0.0.1\",\"port\":" + port + ",\"directoryUsername\":\"cn=admin,dc=example,dc=com\",\"baseDN\":\"dc=example,dc=com\"";
            String realm = body(call("POST", api + "/object/activedirectoryrealms", token, "{\"type\":\"activedirectoryrealm\",\"name\":\"corp\",\"enabled\":true,"
                    + "\"directoryConfigurations\":[{\"type\":\"directoryconfiguration\",\"hostname\":\"127.0.0.1\",\"port\":" + port + "}],"
                    + "\"adPrimaryDomain\":\"example.com\",\"baseDN\":\"dc=example,dc=com\",\"dirUsername\":\"cn=admin,dc=example,dc=com\",\"dirPassword\":\"Dir-pw1\"}"))
                    .get("id").asText();
            // the masked password: the test binds with the realm's stored one
            JsonNode test = body(call("POST", api + "/action/testdirectory", token, "{\"type\":\"testdirectory\",\"protocol\":\"NONE\",\"realmUUID\":\"" + realm
                    + "\"," + server + ",\"directoryPassword\":\"*********\"}"));
            // Status codes 0 and 0 with the realm's stored password.
            assertEquals("0/0", test.get("statusCode").asText() + "/" + test.get("linaStatusCode").asText(), test.toString());
            // No realm id and a wrong password: the test answers VAL.adiCliTestFailed.
            test = body(call("POST", api + "/action/testdirectory", token, "{\"type\":\"testdirectory\",\"protocol\":\"NONE\"," + server + ",\"directoryPassword\":\"Dir-pw2\"}"));
            assertEquals("VAL.adiCliTestFailed", test.get("statusMessage").asText(), test.toString());
            body(call("POST", api + "/jobs/directoryuserdownloadimmediate", token, "{\"type\":\"directoryuserdownloadimmediate\"}"));
            assertEquals("SUCCESS", KidcatStartIT.endedJobHistories(api, token, "User/Group download from Realm").get(0).get("status").asText());
            // the download binds with the password that the realm's export holds
            List<String> found = new ArrayList<>();
            // Users first, then groups, so the names come in that order.
            for (String list : Arrays.asList("identitysources/" + realm + "/trafficusers", "identityrealms/" + realm + "/trafficusergroups")) {
                body(call("GET", api + "/object/" + list, token, null)).get("items").forEach(item -> found.add(item.get("name").asText()));
            }
            assertEquals(Arrays.asList("alice", "bob", "staff"), found);
        } finally {
            // The server is stopped and awaited even when an assertion fails.
            slapd.destroy();
            slapd.waitFor();
        }
    }

    /** The report UI's requests: the dashboard's chart and the detail table sum the events as the report engine does. */
    private static void reportUiData(String eventing, String token) throws Exception {
        // Reused: first filled with the chart's counts, then overwritten with the detail's bytes
        // for the same addresses.
        Map<String, String> bars = new HashMap<>();
        JsonNode page = body(call("GET", eventing + "/api/dashboard/compositepagedata/TrafficOverview", token, null)).get("data");
        for (JsonNode bar : page.get("TopSourcesChart").get("high").get("data")) {
            bars.put(bar.get("name").asText(), bar.get("y").asText());
        }
        // 4 and 2 events, the same counts the top-N report gives.
        assertEquals(Map.of("10.0.0.1", "4", "10.0.0.2", "2"), bars, page.toString());
        JsonNode detail = body(call("GET", eventing + "/api/detaildata/TopSources", token, null)).get("data");
        for (JsonNode row : detail.get("items")) {
            bars.put(row.get("SF_Initiator_IP").asText(), row.get("SF_Initiator_Bytes").asText());
        }
        assertEquals(Map.of("10.0.0.1", "6000", "10.0.0.2", "3000"), bars, detail.toString());
        JsonNode configs = body(call("GET", eventing + "/api/analyze/events/getReportConfigs", token, null)).get("data");
        // TopSourcesConfig must be among the enabled reports.
        assertTrue(configs.get("enabledReports").findValuesAsText("name").contains("TopSourcesConfig"), configs.toString());
    }

    /** The box's engine (LinaEmulator) on the box's folder, its log in lina.log. */
    public static Process engine(Path work) throws IOException {
        // The JDK running this test starts LinaEmulator in single-device mode with the folder's
        // ims.conf; its output, errors included, is appended to lina.log, which the deployment
        // checks read.
        List<String> lina = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dims.conf=" + work.resolve("ims.conf"),
                "-cp", KidcatStartIT.STORE_PROGRAM_CLASS_PATH, LinaEmulator.class.getName(), String.valueOf(LinaEmulator.SINGLE_DEVICE_MODE)));
        return new ProcessBuilder(lina).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(work.resolve("lina.log").toFile())).start();
    }

    /**
     * The folder of the box's start after a user's deployment, the web start stopped: the store
     * made by the bootstrap program under the box's profiles holds DEPLOYED objects.
     */
    public static synchronized Path deployedStore() throws Exception {
        // Synchronized and cached: the scenario runs once, and later callers get the same folder.
        if (store != null) {
            return store;
        }
        Path work = prepare();
        Process engine = engine(work);
        // the box's health monitor on the settings' addresses (deviceHealth.url, eventing.reporting.hpm.baseUrl)
        HealthMonitor monitor = new HealthMonitor(8087, 8990);
        monitor.start();
        SseConnector connector = new SseConnector("localhost", 8989, "CX-Diagnostics-Service", "ws://localhost:8989/cx-diagnostics/events");
        connector.start();
        Process web = null;
        try {
            List<String> bootstrap = KidcatStartIT.boxJava(work);
            bootstrap.add("-Dapplication.profile=production");
            // The bootstrap program runs to its end before the web start.
            NGFWBootstrapAppIT.run(work, bootstrap);
            int port = KidcatStartIT.freePort();
            // the store's online backup server on a free port, which the backup job connects to
            String backupAddress = "-Ddbms.backup.address=127.0.0.1:" + KidcatStartIT.freePort();
            // the README's web start of the box, here and after the restore
            String[] boxStart = {"-Dapplication.profile=production", "-Dspring.profiles.active=production,default-platform,server-mode,db",
                    "-DALL_EVENT_CONDITION={\"op\":\"ALL\",\"items\":[]}", backupAddress};
            // The first web start logs to out.log, which the restore and field cache checks read.
            web = KidcatStartIT.start(work, port, work.resolve("out.log"), boxStart);
            String api = "http://127.0.0.1:" + port + "/api/fdm/v6";
            // GRANT formatted with the admin password gives the access token every call uses.
            String token = body(call("POST", api + "/oauth2/token", null, String.format(KidcatStartIT.GRANT, "Admin-pw1"))).get("access_token").asText();
            // the start's own Snort deployment fails: a new box has no policy bundle before its first deployment
            assertEquals("FAILED", KidcatStartIT.endedJobHistories(api, token, KidcatStartIT.STARTUP_DEPLOYMENT).get(0).get("status").asText());

            cloudEnrollment(api, token);
            // the evaluation period gives the base licence that a user's deployment needs
            body(call("POST", api + "/devices/default/smartagentconnections", token, "{\"type\":\"smartagentconnection\",\"connectionType\":\"EVALUATION\"}"));
            // and the licences of the system file rules, which the upgrade import validates
            for (String licence : Arrays.asList("THREAT", "MALWARE")) {
                body(call("POST", api + "/devices/default/licenses", token, "{\"type\":\"license\",\"count\":1,\"licenseType\":\"" + licence + "\"}"));
            }
            // box-host, box-net, the first access policy and box-rule are kept: net for
            // discardPendingChanges and haPrimary, policy for readsAndTunnel, rule for
            // ruleHitCount.
            String host = body(call("POST", api + "/object/networks", token,
                    "{\"type\":\"networkobject\",\"name\":\"box-host\",\"subType\":\"HOST\",\"value\":\"192.0.2.21\"}")).get("id").asText();
            String net = body(call("POST", api + "/object/networks", token,
                    "{\"type\":\"networkobject\",\"name\":\"box-net\",\"subType\":\"NETWORK\",\"value\":\"198.51.100.0/24\"}")).get("id").asText();
            String policy = body(call("GET", api + "/policy/accesspolicies", token, null)).get("items").get(0).get("id").asText();
            String rule = body(call("POST", api + "/policy/accesspolicies/" + policy + "/accessrules", token, "{\"type\":\"accessrule\",\"name\":\"box-rule\","
                    + "\"ruleAction\":\"PERMIT\",\"eventLogAction\":\"LOG_NONE\",\"sourceNetworks\":[{\"id\":\"" + host + "\",\"type\":\"networkobject\"}],"
                    + "\"destinationNetworks\":[{\"id\":\"" + net + "\",\"type\":\"networkobject\"}]}")).get("id").asText();

            // a new box is in its easy setup: the first deployment is the setup's, which leaves the changes pending
            JsonNode setup = ended(api, token, deploy(api, token));
            assertEquals("Device Setup Automatic Deployment", setup.get("name").asText(), setup.toString());
            assertEquals("DEPLOYED", setup.get("state").asText(), setup.toString());
            // its job (and the easy setup with it) ends after the deployment's state
            assertEquals("SUCCESS", KidcatStartIT.endedJobHistories(api, token, setup.get("name").asText()).get(0).get("status").asText());

            // The updates, the directory realm and the intrusion policies come before this
            // deployment, so it carries them.
            updates(work, api, token);
            directoryRealm(api, token, work);
            intrusionPolicies(api, token);
            // The id is kept so the deployment can be followed after the refused second request.
            String id = deploy(api, token);
            // a deployment while another runs
            assertEquals(400, call("POST", api + "/operational/deploy", token, "{\"type\":\"deploymentstatus\"}").getResponseCode());
            JsonNode deployment = ended(api, token, id);
            assertEquals("DEPLOYED", deployment.get("state").asText(), deployment.toString());
            // Nothing is pending afterwards.
            assertEquals(0, body(call("GET", api + "/operational/baseentitydiff", token, null)).get("items").size());
            // The engine's log must show the objects' CLI and box-rule's access-list line.
            String applied = new String(Files.readAllBytes(work.resolve("lina.log")), StandardCharsets.UTF_8);
            assertTrue(applied.contains("object network box-host\n host 192.0.2.21\n"), applied);
            assertTrue(applied.contains("object network box-net\n subnet 198.51.100.0 255.255.255.0\n"), applied);
            assertTrue(applied.contains("permit object-group |acSvcg-268435457 object box-host object box-net"), applied);
            ruleHitCount(api, token, rule);

            // its job ends after the deployment; then one with nothing pending runs all the same
            for (JsonNode history : KidcatStartIT.endedJobHistories(api, token, "User (admin) Triggered Deployment")) {
                assertEquals("SUCCESS", history.get("status").asText(), history.toString());
            }
            assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
            // The scenarios run in this order: fieldCaches needs dmz from interfaceToTheEngine,
            // and each starts from a deployed state.
            discardPendingChanges(api, token, net);
            snortVersionChange(work, api, token);
            snortOnlyChanges(api, token, work);
            systemActions(api, token, work);
            managementCenter(api, token);
            upgradeStatus(api, token);
            httpProxy(api, token, work);
            deviceMetrics(api, token);
            interfaceToTheEngine(api, token);
            smartCli(api, token);
            readsAndTunnel(api, token, policy, work);
            bgpNetwork(api, token);
            trendsAndPortAccessList(api, token);
            String eventing = "http://127.0.0.1:" + port + "/eventing";
            fieldCaches(eventing, token, work);
            exportDeleteImport(api, token);

            // sensor events: two rounds of the data file within one 5-minute report bucket
            while (System.currentTimeMillis() % 300000 > 270000) {
                Thread.sleep(1000);
            }
            // a real-time reader opened before the events arrive
            String reader = eventing + "/rt/" + body(call("POST", eventing + "/rt/?condition=" + URLEncoder.encode(
                    "{\"op\":\"ALL\",\"items\":[{\"include\":[\"true\"],\"name\":[\"SF_Initiator_IP\"],\"value\":[\"10.0.0.2\"]}]}",
                    StandardCharsets.UTF_8), token, null)).findValue("taskId").asText();
            // SensorEventSimpleClient sends the war's connection-events.dat to port 4466, twice.
            List<String> replay = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", KidcatStartIT.STORE_PROGRAM_CLASS_PATH,
                    "com.cisco.sensor.event.capture.SensorEventSimpleClient", "--host=127.0.0.1", "--port=4466",
                    "--datafile=" + KidcatStartIT.WAR + "/WEB-INF/classes/sensor/connection-events.dat", "--count=2"));
            assertEquals(0, new ProcessBuilder(replay).inheritIO().start().waitFor());
            Map<String, String> counts = new HashMap<>();
            for (JsonNode row : body(call("GET", eventing + "/topn/TopSourcesConfig", token, null)).get("data").get("TopSourcesConfig")) {
                counts.put(row.get("SF_Initiator_IP").asText(), row.get("SF_Initiator_Bytes:count").asText() + "/" + row.get("SF_Initiator_Bytes").asText());
            }
            assertEquals(Map.of("10.0.0.1", "4/6000", "10.0.0.2", "2/3000"), counts);
            reportUiData(eventing, token);
            long now = System.currentTimeMillis();
            // The window runs from an hour before now to ten minutes after, 3600000 and 600000 ms.
            String query = "?report_type=eventquery&startTime=" + (now - 3600000) + "&endTime=" + (now + 600000) + "&condition=" + URLEncoder.encode(
                    "{\"op\":\"ALL\",\"items\":[{\"include\":[\"true\"],\"name\":[\"SF_Initiator_IP\"],\"value\":[\"10.0.0.1\"]}]}", StandardCharsets.UTF_8);
            // The task URL repeats the query and asks for the first ten records.
            String task = eventing + "/query/" + body(call("POST", eventing + "/query/" + query, token, null)).findValue("taskId").asText() + query + "&start=0&count=10";
            JsonNode events = null;
            // Up to 100 polls at 100 ms; a non-200 answer counts as not ready.
            for (int i = 0; i < 100 && (events == null || !events.has("records")); i++) {
                Thread.sleep(100);
                HttpURLConnection answer = call("GET", task, token, null);
                events = answer.getResponseCode() == 200 ? body(answer).get("data") : null;
            }
            assertEquals(4, events.get("total").asInt(), events.toString());
            for (JsonNode event : events.get("records")) {
                assertEquals("10.0.0.1", event.get("SF_Initiator_IP").asText(), events.toString());
            }
            // the reader holds the events of its condition sent since it opened; deleted, it is gone
            JsonNode read = body(call("GET", reader, token, null)).get("data");
            assertEquals(2, read.get("total").asInt(), read.toString());
            assertEquals(200, call("DELETE", reader, token, null).getResponseCode());
            assertEquals(404, call("GET", reader, token, null).getResponseCode());
            // a reader of the start's condition (ALL_EVENT_CONDITION: every event, the HPM task's too) with the events sent before it opened
            String all = eventing + "/rt/" + body(call("GET", eventing + "/rt/all?includeSavedEvents=true", token, null)).findValue("taskId").asText();
            JsonNode saved = null;
            // Up to 50 polls until six SF_Initiator_IP values appear: the four and two sensor
            // events.
            for (int i = 0; i < 50 && (saved == null || saved.findValues("SF_Initiator_IP").size() < 6); i++) {
                Thread.sleep(100);
                saved = body(call("GET", all + "?peek=true", token, null)).get("data");
            }
            assertEquals(6, saved.findValues("SF_Initiator_IP").size(), saved.toString());
            // An unknown top-N report answers 404.
            assertEquals(404, call("GET", eventing + "/topn/NoSuchReport", token, null).getResponseCode());
            reportUi(eventing, token, work);

            // backup and restore: a backup holds a new network object, which is then deleted and the deletion deployed
            String kept = body(call("POST", api + "/object/networks", token,
                    "{\"type\":\"networkobject\",\"name\":\"box-kept\",\"subType\":\"HOST\",\"value\":\"192.0.2.33\"}")).get("id").asText();
            // An immediate backup to the default location.
            body(call("POST", api + "/jobs/backupimmediate", token, "{\"type\":\"backupimmediate\",\"scheduleType\":\"IMMEDIATE\",\"backupLocation\":\"DEFAULT\"}"));
            JsonNode backup = KidcatStartIT.endedJobHistories(api, token, "Backup").get(0);
            assertEquals("SUCCESS", backup.get("status").asText(), backup.toString());
            String archive = body(call("GET", api + "/devices/default/archivedbackups", token, null)).get("items").get(0).get("archiveName").asText();
            HttpURLConnection download = call("GET", api + "/action/download/backupfile/" + archive, token, null);
            assertEquals(200, download.getResponseCode());
            // The download must equal the archive's tar file in the folder's backup directory.
            assertArrayEquals(Files.readAllBytes(work.resolve("backup/" + archive + ".tar")), download.getInputStream().readAllBytes());
            // box-kept is deleted and the deletion deployed, so only the restore can bring it
            // back.
            assertEquals(204, call("DELETE", api + "/object/networks/" + kept, token, null).getResponseCode());
            assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
            // the restore shuts the store down and leaves the restart to the box
            body(call("POST", api + "/jobs/restoreimmediate", token, "{\"type\":\"restoreimmediate\",\"archiveName\":\"" + archive + "\"}"));
            String restored = "";
            // Polls out.log up to 240 times at 500 ms, two minutes, for the restore's end.
            for (int i = 0; i < 240 && !restored.contains("Reached the end of restore."); i++) {
                Thread.sleep(500);
                restored = new String(Files.readAllBytes(work.resolve("out.log")), StandardCharsets.UTF_8);
            }
            // The log must also show that the store was shut down as part of the restore.
            assertTrue(restored.contains("Neo4j was shut-down as part of the restore. System will reboot shortly."), restored);
            // The old web start is stopped and a new one started, logging to restarted.log; it
            // needs a new token.
            web.destroy();
            web.waitFor();
            web = KidcatStartIT.start(work, port, work.resolve("restarted.log"), boxStart);
            token = body(call("POST", api + "/oauth2/token", null, String.format(KidcatStartIT.GRANT, "Admin-pw1"))).get("access_token").asText();
            assertTrue(body(call("GET", api + "/object/networks?limit=100", token, null)).findValuesAsText("name").contains("box-kept"));
            // the restored object deploys to the engine, which leaves nothing pending for the exporter
            KidcatStartIT.endedJobHistories(api, token, KidcatStartIT.STARTUP_DEPLOYMENT);
            assertEquals("DEPLOYED", ended(api, token, deploy(api, token)).get("state").asText());
            assertEquals(0, body(call("GET", api + "/operational/baseentitydiff", token, null)).get("items").size());
            applied = new String(Files.readAllBytes(work.resolve("lina.log")), StandardCharsets.UTF_8);
            assertTrue(applied.contains("object network box-kept\n host 192.0.2.33\n"), applied);
            // A restore without archiveName is refused with 422, and the error names that field.
            HttpURLConnection unnamed = call("POST", api + "/jobs/restoreimmediate", token, "{\"type\":\"restoreimmediate\"}");
            assertEquals(422, unnamed.getResponseCode());
            assertTrue(new String(unnamed.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"location\" : \"archiveName\""));
            customFeedRefresh(api, token, work);
            haPrimary(api, token, net, work);
            // upgrade runs last on this start, since a started upgrade holds every later job.
            upgrade(work, api, token);
            web.destroy();
            web.waitFor();
            // the upgrade-time stack: the web start again, on the war that names it
            web = KidcatStartIT.start(upgradeWar(), work, port, work.resolve("upgrading.log"), boxStart);
            token = body(call("POST", api + "/oauth2/token", null, String.format(KidcatStartIT.GRANT, "Admin-pw1"))).get("access_token").asText();
            cancelAndRetry(api, token);
        } finally {
            // Processes and servers are stopped whatever the outcome.
            if (web != null) {
                web.destroy();
                web.waitFor();
            }
            engine.destroy();
            engine.waitFor();
            monitor.stop();
            connector.stop();
        }
        // Reached only when every step passed.
        store = work;
        return store;
    }

    /**
     * After the evaluation period started, two new network objects and an access rule deploy: the
     * deployment ends DEPLOYED with nothing left pending, and the engine applied their CLI. Sensor
     * events sent to the start become its top-N report and event query answers.
     */
    @Test
    public void pendingChangesDeployToTheEngine() throws Exception {
        // The first call runs the whole scenario; the assertion only checks that the store's
        // database folder exists.
        assertTrue(Files.isDirectory(deployedStore().resolve("db/ngfw.db")));
    }
}
