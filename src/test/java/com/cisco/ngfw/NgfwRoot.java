package com.cisco.ngfw;

import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * One root folder for the fixed paths of the launcher's applications in this test JVM: ims.conf
 * points SF_ROOT_PATH, SF_ETC_ROOT_PATH and SF_DATA_ROOT_PATH at it, and dbaccess.conf names the
 * MariaDB account of the sfsnort database (created by .ci/run).
 */
public final class NgfwRoot {
    public static final String DEVICE_UUID = "dev-0001";
    public static final String DB_URL = "jdbc:mariadb://localhost:3306/sfsnort";
    public static final String DB_USER = "ngfw";
    public static final String DB_PASSWORD = "ngfw";
    /**
     * Set only once the tables exist, so a get() that failed part way is tried again in full by
     * the next call.
     */
    private static File root;

    public static synchronized File get() throws Exception {
        if (root == null) {
            File dir = newRoot();
            // The property is set before the ims.conf cache is cleared, so the next read goes to
            // this root's file.
            System.setProperty("ims.conf", new File(dir, "ims.conf").getPath());
            Util.clearImsConfCache();
            createTables("/sfsnort.sql");
            root = dir;
        }
        return root;
    }

    /** Creates the tables of a schema resource (its CREATE statements) in the sfsnort database. */
    public static void createTables(String schema) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement();
                InputStream in = NgfwRoot.class.getResourceAsStream(schema)) {
            // The file is cut at every ';', so no statement of a schema may hold a ';' inside a
            // string or comment. Only pieces containing CREATE (upper case) run; the rest of the
            // file is ignored.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (sql.contains("CREATE")) {
                    st.execute(sql);
                }
            }
        }
    }

    /**
     * The config dispatcher's tables, without a deployment left in progress by an earlier run,
     * which would reject a new one.
     */
    public static void createDispatcherTables() throws Exception {
        createTables("/configdispatcher.sql");
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute("DELETE FROM deploymentcontext");
        }
    }

    /** A new root folder with its ims.conf and dbaccess.conf, for a program started in its own JVM. */
    public static File newRoot() throws Exception {
        File dir = Files.createTempDirectory("ngfw").toFile();
        // All three roots are the folder itself, so a fixed path such as etc/cisco or
        // var/cisco/ngfwManager lands directly under it.
        write(new File(dir, "ims.conf"), "SF_ROOT_PATH=" + dir + "\nSF_ETC_ROOT_PATH=" + dir + "\nSF_DATA_ROOT_PATH=" + dir
                + "\nLOCAL_AUTHORITY=" + DEVICE_UUID + "\nMODELNUMBER=75\nSWVERSION=6.7.0\n");
        write(new File(dir, "etc/sf/dbaccess.conf"),
                "{\"root\": {\"username\": \"" + DB_USER + "\", \"password\": \"" + DB_PASSWORD + "\"}}");
        new File(dir, "etc/cisco").mkdirs();
        new File(dir, "var/cisco/ngfwManager").mkdirs();
        return dir;
    }

    public static void write(File file, String text) throws Exception {
        // Missing folders are made first. The file is then written whole, replacing whatever was
        // there.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static Connection connect() throws Exception {
        return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
    }

    /** Makes the given uuids the active managers (role 1) of this device. */
    public static void setManagers(String... uuids) throws Exception {
        setPeers(1, uuids);
    }

    /** Makes the given uuids the only active peers, all with the given role. */
    public static void setPeers(int role, String... uuids) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // Every peer row goes first, whatever its role, so a call with no uuids leaves the
            // table empty.
            st.execute("DELETE FROM EM_peers");
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO EM_peers (uuid, name, role, active, uuid_gw, reg_state) VALUES (?, ?, ?, 1, '', 0)")) {
                for (String uuid : uuids) {
                    ps.setString(1, uuid);
                    ps.setString(2, "peer " + uuid);
                    ps.setInt(3, role);
                    ps.execute();
                }
            }
        }
    }

    private NgfwRoot() {
    }
}
