/*
 * Writes one MD5 key id and key pair into the CLI writer twice, once under the OSPF digest-key
 * qualifier and once under the virtual-link digest-key qualifier. There is no null check, so a
 * null entity throws NullPointerException on the first getter.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.MD5Authentication;

import org.springframework.stereotype.Component;

@Component
public class MD5AuthenticationDecoder  extends BaseDecoder<MD5Authentication> {

    @Override
    public void decode(MD5Authentication entity, SmartCLIWriter writer){
        writer.setValue("/ospfDigestKey","key-id", entity.getMd5KeyId());
        writer.setValue("/ospfDigestKey","key", entity.getMd5Key());

        writer.setValue("/virtualLinkMessageDigestKey","key-id", entity.getMd5KeyId());
        writer.setValue("/virtualLinkMessageDigestKey","key", entity.getMd5Key());
    }
}
