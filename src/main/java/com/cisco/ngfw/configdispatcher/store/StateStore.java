/*
 * Keeps the config dispatcher's persistent state as JSON files under one base directory, one file
 * per kind of record, each named by a static constant. A lazily created singleton resolves the
 * directory and owns a Validator. Each load and save synchronizes on its file's constant so access
 * to one file is serialized within the process, and move methods lock both constants, source
 * before target. Most saves reject null input with IllegalArgumentException before touching disk,
 * while file-layer failures come back as null or false. Certificate events and policy rollback
 * status bypass the base directory and use other file helpers.
 */
package com.cisco.ngfw.configdispatcher.store;

import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class StateStore extends JsonStore {
    //static stuff
    public static String HA_STATE = "HA_STATE";
    public static String CD_STATE = "CD_STATE";
    public static String NODE_AUTO_REJOIN_STATE = "NODE_AUTO_REJOIN_STATE";
    public static String LAST_DEPLOYMENT = "LAST_DEPLOYMENT";
    public static String RECOVERED_DEPLOYMENT = "RECOVERED_DEPLOYMENT";//used for recording a deploy which was interrupted due to failure
    public static String CURRENT_DEPLOYMENT = "CURRENT_DEPLOYMENT";
    public static String BEGIN_CHECKSUM = "BEGIN_CHECKSUM";
    public static String CURRENT_CHECKSUM = "CURRENT_CHECKSUM";
    public static String NODE_STATUS = "NODE_STATUS";
    public static String LINA_INTERFACE_JSON_CHANGES = "LINA_INTERFACE_JSON_CHANGES";

    /**
     * Created on first request by getStateStoreInstance and reused afterwards.
     */
    private static StateStore m_stateStore;
    private String m_baseStorePath;
    private Validator m_validator;

    private StateStore() {
        m_baseStorePath = Util.relocate(Constants.BASE_STORE_PATH);
        setValidator(new Validator());
    }

    /**
     * Class-level synchronization keeps concurrent first callers from building two instances.
     */
    public static synchronized StateStore getStateStoreInstance() {
        if (m_stateStore == null) {
            m_stateStore = new StateStore();
        }
        return m_stateStore;
    }

    public String getStorePath(String fileName) {
        // Joins the base directory and a file-name constant, for example base/HA_STATE; changing
        // the base through setBaseStorePath redirects every later load and save.
        return FileSystems.getDefault().getPath(getBaseStorePath(), fileName).toString();
    }

    public String getBaseStorePath() {
        return m_baseStorePath;
    }

    public void setBaseStorePath(String baseStorePath) {
        m_baseStorePath = baseStorePath;
    }

    public Validator getValidator() {
        return m_validator;
    }

    public void setValidator(Validator m_validator) {
        this.m_validator = m_validator;
    }

    public HaState loadHaState() {
        // The monitor is the String object held in the constant, so every method guarding the same
        // file must lock the same field.
        synchronized (HA_STATE) {
            return load(getStorePath(HA_STATE), HaState.class);
        }
    }

    public boolean saveHaState(HaState data) {
        synchronized (HA_STATE) {
            try {
                // A false result and a ValidatorException both leave the file untouched and return
                // false.
                if (!m_validator.validate(data)) {
                    return false;
                } else {
                    return save(getStorePath(HA_STATE), data);
                }
            } catch (ValidatorException e) {
                logger.error(e);
                return false;
            }
        }
    }

    public CdState loadCdState() {
        synchronized (CD_STATE) {
            return load(getStorePath(CD_STATE), CdState.class);
        }
    }

    public boolean saveCdState(EnumeratedStates state) {
        if (state == null)
            throw new IllegalArgumentException("Invalid CdState data");
        synchronized (CD_STATE) {
            // The caller supplies only the state; the stored record is stamped with the current
            // time in milliseconds.
            CdState cdstate = new CdState(state, System.currentTimeMillis());
            return save(getStorePath(CD_STATE), cdstate);
        }
    }

    public NodeAutoRejoinState loadNodeAutoRejoinState() {
        synchronized (NODE_AUTO_REJOIN_STATE) {
            return load(getStorePath(NODE_AUTO_REJOIN_STATE), NodeAutoRejoinState.class);
        }
    }

    public boolean saveNodeAutoRejoinState(NodeAutoRejoinState state) {
        if (state == null)
            throw new IllegalArgumentException("Invalid NodeAutoRejoinState data");
        synchronized (NODE_AUTO_REJOIN_STATE) {
            return save(getStorePath(NODE_AUTO_REJOIN_STATE), state);
        }
    }

    /**
     * Takes no lock. A file that is already absent counts as success, so false means only that an
     * existing file could not be deleted.
     */
    public boolean deleteNodeAutoRejoinState() {
        logger.info("Cleaning up " + NODE_AUTO_REJOIN_STATE);
        boolean ret = false;
        File file = new File(getStorePath(NODE_AUTO_REJOIN_STATE));
        if (file.exists()) {
            ret = file.delete();
        } else ret = true;
        return ret;
    }

    public VersionInfo loadBeginCheckSum() {
        synchronized (BEGIN_CHECKSUM) {
            return load(getStorePath(BEGIN_CHECKSUM), VersionInfo.class);
        }
    }

    public boolean saveBeginCheckSum(VersionInfo data) {
        if (data == null)
            throw new IllegalArgumentException("Null VersionInfo begin     checksum data");
        synchronized (BEGIN_CHECKSUM) {
            // Rejected only when both checksums are null; either one alone is enough to save.
            if ( (data.getLinaRunningCheckSum() == null) && (data.getLinaStartupCheckSum() == null))
                throw new IllegalArgumentException("Invalid Check Sum data");
            return save(getStorePath(BEGIN_CHECKSUM), data);
        }
    }

     public VersionInfo loadCurrentCheckSum() {
        synchronized (CURRENT_CHECKSUM) {
            return load(getStorePath(CURRENT_CHECKSUM), VersionInfo.class);
        }
    }

    public boolean saveCurrentCheckSum(VersionInfo data) {
        if (data == null)
            throw new IllegalArgumentException("Null VersionInfo current checksum data");
        synchronized (CURRENT_CHECKSUM) {
            if ( (data.getLinaRunningCheckSum() == null) && (data.getLinaStartupCheckSum() == null))
                throw new IllegalArgumentException("Invalid Check Sum data");
            return save(getStorePath(CURRENT_CHECKSUM), data);
        }
    }

    /**
     * Locks source then target, the same order as the other move methods, so two moves cannot hold
     * each other's locks. The result is whatever FileOperations.move reports.
     */
    public boolean saveCurrentToBeginChecksum() {
        synchronized (CURRENT_CHECKSUM) {
            synchronized (BEGIN_CHECKSUM) {
                return FileOperations.move(getStorePath(CURRENT_CHECKSUM), getStorePath(BEGIN_CHECKSUM));
            }
        }
    }

    public StartDeployment loadLastDeploy() {
        synchronized (LAST_DEPLOYMENT) {
            return load(getStorePath(LAST_DEPLOYMENT), StartDeployment.class);
        }
    }

    public boolean saveLastDeploy(StartDeployment data) {
        if (data == null)
            throw new IllegalArgumentException("Null StartDeployment data");
        synchronized (LAST_DEPLOYMENT) {
            return save(getStorePath(LAST_DEPLOYMENT), data);
        }
    }

    public StartDeployment loadCurrentDeploy() {
        synchronized (CURRENT_DEPLOYMENT) {
            return load(getStorePath(CURRENT_DEPLOYMENT), StartDeployment.class);
        }
    }

    public boolean saveCurrentDeploy(StartDeployment data) {
        if (data == null)
            throw new IllegalArgumentException("Null StartDeployment data");
        synchronized (CURRENT_DEPLOYMENT) {
            return save(getStorePath(CURRENT_DEPLOYMENT), data);
        }
    }

    public boolean saveCurrentToLastDeploy() {
        synchronized (CURRENT_DEPLOYMENT) {
            synchronized (LAST_DEPLOYMENT) {
                return FileOperations.move(getStorePath(CURRENT_DEPLOYMENT), getStorePath(LAST_DEPLOYMENT));
            }
        }
    }

    /**
     * Moves the current deployment aside as the recovered one instead of making it the last
     * deployment.
     */
    public boolean saveCurrentToRecoveredDeploy() {
        synchronized (CURRENT_DEPLOYMENT) {
            synchronized (RECOVERED_DEPLOYMENT) {
                return FileOperations.move(getStorePath(CURRENT_DEPLOYMENT), getStorePath(RECOVERED_DEPLOYMENT));
            }
        }
    }

    public NodeStatus loadNodeStatus() {
        synchronized (NODE_STATUS) {
            return load(getStorePath(NODE_STATUS), NodeStatus.class);
        }
    }

    public boolean saveNodeStatus(NodeStatus data) {
        if (data == null)
            throw new IllegalArgumentException("Null NodeStatus data");
        synchronized (NODE_STATUS) {
            return save(getStorePath(NODE_STATUS), data);
        }
    }

    protected void printCdState()
    {
    	// Holds the CD_STATE lock so the file is not rewritten while its contents are being
    	// logged.
    	synchronized (CD_STATE) {
    		logger.info("Printing CDSTATE");
    		FileOperations.printFileToLog(getStorePath(CD_STATE));
    	}
    }
    public LinaInterfaceJsonStore loadLinaInterfaceJsonChanges() {
        synchronized (LINA_INTERFACE_JSON_CHANGES) {
            return load(getStorePath(LINA_INTERFACE_JSON_CHANGES), LinaInterfaceJsonStore.class);
        }
    }

    public boolean saveLinaInterfaceJsonChanges(LinaInterfaceJsonStore data) {
        if (data == null)
            throw new IllegalArgumentException("Null LinaInterfaceJsonStore JsonContent and checksum data");
        synchronized (LINA_INTERFACE_JSON_CHANGES) {
            // As with checksums, the record is refused only when both the checksum and the JSON
            // data are null.
            if ( (data.getLinaInterfaceChangesChecksum() == null) && (data.getLinaInterfaceJsonData() == null))
                throw new IllegalArgumentException("Invalid Json data or Checksum");
            return save(getStorePath(LINA_INTERFACE_JSON_CHANGES), data);
        }
    }

    /**
     * Uses the fixed path from Constants rather than getStorePath, so setBaseStorePath does not
     * move it, and no lock is taken.
     */
    public boolean saveNodeCertEvent(List<MessageType> nodeCertEvents) {
        return FileOperations.serializeToFile(nodeCertEvents, Constants.NODE_CERT_EVENT_FILE);
    }

    public List<MessageType> loadNodeCertEvent() {
        return FileOperations.deserializeFromFile(Constants.NODE_CERT_EVENT_FILE);
    }
    
    /**
     * The file name is used as a full path, not joined to the base directory. Nothing is returned;
     * every failure is only logged.
     */
    public <T> void savePolicyRollbackStatus(String fileName, T data) 
    {
        try
        {
            Path tobeSavedPath = Paths.get(fileName);
            // Creates the directories and an empty file so FileChannel.open, which is given no
            // CREATE option, can open it.
            if (!Files.exists(tobeSavedPath)) 
            {
                Files.createDirectories(tobeSavedPath.getParent());
                Files.createFile(tobeSavedPath);
            }
            
            try(FileChannel fileChannel = FileChannel.open(tobeSavedPath, 
                    StandardOpenOption.WRITE, StandardOpenOption.READ)) 
            {
                // Exclusive whole-file lock that blocks until granted; unlike the String monitors
                // elsewhere it is seen by other processes that lock the same file.
                try (FileLock lock = fileChannel.lock())
                {
                    // Truncating first means a shorter new JSON leaves no trailing bytes of the
                    // previous content.
                    fileChannel.truncate(0);
                    ObjectMapper objectMapper = new ObjectMapper();
                    String jsonStr = objectMapper.writeValueAsString(data);
                    ByteBuffer buffer = ByteBuffer.wrap(jsonStr.getBytes(StandardCharsets.UTF_8));
                    fileChannel.write(buffer);
                    logger.info("Updated Policy Rollback Status : " + jsonStr);
                }
            }
            catch(IOException e) 
            {
                logger.error("Error writing policy rollback status : " + e.getMessage());
            } 
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * True only for an existing, non-empty HA_STATE file; an I/O error while checking is logged
     * and treated as absent.
     */
    public boolean doesHaStateStoreExist() {
        Path haStatePath = Paths.get(getStorePath(HA_STATE));
        try {
            if (Files.exists(haStatePath) && Files.size(haStatePath) > 0) {
                return true;
            }
        } catch (IOException e) {
            logger.error("Error accessing HA_STATE File:", e);
        }
        return false;
    }
}
