/*
 * Writes the log-adjacency-changes state, where null is meaningful: it marks logging disabled and
 * enables /noLogAdjChanges, while a non-null value marks it enabled, enables /logAdjChanges and
 * writes its log type.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.LogAdjacencyChanges;

import org.springframework.stereotype.Component;

@Component
public class LogAdjacencyChangesDecoder extends BaseDecoder<LogAdjacencyChanges> {

    @Override
    public void decode(LogAdjacencyChanges logAdjacencyChanges, SmartCLIWriter writer) {

        if (logAdjacencyChanges == null) {
            writer.setValue("/pseudoLogAdjChanges", "log-state", "disable");
            writer.enable("/noLogAdjChanges");
        } else {
            
            // The log type is set after /logAdjChanges is enabled, on that same path.
            writer.setValue("/pseudoLogAdjChanges", "log-state", "enable");
            writer.enable("/logAdjChanges");
            writer.setValue("/logAdjChanges", "log-type", logAdjacencyChanges.getLogType());            
        }
    }

}
