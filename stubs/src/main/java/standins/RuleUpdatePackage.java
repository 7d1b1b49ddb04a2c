package standins;

import com.cisco.ngfw.onbox.backend.utils.SRUUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Stand-in for a Rule Update package, the maker's data that the box installs at its first start
 * (SRUBootstrap through SRUUnpackerImpl) and that cannot be had here. It writes the plainest
 * package the unpacker accepts, in its signed form: a tar holding bundle.tar, which holds the
 * package script. The script, run with "--noexec --target DIR", writes DIR/files/versions.conf and
 * the four component archives (rules, decoders, modules, policies), each with one version of its
 * component that holds the folders and maps the processors read. The rules hold three rules and
 * their uuid map; the policies two base intrusion policies, each a policy file and a layer file
 * (Perl hash dumps, as PerlHashParser reads them) that give the three rules a state (1 alert, 2
 * drop, 0 disabled). Their names are two of the Snort 2 policy names that the Snort version change
 * maps the Snort 3 rule package's policies to (IPSConstants, the LspPackage stand-in's), as a box's
 * Snort 2 policies are. The component versions fit a Snort 2.9 package and
 * software 7.0.0 or later.
 *
 * Start: java standins.RuleUpdatePackage PACKAGE_DIR [VERSION] (the box's var/sru/packages, or the
 * update server's folder of rule packages; the version defaults to VERSION below)
 */
public class RuleUpdatePackage {

    static final String VERSION = "2024-01-01-001-vrt";

    private static final String SCRIPT = "#!/bin/sh\n"
            + "# Rule Update package script (stand-in): --noexec --target DIR writes the package's files below DIR\n"
            + "while [ $# -gt 0 ]; do\n"
            + "  case \"$1\" in --target) target=\"$2\"; shift ;; esac\n"
            + "  shift\n"
            + "done\n"
            + "[ -n \"$target\" ] || { echo \"usage: $0 --noexec --target DIR\" >&2; exit 1; }\n"
            + "work=$(mktemp -d) || exit 1\n"
            + "objects=$work/policies/7.0.0/policies/base/objects\n"
            + "mkdir -p $work/rules/2.9.0/rules $work/decoders/2.9.0/decoders $work/modules/2.9.0/modules/so/x86_64 \\\n"
            + "  $objects/RuleClassification $objects/IntrusionLayer $objects/IntrusionPolicy $objects/VariableDef \"$target/files\" || exit 1\n"
            + "touch $work/decoders/2.9.0/decoders/decoder-rules-uuid.map $work/modules/2.9.0/modules/so/rules-uuid.map \\\n"
            + "  $objects/VariableDef/variables\n"
            + "cat > $work/rules/2.9.0/rules/base.rules <<'EOF'\n"
            + "alert tcp $EXTERNAL_NET any -> $HOME_NET 23 (msg:\"Telnet connection to an inside host\"; flow:to_server,established; sid:50001; rev:1;)\n"
            + "alert tcp $EXTERNAL_NET any -> $HOME_NET $HTTP_PORTS (msg:\"Web request for /etc/passwd\"; flow:to_server,established; content:\"/etc/passwd\"; sid:50002; rev:1;)\n"
            + "alert icmp $EXTERNAL_NET any -> $HOME_NET any (msg:\"Large ICMP echo request\"; itype:8; dsize:>800; sid:50003; rev:1;)\n"
            + "EOF\n"
            + "for sid in 50001 50002 50003; do\n"
            + "  echo \"$sid||1||7e5a0c1d-4b2f-4c8a-9d3e-0000000$sid||7e5a0c1d-4b2f-4c8a-9d3e-1000000$sid\"\n"
            + "done > $work/rules/2.9.0/rules/rules-uuid.map\n"
            // a policy: file name, number, name, description and the states of rules 50001 to 50003
            + "policy() {\n"
            + "  printf \"\\$VAR1 = {\\n  'type' => 'IntrusionPolicy',\\n  'object' => {\\n    'uuid' => '5b3c1e2a-7d4f-4e6a-8b1c-00000000000%s',\\n    'data' => { 'name' => '%s' }\\n  }\\n};\\n\" \\\n"
            + "    \"$2\" \"$3\" > $objects/IntrusionPolicy/$1\n"
            + "  printf \"\\$VAR1 = {\\n  'type' => 'IntrusionLayer',\\n  'object' => {\\n    'uuid' => '5b3c1e2a-7d4f-4e6a-8b1c-00000000100%s',\\n    'data' => {\\n\" \"$2\" > $objects/IntrusionLayer/$1\n"
            + "  printf \"      'desc' => '%s',\\n      'advanced_configs' => {},\\n      'rule_configs' => {\\n\" \"$4\" >> $objects/IntrusionLayer/$1\n"
            + "  printf \"        '1:5000%s' => { 'uuid' => '7e5a0c1d-4b2f-4c8a-9d3e-00000005000%s', 'state' => %s },\\n\" 1 1 $5 2 2 $6 >> $objects/IntrusionLayer/$1\n"
            + "  printf \"        '1:50003' => { 'uuid' => '7e5a0c1d-4b2f-4c8a-9d3e-000000050003', 'state' => %s }\\n      }\\n    }\\n  }\\n};\\n\" $7 \\\n"
            + "    >> $objects/IntrusionLayer/$1\n"
            + "}\n"
            + "policy light 1 'Balanced Security and Connectivity' 'Alerts on the connections to the inside hosts' 1 0 0\n"
            + "policy strict 2 'Security Over Connectivity' 'Drops the attacks on the inside hosts' 2 2 1\n"
            + "printf \"rules: ['2.9.0']\\nmodule: ['2.9.0']\\ndecoder: ['2.9.0']\\npolicy: ['7.0.0']\\n\" > \"$target/files/versions.conf\"\n"
            + "for component in rules decoders modules policies; do\n"
            + "  tar -czf \"$target/files/$component-1-x86_64.tgz\" -C $work/$component . || exit 1\n"
            + "done\n"
            + "rm -rf $work\n";

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 2) {
            System.err.println("usage: java standins.RuleUpdatePackage PACKAGE_DIR [VERSION]");
            System.exit(1);
        }
        File dir = new File(args[0]);
        dir.mkdirs();
        String script = SRUUtils.SRU_PREFIX + "-" + (args.length == 2 ? args[1] : VERSION) + ".sh";
        File pkg = new File(dir, script + ".REL.tar");
        try (OutputStream out = new FileOutputStream(pkg)) {
            out.write(tar("bundle.tar", tar(script, SCRIPT.getBytes(StandardCharsets.UTF_8))));
        }
        System.out.println(pkg.getPath());
    }

    /** A tar holding the one file NAME (the package's and its bundle's form; LspPackage's too). */
    static byte[] tar(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(content.length);
            entry.setMode(0755);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }
}
