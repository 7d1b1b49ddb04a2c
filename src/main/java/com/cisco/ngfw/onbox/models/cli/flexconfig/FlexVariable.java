/*
 * Template variable for FlexConfig whose entity value getter is overridden only to add a
 * supported-network-object check; the returned value is unchanged.
 */
package com.cisco.ngfw.onbox.models.cli.flexconfig;

import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.VariableBase;

public class FlexVariable extends VariableBase {

    @Override
    @SupportedNetworkObject(message = "VAL.invalidNetworkSubtypeForFlexPolicy")
    public ConfigEntity getEntityValue() {
        return super.getEntityValue();
    }
}
