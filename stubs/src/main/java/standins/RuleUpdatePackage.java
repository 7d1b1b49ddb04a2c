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
 * component that holds the folders and maps the processors read and no rule. The component
 * versions fit a Snort 2.9 package and software 7.0.0 or later.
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
            + "touch $work/rules/2.9.0/rules/rules-uuid.map $work/decoders/2.9.0/decoders/decoder-rules-uuid.map \\\n"
            + "  $work/modules/2.9.0/modules/so/rules-uuid.map $objects/VariableDef/variables\n"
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

    private static byte[] tar(String name, byte[] content) throws IOException {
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
