/*
 * Bundles an FsmTrigger with up to two parameters and their declared classes; fireOnStateMachine
 * converts them into the matching stateless4j trigger form and fires it on the given machine. The
 * constructor used decides the arity: none, one or two parameters. Dispatch compares the declared
 * classes with ==, so only the exact listed types are accepted, not subclasses. Any other pairing
 * throws a RuntimeException.
 */
package com.cisco.ngfw.configdispatcher.triggers;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.transitions.FsmTransition;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;

import org.apache.log4j.Logger;

public class ResponseTrigger {

    private static final Logger logger = Logger.getLogger(ResponseTrigger.class);

    /**
     * Declared type of triggerParam. It chooses which typed trigger wrapper is built and must be
     * the exact listed class, not a supertype or subtype.
     */
    private final Class<?> clazz;
    /**
     * Declared type of triggerParam2, read only when the two-parameter path is taken.
     */
    private final Class<?> clazz2;
    private final FsmTrigger trigger;
    private final Object triggerParam;
    private final Object triggerParam2;

    /**
     * Nothing here checks that each parameter is an instance of its class; a mismatch shows up
     * only in fireOnStateMachine, as a ClassCastException.
     */
    public ResponseTrigger(FsmTrigger trigger, Class<?> clazz, Object triggerParam, Class<?> clazz2, Object triggerParam2) {
        this.trigger = trigger;
        this.triggerParam = triggerParam;
        this.clazz = clazz;
        this.triggerParam2 = triggerParam2;
        this.clazz2 = clazz2;
    }

    /**
     * Leaves the second pair null, so firing never takes the two-parameter path.
     */
    public ResponseTrigger(FsmTrigger trigger, Class<?> clazz, Object triggerParam) {
        this.trigger = trigger;
        this.triggerParam = triggerParam;
        this.clazz = clazz;
        this.triggerParam2 = null;
        this.clazz2 = null;
    }

    /**
     * With no parameter or class, firing sends the bare trigger.
     */
    public ResponseTrigger(FsmTrigger trigger) {
        this.trigger = trigger;
        this.clazz = null;
        this.triggerParam = null;
        this.triggerParam2 = null;
        this.clazz2 = null;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public FsmTrigger getTrigger() {
        return trigger;
    }

    public Object getTriggerParam() {
        return triggerParam;
    }

    public Object getTriggerParam2() {
        return triggerParam2;
    }

    public void fireOnStateMachine(StateMachine<FsmState, FsmTrigger> stateMachine) {
        // A missing first parameter or class means a bare fire; any second pair set alongside is
        // then ignored.
        if (triggerParam == null || clazz == null) {
            stateMachine.fire(trigger);
        } else {
            // Two parameters are used only when both the second value and its class are present;
            // otherwise the one-parameter branches below are tried.
            if ((triggerParam2 != null) && (clazz2 != null)) {
                if ((triggerParam2 != null) && (clazz2 != null) && (triggerParam != null) && (clazz != null)) {
                    if ((clazz == String.class) && (clazz2 == DeploymentStatus.class)) {
                        // A fresh wrapper is built around the shared FsmTrigger on each call. The
                        // casts throw ClassCastException if a value does not match its declared
                        // class.
                        TriggerWithParameters2<String, DeploymentStatus, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters2<>(trigger, String.class, DeploymentStatus.class);
                        stateMachine.fire(triggerToFire, (String) triggerParam, (DeploymentStatus) triggerParam2);
                    } else
                    if ((clazz == DeploymentStatus.class) && (clazz2 == ResponseTrigger.class)) {
                        TriggerWithParameters2<DeploymentStatus, ResponseTrigger, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters2<>(trigger, DeploymentStatus.class, ResponseTrigger.class);
                        stateMachine.fire(triggerToFire, (DeploymentStatus) triggerParam, (ResponseTrigger) triggerParam2);
                    } else
                    if ((clazz == DeploymentStatus.class) && (clazz2 == RestRequest.class)) {
                        TriggerWithParameters2<DeploymentStatus, RestRequest, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters2<>(trigger, DeploymentStatus.class, RestRequest.class);
                        stateMachine.fire(triggerToFire, (DeploymentStatus) triggerParam, (RestRequest) triggerParam2);
                    } else
                    if ((clazz == String.class) && (clazz2 == String.class)) {
                        TriggerWithParameters2<String, String, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters2<>(trigger, String.class, String.class);
                        stateMachine.fire(triggerToFire, (String) triggerParam, (String) triggerParam2);
                    } else if ((clazz2 == DeploymentStatus.class) && (clazz == EnumeratedStates.class)) {
                        TriggerWithParameters2<EnumeratedStates, DeploymentStatus, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters2<>(trigger, EnumeratedStates.class, DeploymentStatus.class);
                        stateMachine.fire(triggerToFire, (EnumeratedStates) triggerParam, (DeploymentStatus) triggerParam2);
                    } else {
                        // Reached for any pairing not listed above, e.g. String with RestRequest.
                        // getCanonicalName can return null for local or anonymous classes, which
                        // then prints as null.
                        throw new RuntimeException("There is no translation from the read trigger to what State Machine understands clazz1 = " +
                                clazz.getCanonicalName() + " clazz2 = " + clazz2.getCanonicalName());
                    }
                } else {
                    throw new RuntimeException("There is no translation from the read trigger to what State Machine understands");
                }
            } else
            if (clazz == HashMapStringWrapper.class) {
                TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters1<>(trigger, HashMapStringWrapper.class);
                stateMachine.fire(triggerToFire, (HashMapStringWrapper) triggerParam);
            } else if ((clazz == String.class)) {
                TriggerWithParameters1<String, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters1<>(trigger, String.class);
                stateMachine.fire(triggerToFire, (String) triggerParam);
            } else if (clazz == FsmTransition.class) {
                TriggerWithParameters1<FsmTransition, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters1<>(trigger, FsmTransition.class);
                stateMachine.fire(triggerToFire, (FsmTransition) triggerParam);
            } else if (clazz == StartDeployment.class) {
                TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters1<>(trigger, StartDeployment.class);
                stateMachine.fire(triggerToFire, (StartDeployment) triggerParam);
            } else if (clazz == DeploymentStatus.class) {
                TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters1<>(trigger, DeploymentStatus.class);
                stateMachine.fire(triggerToFire, (DeploymentStatus) triggerParam);
            } else if (clazz == StringPair.class) {
                TriggerWithParameters1<StringPair, FsmState, FsmTrigger> triggerToFire = new TriggerWithParameters1<>(trigger, StringPair.class);
                stateMachine.fire(triggerToFire, (StringPair) triggerParam);
            } else {
                // Any other first class throws here, including a subclass of a listed type such as
                // a DeploymentStatus subtype, because matching is by identity.
                throw new RuntimeException("There is no translation from the read trigger to what State Machine understands");
            }
        }
    }
}
