/*
 * Describes this node's high-availability setup as a record saved to JSON: pair name, node role,
 * bootstrap state, a linaFsmState and the deployment mode in use. StateStore writes it only after
 * Validator has called validate() here. It reads it back through Jackson, which fills the public
 * fields after calling the no-argument constructor. The two nested enums list the allowed values
 * for role and bootstrap state.
 */
package com.cisco.ngfw.configdispatcher.store;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;

public class HaState extends StoredObject implements ValidatorInterface {
	public enum HA_NODE_ROLE {
		STANDALONE, PRIMARY, SECONDARY
	}

	public enum HA_BOOTSTRAP_STATE {
		STANDALONE, PAIRING, PAIRED, UNPAIRING,CLUSTER_PAIRED
	}

	public String pairName;

	public HA_NODE_ROLE nodeRole;

	public HA_BOOTSTRAP_STATE haBootstrapState;

	public HaNodeState linaFsmState;

	public EnumeratedDeploymentModes runtimeCdMode;

	/**
	 * Jackson needs this no-argument constructor when StateStore.loadHaState rebuilds the object
	 * from its file.
	 */
	public HaState() {

	}

	public HaState(String pairName, HA_NODE_ROLE nodeRole,
			HA_BOOTSTRAP_STATE haBootstrapState, HaNodeState linaFsmState,
			EnumeratedDeploymentModes runtimeCdMode) {
		this.pairName = pairName;
		this.nodeRole = nodeRole;
		this.haBootstrapState = haBootstrapState;
		this.linaFsmState = linaFsmState;
		this.runtimeCdMode = runtimeCdMode;
	}

	public HA_NODE_ROLE getNodeRole() {
		return nodeRole;
	}

	/**
	 * @param nodeRole
	 *            the nodeRole to set
	 */
	public void setNodeRole(HA_NODE_ROLE nodeRole) {
		this.nodeRole = nodeRole;
	}

	/**
	 * @return the pairName
	 */
	public String getPairName() {
		return pairName;
	}

	/**
	 * @param pairName
	 *            the pairName to set
	 */
	public void setPairName(String pairName) {
		this.pairName = pairName;
	}

	/**
	 * @return the haBootstrapState
	 */
	public HA_BOOTSTRAP_STATE getHaBootstrapState() {
		return haBootstrapState;
	}

	/**
	 * @param haBootstrapState
	 *            the haBootstrapState to set
	 */
	public void setHaBootstrapState(HA_BOOTSTRAP_STATE haBootstrapState) {
		this.haBootstrapState = haBootstrapState;
	}

	/**
	 * @return the linaFsmState
	 */
	public HaNodeState getLinaFsmState() {
		return linaFsmState;
	}

	/**
	 * @param linaFsmState
	 *            the linaFsmState to set
	 */
	public void setLinaFsmState(HaNodeState linaFsmState) {
		this.linaFsmState = linaFsmState;
	}

	/**
	 * @return the runtimeCdMode
	 */
	public EnumeratedDeploymentModes getRuntimeCdMode() {
		return runtimeCdMode;
	}

	/**
	 * @param runtimeCdMode
	 *            the runtimeCdMode to set
	 */
	public void setRuntimeCdMode(EnumeratedDeploymentModes runtimeCdMode) {
		this.runtimeCdMode = runtimeCdMode;
	}

	/**
	 * Only the STANDALONE role is checked, and it must run in SINGLE_DEVICE_MODE or a
	 * ValidatorException is thrown. PRIMARY, SECONDARY or a null role return true without checks.
	 * For example, STANDALONE with any other mode throws, so saveHaState logs the error and
	 * returns false.
	 */
	@Override
	public boolean validate() throws ValidatorException {
		if (getNodeRole() == HA_NODE_ROLE.STANDALONE) {
			if (getNodeRole() != HA_NODE_ROLE.STANDALONE
					|| getRuntimeCdMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE)
				throw new ValidatorException("Invalid HA_STATE data");
		}
		return true;
	}
}
