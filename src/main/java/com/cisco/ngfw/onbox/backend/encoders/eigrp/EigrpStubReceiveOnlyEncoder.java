/*
 * Builds the receive-only stub model from a single parameter under /stubReceiveOnly.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpStubReceiveOnly;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class EigrpStubReceiveOnlyEncoder extends BaseEncoder<EigrpStubReceiveOnly> {
    @Override
    public EigrpStubReceiveOnly encode(SmartCLIReader reader) {
        EigrpStubReceiveOnly stubReceiveOnly = new EigrpStubReceiveOnly();
        // The flag is true only when the peeked stub-parameters value contains non-whitespace
        // text; null or blank gives false.
        stubReceiveOnly.setReceiveOnly(StringUtils.isNotBlank(reader.peekValue("/stubReceiveOnly","stub-parameters")));

        return stubReceiveOnly;
    }
}
