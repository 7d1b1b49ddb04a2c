/*
 * Checks that a checksum request built for an HA-active, normal deployment asks the failover mate
 * to verify the MD5 of a package file recorded in the deployment database. The test creates a
 * SQLite database holding one LINA_FILE_DEPLOYMENT row at the path the start message resolves to.
 * It then switches the shared DeploymentInfo and ClusteringDeploymentGlobalVars singletons to this
 * mode and builds the message. Finally it restores every value it changed, so later tests see the
 * earlier state.
 */
package com.cisco.ngfw.configdispatcher.communicators;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinaCommunicatorImplTest {

    @Test
    void checksumRequestOfAnHaActiveDeploymentVerifiesItsAnyConnectPackageOnTheMate(@TempDir File dir) throws Exception {
        StartDeployment start = new StartDeployment();
        start.setDeploymentPath(dir.getPath());
        start.setDeploymentDatabase("policy_deployment.db");
        // The database path is built from the start message's deployment path and database name
        // and passed through Util.relocate. The parent directories are created first so SQLite can
        // create the file there.
        File db = new File(Util.relocate(StringUtils.getDeploymentDbPath(start)));
        db.getParentFile().mkdirs();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE LINA_FILE_DEPLOYMENT (NAME TEXT, DEPLOYMENT_FILE_PATH TEXT, LINA_FILE_PATH TEXT, md5sum TEXT)");
            // The row's LINA_FILE_PATH, disk0:/csm/client.pkg, is the path that the expected
            // command must name.
            st.execute("INSERT INTO LINA_FILE_DEPLOYMENT VALUES ('client.pkg', '/client.pkg', 'disk0:/csm/client.pkg', 'ab12')");
        }
        // Both objects are process-wide singletons that other code also reads, so their current
        // values are saved here and put back in the finally block.
        DeploymentInfo info = DeploymentInfo.getDeploymentInfo();
        ClusteringDeploymentGlobalVars vars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        EnumeratedDeploymentModes mode = info.getDeploymentMode();
        String type = info.getDeploymentType();
        StartDeployment current = vars.getStartDeployment();
        List<LinaFileInfo> files = vars.getLinaFilesToBeRemoved();
        // HA_ACTIVE together with NORMAL_DEPLOYMENT is the case in which the checksum command is
        // wrapped in failover exec mate.
        info.setDeploymentMode(EnumeratedDeploymentModes.HA_ACTIVE);
        info.setDeploymentType(EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.name());
        vars.setStartDeployment(start);
        try {
            // The request is not registered for its replies, which would read the cluster's nodes.
            MessageType message = new LinaCommunicatorImplSupportingInterfaceUpdates(new LinkedBlockingDeque<>()) {
                @Override
                protected void updateRequestResponseMapForOutgoingMessage(MessageType request, boolean processResponse) {
                }
            }.prepareLinaChecksumMsg();
            // The full message content doubles as the failure message, so a mismatch shows the
            // command text that was actually built.
            assertTrue(message.getContent().contains("failover exec mate verify /md5 disk0:/csm/client.pkg"), message.getContent());
        } finally {
            info.setDeploymentMode(mode);
            info.setDeploymentType(type);
            vars.setStartDeployment(current);
            vars.setLinaFilesToBeRemoved(files);
        }
    }
}
