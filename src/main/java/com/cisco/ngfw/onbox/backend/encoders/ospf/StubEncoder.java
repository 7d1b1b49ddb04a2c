/*
 * Builds stub area options whose noSummary flag is true only when the /stub entry's
 * stub-parameters value is non-blank; a Stub object is always returned.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Stub;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class StubEncoder extends BaseEncoder<Stub> {
    @Override
    public Stub encode(final SmartCLIReader reader) {
        final Stub stub = new Stub();
        stub.setNoSummary(StringUtils.isNotBlank(reader.peekValue("/stub", "stub-parameters")));
        return stub;
    }
}
