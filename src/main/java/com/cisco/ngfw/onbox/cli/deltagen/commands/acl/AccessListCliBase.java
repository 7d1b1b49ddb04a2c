package com.cisco.ngfw.onbox.cli.deltagen.commands.acl;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.cli.deltagen.common.DiffEntry;
import com.cisco.ngfw.onbox.cli.deltagen.common.LCSDiffer;
import com.cisco.ngfw.onbox.models.acl.AccessListBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AccessListCliBase<T extends AccessListBase> extends GenericDeployingObjectCli<T> {
    
    private static Logger logger = LoggerFactory.getLogger(AccessListCliBase.class);
    
    private final static String FULL_RM_LINE_FORMAT = "no access-list %s line %d %s";
    
    private final static String FULL_INSERT_LINE_FORMAT = "access-list %s line %d %s";
    
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime){
        // The deploying and deployed objects must be resolved before anything that reads them.
        // Nested orders are restored before the lines are generated, so both sides are compared in
        // the same order.
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        
        restoreNestedEntityOrders();
        
        if(deployingAction == ActionType.CREATE){
            generateCreateCliLines(deltaCliRuntime);
        }else if(deployingAction == ActionType.DEL){
            generateDeleteCliLines(deltaCliRuntime);
        }else if(deployingAction == ActionType.EDIT){
            generateEditCliLines(deltaCliRuntime);
        }else{
            logger.error("Invalid deployingAction {}, deployingObject is {}, deployedObject is {}",
                        deployingAction, deployingObject, deployedObject);
        }
    }
    
    protected void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime){
        List<String> lines = generateRawAceLines(deployingObject, deltaCliRuntime, true);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        
        for(int i = 0; i < lines.size(); i++){
            /**
             * Remember ACL Line Number starts at 1, so always do i+1, not just i.
             */
            int lineNumber = i + 1;
            String line = getFullInsertLine(deployingObject.getName(), lineNumber, lines.get(i));
            cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
        }
    }
    
    protected void generateDeleteCliLines(DeltaCliRuntime deltaCliRuntime){
        String line = "clear configure access-list " + deployedObject.getName();
        deltaCliRuntime.getCliLines().add(new CliLine(0, line, CommandType.REMOVE_FILTER_ENTRY));
    }
    
    private void generateEditCliLines(DeltaCliRuntime deltaCliRuntime){
        // A changed name cannot be diffed line by line, so the old list is cleared and the new one
        // is written out in full.
        if(equalStrings(deployingObject.getName(), deployedObject.getName(), false)){
            diffCliLinesForEdit(deltaCliRuntime);
        }else{
            generateDeleteCliLines(deltaCliRuntime);
            generateCreateCliLines(deltaCliRuntime);
        }
    }
    
    /**
     * When isForDeploying is true, the lines are built from the new state; when false, from the
     * current device state. The raw lines have no "access-list NAME line N" prefix.
     */
    protected abstract List<String> generateRawAceLines(T accessList, DeltaCliRuntime deltaCliRuntime, boolean isForDeploying);
    
    public String getFullRemoveLine(String aclName, int lineNumber, String rawLine){
        return String.format(FULL_RM_LINE_FORMAT, aclName, lineNumber, rawLine);
    }
    
    public String getFullInsertLine(String aclName, int lineNumber, String rawLine){
        String line = String.format(FULL_INSERT_LINE_FORMAT, aclName, lineNumber, rawLine);
        return line;
    }
    
    protected void diffCliLinesForEdit(DeltaCliRuntime deltaCliRuntime){
        List<String> deployingLines = generateRawAceLines(deployingObject, deltaCliRuntime, true);
        List<String> deployedLines = generateRawAceLines(deployedObject, deltaCliRuntime, false);
        
        LCSDiffer<String> differ = new LCSDiffer<String>(
                deployedLines.toArray(new String[deployedLines.size()]),
                deployingLines.toArray(new String[deployingLines.size()]));
        DiffEntry<String>[] diffEntries = differ.generateDiff();
        
        List<DiffEntry<String>> deleteEntries = new ArrayList<DiffEntry<String>>(diffEntries.length);
        List<DiffEntry<String>> insertEntries = new ArrayList<DiffEntry<String>>(diffEntries.length);
        for(DiffEntry<String> entry : diffEntries){
            if(entry.getAction() == DiffEntry.DiffAction.DELETE){
                deleteEntries.add(entry);
            }else if(entry.getAction() == DiffEntry.DiffAction.INSERT){
                insertEntries.add(entry);
            }
        }
        
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        
        // Both conditions are needed: when the old list is empty, both sizes are 0 and the else
        // branch runs with no deletes. Only reached when every old line is deleted; the new list
        // must have at least one line, because deployingLines.get(0) is read below.
        if(deleteEntries.size() == deployedLines.size() && deleteEntries.size() > 0){
            /**
             * This is the case where all existing old lines being removed.
             * Deleting everything first and then inserting would leave a
             * period where the ACL allows no connection, for example:
             * old config lines: permit ip any any
             * new config lines: permit tcp any any eq echo
             * 
             * Instead the lines are replaced in this order:
             * 1. Delete all old lines except for line 1.
             * 2. If the remaining old line differs from the first new line,
             * insert the first new line at line 1 and then remove the old
             * line, which is now line 2.
             * 3. Insert the other new lines.
             */
            // stop above 0 to not delete the first line.
            for(int i = deployedLines.size()-1; i > 0; i--){
                // Deleting from the bottom up keeps the numbers of the old lines still to be
                // deleted unchanged. With 3 old lines, this removes line 3 and then line 2.
                int lineNumber = i + 1;
                cliLines.add(new CliLine(0,
                                         getFullRemoveLine(deployedObject.getName(), lineNumber, deployedLines.get(i)),
                                         CommandType.REMOVE_FILTER_ENTRY));
            }
            int deployingLinesIndex = 0;
            
            // The first lines are compared without the "access-list ... line N" prefix or the
            // trailing " log..." part, so a new line that differs only in those parts does not
            // replace old line 1.
            String coreDeployedLine = stripCliLine(deployedLines.get(0));
            String coreDeployingLine = stripCliLine(deployingLines.get(0));
            if(!coreDeployedLine.equals(coreDeployingLine)){
                cliLines.add(new CliLine(0,
                                         getFullInsertLine(deployingObject.getName(),
                                                           1,
                                                           deployingLines.get(0)),
                                         CommandType.ADD_FILTER_ENTRY));
                // The insert at line 1 has pushed the old first line down to line 2, so it is
                // removed by that number.
                cliLines.add(new CliLine(0,
                                         getFullRemoveLine(deployedObject.getName(),
                                                           2,
                                                           deployedLines.get(0)),
                                         CommandType.ADD_FILTER_ENTRY));
                // New line 0 is already in place, so the loop below starts with new line 1.
                deployingLinesIndex++;
            }
            // If the first lines matched, the index is still 0, so new line 0 is inserted at line
            // 1 above the kept old line.
            for(; deployingLinesIndex < deployingLines.size(); deployingLinesIndex++){
                int lineNumber = deployingLinesIndex + 1;
                String line = getFullInsertLine(deployingObject.getName(), lineNumber, deployingLines.get(deployingLinesIndex));
                cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
            }
        }else{
            /**
             * it is more safe to do deletes first, then inserts. For example
             * old config line:
             *  access-list ACL-INSIDE extended permit ip any any
             * new config line:
             *  access-list ACL-INSIDE extended permit tcp any any eq echo
             *  access-list ACL-INSIDE extended permit ip any any
             * If we were to do inserts first, then delete, it is possible to
             * break an existing connection.
             */
            for(int i = deleteEntries.size()-1; i >= 0; i--){//backward deletion
                DiffEntry<String> entry = deleteEntries.get(i);
                /*
                 * Remember ACL Line Number starts at 1, so always do i+1, not just i.
                 */
                int lineNumber = entry.getIndexInOldArray() + 1;
                
                String deleteLine = getFullRemoveLine(deployedObject.getName(), lineNumber, entry.getValue());
                cliLines.add(new CliLine(0, deleteLine, CommandType.REMOVE_FILTER_ENTRY));
            }
            
            /*
             * Remember ACL Line Number starts at 1, so always do i+1, not just i.
             */
            for(DiffEntry<String> entry : insertEntries){
                // The inserts go in the order of the new lines, and each uses its final position
                // in the new list. Once all deletes are done, the earlier inserts and the kept
                // lines fill the slots above it. For example, new line indexes 0 and 2 with one
                // kept line go to lines 1 and 3.
                int lineNumber = entry.getIndexInNewArray() + 1;
                String line = getFullInsertLine(deployingObject.getName(), lineNumber, entry.getValue());
                cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
            }
        }
    }
    
    /**
     * Strips a leading "access-list ... line N " prefix and a trailing " log..."
     * part, leaving the core of the rule for comparison.
     * 
     * @param line
     * @return
     */
    private String stripCliLine(String line){
        // Everything up to the first "line N " after "access-list" is removed. A line without that
        // shape is left as it is.
        line = line.replaceFirst("^access-list.*line\\s\\d+\\s", "");
        line = line.replaceFirst(" log.*$", "");
        return line;
    }
}
