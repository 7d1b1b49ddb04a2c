/*
 * Serializable bean that pairs a firewall health rule's name with its value, held as any object,
 * and the key of the value object it belongs to. Lombok adds the accessors.
 */
package com.cisco.smx.reporting.monitor.shared.data.firewall;

import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A health rule of a firewall device: its name, the value it is judged on and the value object
 * it belongs to.
 */
@Getter
@Setter
public class FWRuleBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleName;
    private Object ruleValue;
    private HPMValueObjectKeys voKey;
}
