package standins;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for a system upgrade package, the maker's signed software that the upgrade's upload
 * (UploadUpgradeFileResource through UpgradeFileUtils), readiness check and install take and that
 * cannot be had here. It writes PACKAGE_DIR/Cisco_FTD_Upgrade-VERSION.sh.REL.tar holding bundle.tar,
 * which holds the update script Cisco_FTD_Upgrade-VERSION.sh (the package's name up to .REL.tar,
 * which UpgradeFileUtils picks), signed as LspPackage signs (bundle.tar.sig, the key pair of
 * KEY_DIR). The script carries its metadata as SF::Update's stand-in reads it: a header of
 * NAME=VALUE lines (the update type, VERSION, UPGRADE_FROM, MODELS, the reboot, the disk space it
 * needs, the default of cancel on failure and the SHA-512 of its payload), then the line
 * __PAYLOAD__ and the payload, the version's software list that the installer's stand-in installs.
 *
 * Start: java standins.UpgradePackage PACKAGE_DIR KEY_DIR [VERSION [UPGRADE_FROM [MODEL]]]
 * (defaults 7.1.0-90, 7.0.0 and 75, the box's start's model; the box's upgrade files are uploaded
 * from anywhere, its key folder is etc/sf/keys)
 */
public class UpgradePackage {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java standins.UpgradePackage PACKAGE_DIR KEY_DIR [VERSION [UPGRADE_FROM [MODEL]]]");
            System.exit(1);
        }
        String version = args.length > 2 ? args[2] : "7.1.0-90";
        String from = args.length > 3 ? args[3] : "7.0.0";
        String model = args.length > 4 ? args[4] : "75";
        String payload = "software " + version + " for model " + model + "\n"
                + "usr/local/sf/bin/\nvar/sf/lib/perl/\n";
        String script = "#!/bin/sh\n"
                + "# update script of the upgrade to " + version + ": its metadata, then its payload\n"
                + "UPDATE_TYPE=\"Cisco FTD Upgrade\"\n"
                + "VERSION=" + version + "\n"
                + "UPGRADE_FROM=" + from + "\n"
                + "MODELS=" + model + "\n"
                + "REBOOT=1\n"
                + "ROOT_DISK_NEEDED=1024\n"
                + "CANCEL_ON_FAILURE_DEFAULT=true\n"
                + "SHA512=" + DigestUtils.sha512Hex(payload) + "\n"
                + "exit 0\n"
                + "__PAYLOAD__\n" + payload;
        String name = "Cisco_FTD_Upgrade-" + version + ".sh";
        File dir = new File(args[0]);
        dir.mkdirs();
        File pkg = new File(dir, name + ".REL.tar");
        Files.write(pkg.toPath(), LspPackage.signed(RuleUpdatePackage.tar(name, script.getBytes(StandardCharsets.UTF_8)), new File(args[1])));
        System.out.println(pkg.getPath());
    }
}
