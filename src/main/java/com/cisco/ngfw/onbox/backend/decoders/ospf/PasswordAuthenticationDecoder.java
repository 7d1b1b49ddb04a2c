package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.PasswordAuthentication;

import org.springframework.stereotype.Component;

// There is more than one possibility.  One that uses password only (this class) and another one that
// uses a more complex model ("key" from the drop down list).
@Component
public class PasswordAuthenticationDecoder extends BaseDecoder<PasswordAuthentication> {

    @Override
    public void decode(PasswordAuthentication entity, SmartCLIWriter writer){
        // The one key feeds both the interface and the virtual-link authentication; a null entity
        // throws.
        writer.setValue("/ospfAuthKey","key", entity.getAuthKey());
        writer.setValue("/virtualLinkAuthKey","key", entity.getAuthKey());
    }
}
