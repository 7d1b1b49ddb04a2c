/*
 * Holds the configuration as sections, each a list whose element 0 is the top-level command and
 * the rest its sub-mode lines, plus the section being edited. answer and apply feed lines to run,
 * which renders a show or edits the sections, and both end by writing the sections to flash
 * through save. Both are synchronized, so sections, mode and history change only under this
 * object's lock.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.utils.Util;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * The running configuration of the engine that LinaEmulator stands in for: its top-level commands
 * in order, each with the lines of its sub-mode. The commands it is sent change it: a top-level
 * command enters the section it heads, or adds one; an indented line goes into the section entered
 * (in an interface, in place of the setting of the same kind); "no ..." and "clear configure ..."
 * remove what they name, but "no failover" only turns failover off (its settings stay, as the engine
 * suspends); "clear configure all" empties it. "show running-config" ("show run") answers all of it
 * below the serial number line of its header, "show running-config interface [NAME]" its interface
 * sections, "show version" the serial number, "show rule hits raw" a line "ruleid,hitcount,firsthit,lasthit"
 * for each rule id of its access lists (no traffic passes, so each count and time is 0), "show
 * failover" the failover state that its failover lines give (on: this unit active, its peer not
 * joined), "show failover history" a record for each time failover went on or off, each filtered by
 * "| grep REGEX" ("| include") or started at the first line that "| begin REGEX" matches. Its serial
 * number is the box's identity, the APPLIANCE_UUID of var/conf/sysinfo.conf: its first eleven hex
 * digits in upper case. It is kept in the engine's flash, mnt/disk0/running-config
 * below the relocated root, which it starts from; without that file the engine starts from the
 * box's startup configuration of the model that var/conf/sysinfo.conf names,
 * var/lina/MODELNUMBER/MODELID/startup-config, whose interfaces are the model's hardware.
 */
class LinaRunningConfig {

    private static final Logger logger = Logger.getLogger(LinaRunningConfig.class);
    private static final Pattern ID = Pattern.compile("id=\"([^\"]*)\"");
    /**
     * Group 1 is "interface" or "interface NAME" after a run form, group 2 the other show kinds,
     * group 3 the filter word and group 4 its regex; e.g. "show run interface Gi0/1 | include
     * nameif" gives group 1 "interface Gi0/1", group 3 "include" and group 4 "nameif".
     */
    private static final Pattern SHOW = Pattern.compile("show (?:run(?:ning-config)?(?: (interface(?: \\S+)?))?|(failover(?: history)?|version|rule hits raw))(?: \\| (grep|include|begin) (.*))?");
    /**
     * Group 1 is the number after rule-id in an access-list line.
     */
    private static final Pattern RULE_ID = Pattern.compile("^access-list .* rule-id (\\d+)");
    /** The engine's commands that run something rather than configure it. */
    private static final Pattern EXEC = Pattern.compile("(?:show|test|ping|traceroute|packet-tracer|copy|verify|dir|more|capture"
            + "|debug|reload|failover (?:exec|active|reload-standby|reset)|clear (?!configure))\\b.*");
    private static final String RULER = "==========================================================================\n";

    private final Path file;
    private final Properties sysinfo = new Properties();
    private final List<List<String>> sections = new ArrayList<>();
    /** The records of "show failover history", since this start. */
    private final List<String> history = new ArrayList<>();
    /**
     * Points into sections rather than being a copy, so set() edits the section in place; null
     * outside a sub-mode.
     */
    private List<String> mode;

    LinaRunningConfig() {
        // The flash file that both the start and every save use.
        file = Paths.get(Util.relocate(LinaEmulator.FLASH), "running-config");
        try (Reader in = new FileReader(Util.relocate("/var/conf/sysinfo.conf"))) {
            sysinfo.load(in);
        } catch (IOException e) {
            logger.error("Cannot read the box's sysinfo.conf", e);
        }
        // Prefers the flash copy, so once a start has been saved the startup configuration is no
        // longer read.
        Path start = Files.exists(file) ? file : startupConfig();
        try {
            if (start != null && Files.exists(start)) {
                // apply ends in save, so even a start from the startup configuration is written to
                // flash at once.
                apply(new String(Files.readAllBytes(start), StandardCharsets.UTF_8));
                logger.info("Started from the configuration " + start);
            }
        } catch (IOException e) {
            logger.error("Cannot read the configuration " + start, e);
        }
    }

    private Path startupConfig() {
        // Empty when sysinfo.conf could not be read; if there is no flash file either, the engine
        // starts with no configuration.
        if (sysinfo.isEmpty()) {
            return null;
        }
        return Paths.get(Util.relocate("/var/lina/" + sysinfo.getProperty("MODELNUMBER") + "/" + sysinfo.getProperty("MODELID")),
                "startup-config");
    }

    /**
     * The answer of a show request whose every command runs on the configuration, each in the
     * cli of its id; null for any other request.
     */
    synchronized String answer(String request) {
        List<String[]> clis = new ArrayList<>();
        boolean configures = false;
        // A null request matches nothing and so gets null back.
        Matcher cli = LinaEmulator.CLI_PATTERN.matcher(request == null ? "" : request);
        while (cli.find()) {
            Matcher id = ID.matcher(cli.group(1));
            String command = cli.group(2);
            boolean show = SHOW.matcher(command.trim()).matches();
            // One run command anywhere makes the whole request unanswered here, whatever its other
            // commands are; "clear configure ..." does not count as run, while "clear" followed by
            // anything else does.
            if (!show && EXEC.matcher(command.trim()).matches()) {
                return null;
            }
            configures |= !show;
            // The id attribute when there is one, else the cli's position counted before it is
            // added: a third cli without an id gets "2".
            clis.add(new String[] {id.find() ? id.group(1) : String.valueOf(clis.size()), command});
        }
        if (clis.isEmpty()) {
            return null;
        }
        StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<show-data action=\"merge\" errors=\"continue\">\n");
        for (String[] each : clis) {
            // Commands run in request order, so a show placed after a configuration line in the
            // same request already sees the change.
            reply.append("<cli id=\"").append(each[0]).append("\" type=\"info\"><![CDATA[").append(run(each[1])).append("]]></cli>\n");
        }
        // Drops any open sub-mode so the next request's indented lines cannot land in a section
        // opened by this one.
        mode = null;
        // a request of shows alone leaves the configuration as it is kept
        if (configures) {
            save();
        }
        return reply.append("</show-data>").toString();
    }

    /** Applies the lines of a configuration. */
    synchronized void apply(String lines) {
        for (String line : lines.split("\r?\n")) {
            run(line);
        }
        mode = null;
        save();
    }

    private String run(String line) {
        String command = line.trim();
        Matcher show = SHOW.matcher(command);
        if (show.matches()) {
            String what = show.group(2) == null ? "" : show.group(2);
            // Picks the text by form: an interface argument gives the matching interface sections,
            // a bare run the serial line and then every section, version the serial line, rule
            // hits raw the hit table, history the table of records, and anything else the failover
            // state.
            String shown = show.group(1) != null ? show(show.group(1)) : what.isEmpty() ? ": " + serialNumber() + "\n" + show("")
                    : what.equals("version") ? serialNumber() + "\n" : what.equals("rule hits raw") ? ruleHits()
                    : what.endsWith("history") ? RULER + String.format("%-27s%-27s%s\n", "From State", "To State", "Reason") + RULER + String.join("", history) + RULER
                    : failover();
            if (show.group(4) != null) {
                Pattern filter = Pattern.compile(show.group(4));
                Stream<String> lines = Arrays.stream(shown.split("\n"));
                // begin keeps everything from the first matching line to the end; grep and include
                // keep each line in which the regex is found. E.g. "| include Failover" on the
                // failover text keeps its three lines that start with "Failover" and drops the two
                // host lines.
                lines = "begin".equals(show.group(3)) ? lines.dropWhile(each -> !filter.matcher(each).find()) : lines.filter(each -> filter.matcher(each).find());
                // Puts a newline after every kept line, so when nothing is kept the result is
                // empty.
                shown = lines.map(each -> each + "\n").reduce("", String::concat);
            }
            return shown;
        }
        // These change nothing and, by returning early, also leave the open sub-mode in place.
        if (command.isEmpty() || command.startsWith("!") || command.endsWith("?") || command.startsWith("write mem")) {
            return "";
        }
        // An indented line with no open sub-mode falls through and is taken as a top-level command
        // with its indent trimmed; set receives the line with only trailing whitespace removed, so
        // stored lines keep their indent.
        if (Character.isWhitespace(line.charAt(0)) && mode != null && !Arrays.asList("end", "exit").contains(command)) {
            set(mode, line.replaceAll("\\s+$", ""));
            return "";
        }
        mode = null;
        // Sampled before the change so that a switch of failover on or off can be recorded below.
        boolean wasOn = failoverOn();
        if ("clear configure all".equals(command)) {
            sections.clear();
        } else if (command.startsWith("clear configure ") || command.startsWith("no ")) {
            String what = command.substring(command.startsWith("no ") ? 3 : "clear configure ".length());
            // Removes headers named as names() defines: "no access-list OUT" removes every section
            // headed "access-list OUT ...", while "no failover" removes only the bare "failover"
            // section and keeps the failover lan lines.
            sections.removeIf(section -> "no failover".equals(command) ? section.get(0).equals(what) : names(section.get(0), what));
        } else if (!Arrays.asList("end", "exit").contains(command)) {
            // An existing identical header is reused, so repeating a command neither duplicates it
            // nor moves it.
            mode = sections.stream().filter(section -> section.get(0).equals(command)).findFirst().orElse(null);
            if (mode == null) {
                mode = new ArrayList<>(Arrays.asList(command));
                sections.add(mode);
            }
        }
        if (wasOn != failoverOn()) {
            // E.g. "failover" entered while off adds a record from Disabled to Active with the
            // reason "No Active unit found".
            history.add(String.format("%s\n%-27s%-27s%s\n", DateTimeFormatter.ofPattern("HH:mm:ss 'UTC' MMM d yyyy", Locale.US)
                    .format(ZonedDateTime.now(ZoneOffset.UTC)), wasOn ? "Active" : "Disabled", wasOn ? "Disabled" : "Active",
                    wasOn ? "Set by the config command" : "No Active unit found"));
        }
        return "";
    }

    /**
     * A line of a section: "no X" drops the lines that X names; in an interface, a setting
     * replaces the one of its kind.
     */
    private static void set(List<String> section, String line) {
        String setting = line.trim();
        boolean negated = setting.startsWith("no ");
        String kind = negated ? setting.substring(3) : kind(setting);
        if (negated || section.get(0).startsWith("interface ")) {
            section.subList(1, section.size()).removeIf(each -> negated ? names(each.trim(), kind) : kind(each.trim()).equals(kind));
        }
        // A "no" line is never stored; any other line is added once, compared together with its
        // indent.
        if (!negated && !section.contains(line)) {
            section.add(line);
        }
    }

    /** The kind of an interface setting: its first word, or its first two for "ip" and "ipv6". */
    private static String kind(String setting) {
        String[] words = setting.split("\\s+");
        // E.g. "ipv6 address 2001:db8::1/64" gives "ipv6 address", and "nameif inside" gives
        // "nameif".
        return words.length > 1 && (words[0].equals("ip") || words[0].equals("ipv6")) ? words[0] + " " + words[1] : words[0];
    }

    private static boolean names(String line, String what) {
        // A whole-word prefix: "access-list A" names "access-list A extended ..." but not
        // "access-list AB ...".
        return line.equals(what) || line.startsWith(what + " ");
    }

    private String serialNumber() {
        // E.g. an APPLIANCE_UUID of 1a2b3c4d-5e6f-... keeps only hex digits and gives "Serial
        // Number: 1A2B3C4D5E6"; a value with fewer digits is used whole.
        String hex = sysinfo.getProperty("APPLIANCE_UUID", "").replaceAll("[^0-9a-fA-F]", "").toUpperCase(Locale.ROOT);
        return "Serial Number: " + hex.substring(0, Math.min(11, hex.length()));
    }

    /** "show rule hits raw": each rule id of the access lists once, with no hit. */
    private String ruleHits() {
        StringBuilder hits = new StringBuilder("ruleid,hitcount,firsthit,lasthit\n");
        // Only section headers are scanned, and distinct keeps each id once at its first place:
        // two lines with rule-id 42 give a single "42,0,0,0".
        headers().map(RULE_ID::matcher).filter(Matcher::find).map(rule -> rule.group(1)).distinct()
                .forEach(rule -> hits.append(rule).append(",0,0,0\n"));
        return hits.toString();
    }

    /** The sections whose command is the one asked for or begins with it (all for ""), as the engine shows them. */
    private String show(String command) {
        StringBuilder shown = new StringBuilder();
        for (List<String> section : sections) {
            if (command.isEmpty() || names(section.get(0), command)) {
                shown.append("!\n").append(String.join("\n", section)).append('\n');
            }
        }
        return shown.toString();
    }

    /** The engine's "show failover" as its failover lines set it. */
    private String failover() {
        // Only whole headers count: "failover lan unit secondary" in any letter case makes this
        // unit Secondary, and otherwise it is Primary.
        String unit = headers().anyMatch("failover lan unit secondary"::equalsIgnoreCase) ? "Secondary" : "Primary";
        String link = headers().filter(header -> header.startsWith("failover lan interface ")).findFirst()
                .map(header -> header.substring("failover lan interface ".length()) + " (up)").orElse("not Configured");
        boolean on = failoverOn();
        // E.g. with "failover" and "failover lan interface FO Gi0/2" present: Failover On, unit
        // Primary, link "FO Gi0/2 (up)", then this host Primary Active and the other host
        // Secondary Failed.
        return "Failover " + (on ? "On" : "Off") + "\nFailover unit " + unit + "\nFailover LAN Interface: " + link + "\n"
                + (on ? "This host: " + unit + " - Active\nOther host: " + ("Primary".equals(unit) ? "Secondary" : "Primary") + " - Failed\n" : "");
    }

    private boolean failoverOn() {
        return headers().anyMatch("failover"::equals);
    }

    private Stream<String> headers() {
        return sections.stream().map(section -> section.get(0));
    }

    private void save() {
        StringBuilder text = new StringBuilder();
        for (List<String> section : sections) {
            // Each section is followed by a "!" line, which run skips when the file is read back.
            text.append(String.join("\n", section)).append("\n!\n");
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("Cannot keep the running configuration in " + file, e);
        }
    }
}
