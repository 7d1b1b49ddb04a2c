/*
 * Validates the optional TCP maximum segment size of a connectivity setting on create and update.
 * A null value is skipped, zero or any value from 48 to 65535 is accepted, and anything else adds
 * one "VAL.invalidRange" message. Dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.Neo4jTemplate;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ConnectivitySetting;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Model validator for configuration logic
 */
@Component
public class ConnectivitySettingValidator extends ConfigEntityValidator<ConnectivitySetting> {
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    Neo4jTemplate neo4jTemplate;

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, ConnectivitySetting entity, ValidationContext context) {

        // At most one violation can be added, hence the capacity of one.
        List<MessageData> constraintViolations = new ArrayList<>(1);

        Integer tcpMaxSS = entity.getTcpMaxSegmentSize();

        // Null means the value is not set, so no range check is done.
        if((tcpMaxSS != null)) {
            if(!isTCPMaxSSInRange(tcpMaxSS)) {
                MessageData violationData = new MessageData("VAL.invalidRange", entity, new String[]{});
                constraintViolations.add(violationData);
            }
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, ConnectivitySetting entity, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>(1);

        Integer tcpMaxSS = entity.getTcpMaxSegmentSize();

        if((tcpMaxSS != null)) {
            // Unboxing to int is safe here because the null check above already passed.
            if(!isTCPMaxSSInRange(entity.getTcpMaxSegmentSize())) {
                MessageData violationData = new MessageData("VAL.invalidRange", entity, new String[]{});
                constraintViolations.add(violationData);
            }
        }

        return constraintViolations;
    }

    /**
     * Zero is accepted as a separate allowed value, and the range is inclusive: 47 and 65536 fail,
     * while 48 and 65535 pass.
     */
    private boolean isTCPMaxSSInRange(int value) {
        if(value != 0 && (value < 48 || value > 65535)) {
            return false;
        }
        return true;
    }

    /**
     * No checks are done when related entities change.
     */
    @Override
    protected List<MessageData> validateDependentChange(ConnectivitySetting entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        return null;
    }
}
