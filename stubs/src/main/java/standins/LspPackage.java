package standins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Stand-in for a Snort 3 rule package (LSP), the maker's signed data that the Snort version change
 * installs (LSPDBUpdateServiceImpl through LSPUnpackerImpl) and that cannot be had here. It writes
 * the plainest package the unpacker accepts: PACKAGE_DIR/lsp-rel-VERSION.tgz.REL.tar holding
 * bundle.tar, which holds lsp-rel-VERSION.tgz, whose folder lsp-rel-VERSION has the package's
 * install script (ntd_metadata/scripts/install.sh) and the rules database of each Snort version it
 * fits (ntd_metadata/data/snorts/SNORT/signatures.db). The script lists those versions
 * (--list-snorts, after a title line) and checks the database of the one the unpacker picks
 * (--api 1.0.0 --snort SNORT). The database holds the tables the web application reads from it:
 * the base intrusion policies of the ids and name slugs that the code names (split_policies, the
 * network analysis policy of each in policies), the rule actions (ips_actions), the rule
 * classifications, three rules (ips_rules, the Snort 2 package's rules of RuleUpdatePackage under
 * their own uuids), the Snort 2 rule each stands for (rule_mapping), the rule groups (rule_groups,
 * a parent and its two children, and a group of its own) and each rule's action in its group with
 * the security levels it is on at (rule_group_actions, bit N-1 for level N). The package is signed as
 * SignedFileUtils checks it: beside bundle.tar, its signature bundle.tar.sig, SHA256withRSA, under the key pair of KEY_DIR
 * (signing.key, the maker's, and signing.der, the public key that the box's setting
 * signedFile.publicKey.location names), made there on first use.
 *
 * Start: java standins.LspPackage PACKAGE_DIR KEY_DIR (the box's var/sru/packages and etc/sf/keys)
 */
public class LspPackage {

    /** The package's version, DATE-BUILD, in its name. */
    static final String VERSION = "20240301-1200";

    /** The Snort 3 version the database fits, and any later one. */
    private static final String SNORT = "3.1.0-1";

    private static final String SCRIPT = "#!/bin/sh\n"
            + "# Snort 3 rule package's install script (stand-in): --list-snorts lists the Snort versions of the\n"
            + "# package's databases; --api API --snort SNORT checks the database of SNORT for API 1\n"
            + "data=$(dirname \"$0\")/../data/snorts\n"
            + "case \"$1\" in\n"
            + "  --list-snorts) echo 'Snort versions:'; ls \"$data\" | sort -V ;;\n"
            + "  --api)\n"
            + "    [ \"${2%%.*}\" = 1 ] || { echo \"unsupported API $2\" >&2; exit 1; }\n"
            + "    [ \"$3\" = --snort ] && [ -s \"$data/$4/signatures.db\" ] || { echo \"no database for Snort $4\" >&2; exit 1; } ;;\n"
            + "  *) echo \"usage: $0 --list-snorts | --api API --snort SNORT\" >&2; exit 1 ;;\n"
            + "esac\n";

    /**
     * id, name, name slug, Snort 2 equivalent, security level and description of each base policy:
     * those of the ids that the code names whose Snort 2 policies RuleUpdatePackage holds (the
     * version change renames those into the Snort 3 ones and back; the balanced one's network
     * analysis policy is the deployment's default), and No Rules Active.
     */
    private static final String[][] POLICIES = {
        {"ba8dc24f-f2a4-53dc-86b3-5252e5682579", "No Rules Active", "no-rules-active-IPS", "no-rules-active", "0",
            "No rule is active; the inspectors still run"},
        {"6c66b83c-bc23-55b6-879d-c4d847443503", "Balanced Security and Connectivity", "balanced-ips-IPS",
            "balanced-security-and-connectivity", "2", "Alerts on the connections to the inside hosts"},
        {"0f9e8294-d03d-5b1f-a70c-549ca9213405", "Security Over Connectivity", "security-ips-IPS", "security-over-connectivity", "3",
            "Drops the attacks on the inside hosts"}};

    /** The network analysis policy that each base policy names (the code's default one). */
    private static final String NAP = "db7dc865-16b5-5eab-8b5a-c85f3a61690b";

    private static final String[][] RULES = {
        {"50001", "Telnet connection to an inside host",
            "alert tcp $EXTERNAL_NET any -> $HOME_NET 23 ( msg:\"Telnet connection to an inside host\"; flow:to_server,established; sid:50001; rev:1; )"},
        {"50002", "Web request for /etc/passwd",
            "alert http $EXTERNAL_NET any -> $HOME_NET any ( msg:\"Web request for /etc/passwd\"; flow:to_server,established; http_uri; content:\"/etc/passwd\"; sid:50002; rev:1; )"},
        {"50003", "Large ICMP echo request",
            "alert icmp $EXTERNAL_NET any -> $HOME_NET any ( msg:\"Large ICMP echo request\"; itype:8; dsize:>800; sid:50003; rev:1; )"}};

    /**
     * id, name, parent id and description of each rule group; a rule's group by its row in RULES.
     */
    private static final String[][] GROUPS = {
        {"5a1c0e2f-3b4d-4e6f-8a9b-000000000001", "Server", null, "Attacks on the servers"},
        {"5a1c0e2f-3b4d-4e6f-8a9b-000000000002", "Server/Telnet", "5a1c0e2f-3b4d-4e6f-8a9b-000000000001", "Telnet servers"},
        {"5a1c0e2f-3b4d-4e6f-8a9b-000000000003", "Server/Webapp", "5a1c0e2f-3b4d-4e6f-8a9b-000000000001", "Web applications"},
        {"5a1c0e2f-3b4d-4e6f-8a9b-000000000004", "Protocol/ICMP", null, "ICMP traffic"}};

    /** The group, action (ips_actions) and security levels (bit N-1 for level N) of each rule of RULES. */
    private static final Object[][] RULE_GROUPS = {
        {GROUPS[1][0], 1, 0b0110}, {GROUPS[2][0], 2, 0b1110}, {GROUPS[3][0], 1, 0b1100}};

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java standins.LspPackage PACKAGE_DIR KEY_DIR");
            System.exit(1);
        }
        File dir = new File(args[0]);
        dir.mkdirs();
        String name = "lsp-rel-" + VERSION;
        File db = File.createTempFile("signatures", ".db");
        try {
            writeDatabase(db);
            ByteArrayOutputStream tgz = new ByteArrayOutputStream();
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(tgz))) {
                add(tar, name + "/ntd_metadata/scripts/install.sh", SCRIPT.getBytes(StandardCharsets.UTF_8), 0755);
                add(tar, name + "/ntd_metadata/data/snorts/" + SNORT + "/signatures.db", Files.readAllBytes(db.toPath()), 0644);
            }
            // the package's two single-file tars, as the Rule Update package's are made
            File pkg = new File(dir, name + ".tgz.REL.tar");
            Files.write(pkg.toPath(), signed(RuleUpdatePackage.tar(name + ".tgz", tgz.toByteArray()), new File(args[1])));
            System.out.println(pkg.getPath());
        } finally {
            db.delete();
        }
    }

    private static void writeDatabase(File db) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE split_policies (id TEXT PRIMARY KEY, name TEXT, description TEXT, policy_type TEXT, "
                    + "security_level INTEGER, name_slug TEXT, snort2_equivalent TEXT)");
            statement.executeUpdate("CREATE TABLE policies (name TEXT, split_policy_nap_id TEXT, split_policy_ips_id TEXT)");
            statement.executeUpdate("CREATE TABLE ips_actions (name TEXT, value INTEGER)");
            statement.executeUpdate("CREATE TABLE classifications (name TEXT)");
            statement.executeUpdate("CREATE TABLE ips_rules (id TEXT PRIMARY KEY, gid INTEGER, sid INTEGER, rev INTEGER, msg TEXT, rule_text TEXT)");
            statement.executeUpdate("CREATE TABLE rule_mapping (s2rule TEXT, s3rule TEXT)");
            statement.executeUpdate("CREATE TABLE rule_groups (id TEXT PRIMARY KEY, name TEXT, parent_id TEXT, description TEXT)");
            statement.executeUpdate("CREATE TABLE rule_group_actions (group_id TEXT, ips_rule_id TEXT, ips_rule_action INTEGER, sec_levels INTEGER)");
            insert(connection, "INSERT INTO split_policies VALUES (?, ?, ?, 'nap_policy', 2, 'balanced-nap-NAP', NULL)",
                    NAP, "Balanced Security and Connectivity", "Network analysis of the balanced policy");
            for (String[] policy : POLICIES) {
                insert(connection, "INSERT INTO split_policies VALUES (?, ?, ?, 'ips_policy', ?, ?, ?)",
                        policy[0], policy[1], policy[5], Integer.valueOf(policy[4]), policy[2], policy[3]);
                insert(connection, "INSERT INTO policies VALUES (?, ?, ?)", policy[1], NAP, policy[0]);
            }
            insert(connection, "INSERT INTO ips_actions VALUES ('disabled', 0), ('alert', 1), ('block', 2), ('drop', 3)");
            insert(connection, "INSERT INTO classifications VALUES ('attempted-recon'), ('web-application-attack')");
            for (String[] group : GROUPS) {
                insert(connection, "INSERT INTO rule_groups VALUES (?, ?, ?, ?)", (Object[]) group);
            }
            for (int i = 0; i < RULES.length; i++) {
                String[] rule = RULES[i];
                String id = "9c2e4b1a-6d3f-4a8b-8e5c-0000000" + rule[0];
                insert(connection, "INSERT INTO ips_rules VALUES (?, 1, ?, 1, ?, ?)", id, Integer.valueOf(rule[0]), rule[1], rule[2]);
                insert(connection, "INSERT INTO rule_mapping VALUES (?, ?)", "1:" + rule[0], "1:" + rule[0]);
                insert(connection, "INSERT INTO rule_group_actions VALUES (?, ?, ?, ?)", RULE_GROUPS[i][0], id, RULE_GROUPS[i][1], RULE_GROUPS[i][2]);
            }
        }
    }

    private static void insert(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * The signed package of a bundle as SignedFileUtils checks it: a tar of bundle.tar and its
     * signature bundle.tar.sig (SHA256withRSA, the maker's key of KEY_DIR).
     */
    static byte[] signed(byte[] bundle, File keyDir) throws IOException, GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey(keyDir));
        signer.update(bundle);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            add(tar, "bundle.tar", bundle, 0755);
            add(tar, "bundle.tar.sig", signer.sign(), 0644);
        }
        return bytes.toByteArray();
    }

    /** The maker's key of KEY_DIR; a new pair (signing.key and the public signing.der) when it has none. */
    private static PrivateKey signingKey(File keyDir) throws IOException, GeneralSecurityException {
        File key = new File(keyDir, "signing.key");
        if (key.isFile()) {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(key.toPath())));
        }
        keyDir.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Files.write(key.toPath(), pair.getPrivate().getEncoded());
        Files.write(new File(keyDir, "signing.der").toPath(), pair.getPublic().getEncoded());
        return pair.getPrivate();
    }

    private static void add(TarArchiveOutputStream tar, String name, byte[] content, int mode) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(content.length);
        entry.setMode(mode);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }
}
