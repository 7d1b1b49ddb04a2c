/*
 * Writes AS-path entries one after another as action and regex values on "/aspathAction".
 */
package com.cisco.ngfw.onbox.backend.decoders.aspathlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.aspath.ASPathEntry;

import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ASPathEntryDecoder extends BaseDecoder<ASPathEntry> {
	
	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.decoders.BaseDecoder#decode(com.cisco.ngfw.onbox.models.Entity, com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter)
	 */
	@Override
	public void decode(ASPathEntry asPathEntry, SmartCLIWriter writer) {
		// A null entry is skipped and writes nothing.
		if(asPathEntry != null) {
			writer.setValue("/aspathAction", "action", asPathEntry.getAction());
			writer.setValue("/aspathAction", "regex", asPathEntry.getRegularExpression());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.decoders.BaseDecoder#decode(java.util.List, com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter)
	 */
	@Override
	public void decode(List<ASPathEntry> entitySet, SmartCLIWriter writer) {
		// A null list writes nothing.
		if(entitySet != null) {
			Iterator<ASPathEntry> iterator = entitySet.iterator();
			while(iterator.hasNext()) {
				decode(iterator.next(), writer);
				// duplicateLast is called only between entries, never after the last: three
				// entries give two calls, and one entry gives none.
				if(iterator.hasNext()) {
					writer.duplicateLast("/aspathAction");
				}
			}
		}
	}
}
