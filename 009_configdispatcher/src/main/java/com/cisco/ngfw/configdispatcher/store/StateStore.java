/*
 * Keeps the config dispatcher's persistent state as one JSON file per kind under a base directory,
 * reached through the singleton from getStateStoreInstance. HA state, CD state, begin and current
 * checksums, current and last deployments, node status and interface JSON changes each have a load
 * and save pair. Each pair builds its path with getStorePath, hands it to JsonStore and holds that
 * kind's name string as a lock. Most saves throw IllegalArgumentException on null data, and JSON
 * loads return null when a file is missing or unreadable. Move methods promote the current
 * deployment or checksum file into its last, recovered or begin slot.
 */
package com.cisco.ngfw.configdispatcher.store;

import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;

import java.nio.file.FileSystems;
import java.util.List;

public class StateStore extends JsonStore {
	public static String HA_STATE = "HA_STATE";
	public static String CD_STATE = "CD_STATE";
	public static String LAST_DEPLOYMENT = "LAST_DEPLOYMENT";
	public static String RECOVERED_DEPLOYMENT = "RECOVERED_DEPLOYMENT";
	public static String CURRENT_DEPLOYMENT = "CURRENT_DEPLOYMENT";
	public static String BEGIN_CHECKSUM = "BEGIN_CHECKSUM";
	public static String CURRENT_CHECKSUM = "CURRENT_CHECKSUM";
	public static String NODE_STATUS = "NODE_STATUS";
	public static String LINA_INTERFACE_JSON_CHANGES = "LINA_INTERFACE_JSON_CHANGES";
	private static StateStore m_stateStore;
	private String m_baseStorePath;
	private Validator m_validator;

	/**
	 * Joins the base directory and a kind name with the default file system's separator. For
	 * example, base a/b and HA_STATE give a/b/HA_STATE on a system that uses / as its separator.
	 */
	public String getStorePath(String fileName) {
		return FileSystems.getDefault().getPath(getBaseStorePath(), fileName)
				.toString();
	}

	public String getBaseStorePath() {
		return m_baseStorePath;
	}

	public void setBaseStorePath(String baseStorePath) {
		this.m_baseStorePath = baseStorePath;
	}

	public Validator getValidator() {
		return m_validator;
	}

	public void setValidator(Validator validator) {
		this.m_validator = validator;
	}

	/**
	 * Private so callers go through getStateStoreInstance. It sets the base path and the default
	 * Validator that saveHaState relies on.
	 */
	private StateStore() {
		m_baseStorePath = Util.relocate(Constants.BASE_STORE_PATH);
		setValidator(new Validator());
	}

	/**
	 * Synchronized so that concurrent first callers share one instance instead of each building
	 * their own.
	 */
	public static synchronized StateStore getStateStoreInstance() {
		if (m_stateStore == null)
			m_stateStore = new StateStore();
		return m_stateStore;
	}

	public HaState loadHaState() {
		// Each kind locks on its own name string, so within this class reads and writes of one
		// file never overlap, while different files can proceed in parallel.
		synchronized (HA_STATE) {
			return load(getStorePath(HA_STATE), HaState.class);
		}
	}

	public boolean saveHaState(HaState data) {
		synchronized (HA_STATE) {
			try {
				// A null HaState or failed validation makes Validator throw, which is logged and
				// ends in false. A false result also skips the write, leaving the previous file in
				// place.
				if (!m_validator.validate(data))
					return false;
				return save(getStorePath(HA_STATE), data);
			} catch (ValidatorException e) {
				logger.error(e);
			}
		}
		return false;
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
			// Wraps the state with the current time in milliseconds, so every save records when it
			// was written.
			CdState cdstate = new CdState(state, System.currentTimeMillis());
			return save(getStorePath(CD_STATE), cdstate);
		}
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
			// At least one checksum must be present. A running checksum with a null startup
			// checksum is saved, but both null throws.
			if (data.getLinaRunningCheckSum() == null
					&& data.getLinaStartupCheckSum() == null)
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
			if (data.getLinaRunningCheckSum() == null
					&& data.getLinaStartupCheckSum() == null)
				throw new IllegalArgumentException("Invalid Check Sum data");
			return save(getStorePath(CURRENT_CHECKSUM), data);
		}
	}

	public boolean saveCurrentToBeginChecksum() {
		// Locks are taken on the current file first, then on the target. The other two move
		// methods use the same order, and any new move should keep it so the moves cannot deadlock
		// against each other.
		synchronized (CURRENT_CHECKSUM) {
			synchronized (BEGIN_CHECKSUM) {
				return FileOperations.move(getStorePath(CURRENT_CHECKSUM),
						getStorePath(BEGIN_CHECKSUM));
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
				return FileOperations.move(getStorePath(CURRENT_DEPLOYMENT),
						getStorePath(LAST_DEPLOYMENT));
			}
		}
	}

	/**
	 * Same move as saveCurrentToLastDeploy, but into the recovered slot, which has no load method
	 * here.
	 */
	public boolean saveCurrentToRecoveredDeploy() {
		synchronized (CURRENT_DEPLOYMENT) {
			synchronized (RECOVERED_DEPLOYMENT) {
				return FileOperations.move(getStorePath(CURRENT_DEPLOYMENT),
						getStorePath(RECOVERED_DEPLOYMENT));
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

	/**
	 * Holds the CD_STATE lock so saveCdState cannot rewrite the file while it is being logged.
	 */
	protected void printCdState() {
		synchronized (CD_STATE) {
			logger.info("Printing CDSTATE");
			FileOperations.printFileToLog(getStorePath(CD_STATE));
		}

	}

	public LinaInterfaceJsonStore loadLinaInterfaceJsonChanges() {
		synchronized (LINA_INTERFACE_JSON_CHANGES) {
			return load(getStorePath(LINA_INTERFACE_JSON_CHANGES),
					LinaInterfaceJsonStore.class);
		}
	}

	public boolean saveLinaInterfaceJsonChanges(LinaInterfaceJsonStore data) {
		if (data == null)
			throw new IllegalArgumentException(
					"Null LinaInterfaceJsonStore JsonContent and checksum data");
		synchronized (LINA_INTERFACE_JSON_CHANGES) {
			// Either the checksum or the JSON data alone is enough; only the case where both are
			// null is rejected.
			if (data.getLinaInterfaceChangesChecksum() == null
					&& data.getLinaInterfaceJsonData() == null)
				throw new IllegalArgumentException(
						"Invalid Json data or Checksum");
			return save(getStorePath(LINA_INTERFACE_JSON_CHANGES), data);
		}
	}

	/**
	 * Passes the event file constant as is, without getStorePath or a lock, unlike the JSON kinds.
	 */
	public boolean saveNodeCertEvent(List<MessageType> nodeCertEvents) {
		return FileOperations.serializeToFile(nodeCertEvents,
				Constants.NODE_CERT_EVENT_FILE);
	}

	public List<MessageType> loadNodeCertEvent() {
		return FileOperations
				.deserializeFromFile(Constants.NODE_CERT_EVENT_FILE);
	}
}
