/*
 * Sets the list's name as "acl-number" on "/aspathlist", then has the injected entry decoder write
 * the entries.
 */
package com.cisco.ngfw.onbox.backend.decoders.aspathlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Translates ASPathList model into SmartCLI (base path and properties).
 */
@Component
public class ASPathListDecoder extends BaseDecoder<ASPathList> {
	
	private ASPathEntryDecoder asPathEntryDecoder;
	
	@Autowired
	public ASPathListDecoder(ASPathEntryDecoder asPathEntryDecoder) {
		this.asPathEntryDecoder = asPathEntryDecoder;
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.decoders.BaseDecoder#decode(com.cisco.ngfw.onbox.models.Entity, com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter)
	 */
	@Override
	public void decode(ASPathList asPathList, SmartCLIWriter writer) {
		// asPathList is dereferenced without a check, so it must not be null.
		writer.setValue("/aspathlist", "acl-number", asPathList.getName());
		// A null entries list is allowed here because the entry decoder skips it.
		asPathEntryDecoder.decode(asPathList.getEntries(), writer);
	}
}
