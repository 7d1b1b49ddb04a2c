package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 *
 * Abstract class which provides framework to extend any access control list entries or access control rule entries
 */
@NodeEntity
public abstract class AccessControlRuleBase extends FTDRuleBase {
    
	/**
	 * New rules permit and log at both ends of the flow unless set otherwise.
	 */
	protected AcRuleAction ruleAction = AcRuleAction.PERMIT;

	protected EventLogAction eventLogAction = EventLogAction.LOG_BOTH;

	/**
	 * Kept out of JSON. A TreeSet needs VlanTagBase entries to be mutually comparable, and two
	 * tags that compare equal are stored only once.
	 */
	@JsonIgnore
	protected SortedSet<VlanTagBase> vlanTags = new TreeSet<>();

	public AcRuleAction getRuleAction() {
		return ruleAction;
	}

	public void setRuleAction(AcRuleAction ruleAction) {
		this.ruleAction = ruleAction;
	}

	public EventLogAction getEventLogAction() {
		return eventLogAction;
	}

	public void setEventLogAction(EventLogAction eventLogAction) {
		this.eventLogAction = eventLogAction;
	}

	public SortedSet<VlanTagBase> getVlanTags() {
		return vlanTags;
	}

	public void setVlanTags(SortedSet<VlanTagBase> vlanTags) {
		this.vlanTags = vlanTags;
	}

	/**
	 * Enum for event log action
	 * <p>
	 * LOG_FLOW_START: Log at the beginning of the connection
	 * <p>
	 * LOG_FLOW_END: Log at the end of the connection
	 * <p>
	 * LOG_BOTH : Log at the beginning and end of the connection
	 * <p>
	 * LOG_NONE : Do not log
	 */
	public static enum EventLogAction implements Serializable {
		/**
		 * LOG_NONE maps to an empty command token, so code that builds a command has to handle an
		 * empty token rather than a missing one.
		 */
		LOG_FLOW_START("flow-start"), LOG_FLOW_END("flow-end"), LOG_BOTH("both"), LOG_NONE("");

		private String commandToken;

		private EventLogAction(String commandToken) {
			this.commandToken = commandToken;
		}

		public String getCommandToken() {
			return this.commandToken;
		}
	}

	/**
	 * Enumerated values for rule action
	 */
	public static enum AcRuleAction implements Serializable {
		/**
		 * Each action carries the lowercase token that is used when the rule is rendered as a
		 * command.
		 */
		PERMIT("permit"), TRUST("trust"), DENY("deny");

		private String commandToken;

		private AcRuleAction(String commandToken) {
			this.commandToken = commandToken;
		}

		public String getCommandToken() {
			return this.commandToken;
		}
	}
}
