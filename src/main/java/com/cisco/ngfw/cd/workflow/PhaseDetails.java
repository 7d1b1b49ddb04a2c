package com.cisco.ngfw.cd.workflow;

/**
 * Workflow configuration entry for one phase; stopOnError decides whether a failure of this phase
 * ends the workflow.
 */
public class PhaseDetails {
	private String phaseId;
	private String phaseClassName;
	private boolean stopOnError;
	/**
	 * @return the phaseId
	 */
	public String getPhaseId() {
		return phaseId;
	}
	/**
	 * @param phaseId the phaseId to set
	 */
	public void setPhaseId(String phaseId) {
		this.phaseId = phaseId;
	}
	/**
	 * @return the phaseClassName
	 */
	public String getPhaseClassName() {
		return phaseClassName;
	}
	/**
	 * @param phaseClassName the phaseClassName to set
	 */
	public void setPhaseClassName(String phaseClassName) {
		this.phaseClassName = phaseClassName;
	}
	/**
	 * @return the stopOnError
	 */
	public boolean isStopOnError() {
		return stopOnError;
	}
	/**
	 * @param stopOnError the stopOnError to set
	 */
	public void setStopOnError(boolean stopOnError) {
		this.stopOnError = stopOnError;
	}
	
	
}
