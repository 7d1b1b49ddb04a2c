/*
 * Builds the stub-others model with four flags, each set from whether its parameter under
 * /stubOthers holds text.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpStubOthers;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class EigrpStubOthersEncoder extends BaseEncoder<EigrpStubOthers> {
    @Override
    public EigrpStubOthers encode(SmartCLIReader reader) {
        EigrpStubOthers stubOthers = new EigrpStubOthers();
        // isNotBlank makes a flag false for a null, empty or whitespace-only value, so " " leaves
        // connected false while any text sets it true.
        stubOthers.setConnected(StringUtils.isNotBlank(reader.peekValue("/stubOthers","connected-parameter")));
        stubOthers.setRedistributed(StringUtils.isNotBlank(reader.peekValue("/stubOthers","redistributed-parameter")));
        stubOthers.setStaticStub(StringUtils.isNotBlank(reader.peekValue("/stubOthers","static-parameter")));
        stubOthers.setSummary(StringUtils.isNotBlank(reader.peekValue("/stubOthers","summary-parameter")));

        return stubOthers;
    }
}
