/*
 * Nested BGP validator that runs the neighbor advanced-settings checks by passing the whole BGP
 * tracer to the injected hop validator.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborAdvancedValidator extends NestedEntityValidator<BGP> {
    private NeighborHopsValidator neighborHopsValidator;

    /**
     * Spring supplies the hop validator through this constructor. Because validate runs nothing
     * else, every advanced-setting finding from this bean comes from the hop checks.
     */
    @Autowired
    public NeighborAdvancedValidator(NeighborHopsValidator neighborHopsValidator) {
        this.neighborHopsValidator = neighborHopsValidator;
    }

    @Override
    public void validate(List<MessageData> violations,
                         Tracer<BGP> bgpTracer,
                         ValidationContext context) {
        neighborHopsValidator.validate(violations, bgpTracer, context);
    }
}
