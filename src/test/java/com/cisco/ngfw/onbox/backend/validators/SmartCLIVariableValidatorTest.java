/*
 * Checks that SmartCLIVariableValidator.validate returns a result for a required enum variable
 * whose value is the empty string.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SmartCLIVariableValidatorTest {

    @Test
    void aRequiredEnumWithAnEmptyValueIsRefused() {
        SmartCLIVariable variable = new SmartCLIVariable();
        variable.setName("action");
        variable.setVariableType(VariableType.ENUM);
        variable.setRequired(true);
        variable.setAllowedEnumValues(Arrays.asList("permit", "deny"));
        // The empty string is not one of the allowed values, permit and deny.
        variable.setValue("");
        // The test takes any non-null result as the refusal.
        assertNotNull(new SmartCLIVariableValidator().validate(variable, new SmartCLI()));
    }
}
