package com.cisco.ngfw.onbox.cli.deltagen.commands.ipprefix;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixEntry;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixListBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Generates the delta CLI lines for an IPv4 or IPv6 prefix list by comparing
 * the deployingObject against the deployedObject.
 * If it's a create operation, generate all the prefix entry creation CLIs.
 * If it's a delete operation, generate the prefix list removal CLI.
 * If it's an edit operation, sync the prefix entries.
 */
public abstract class IPPrefixCliBase<T extends IPPrefixListBase> extends GenericDeployingObjectCli<T> {

	/**
	 * Shared by every instance and subclass, so log lines carry IPPrefixCliBase as their source.
	 */
	private static Logger logger = LoggerFactory.getLogger(IPPrefixCliBase.class);
	private static final String RAW_LINE_FORMAT = "%s ge %d le %d";
	private static final String RAW_LINE_FORMAT_NO_GE = "%s le %d";
	private static final String RAW_LINE_FORMAT_NO_LE = "%s ge %d";
	private static final String RAW_LINE_FORMAT_NO_GE_LE = "%s";
	/**
	 * The trailing space is part of the token, so the substring after it is the rest of the raw
	 * line.
	 */
	private static final String PERMIT_SPACE = "permit ";
	private static final String DENY_SPACE = "deny ";
	
	@Override
	public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
		// Runs before any branch so that entry order is restored before the maps are built from
		// it.
		restoreNestedEntityOrders();
		// generate the CliLines for deployingObject IPV4PrefixList/IPV6PrefixList
		if(deployingAction == ActionType.CREATE) {
			generateCreateCliLines(deltaCliRuntime);
		} else if(deployingAction == ActionType.DEL) {
			generateDeleteCliLines(deltaCliRuntime);
		} else if(deployingAction == ActionType.EDIT) {
			generateEditCliLines(deltaCliRuntime);
		} else {
			// Any other action produces no CLI lines at all; it is only logged.
			logger.error("Invalid deployingAction {}, deployingObject is {}, deployedObject is {}",
					deployingAction, deployingObject, deployedObject);
		}
	}
	
	protected void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime) {
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		// The deploying map skips duplicate sequences and duplicate values, so dropped entries are
		// never inserted.
		LinkedHashMap<Long, String> seqToRawLineMap = generateSequenceToRawLineMap(deployingObject);
		// the entries keep their insertion order because of the LinkedHashMap
		for(Long seq : seqToRawLineMap.keySet()) {
			String rawLine = seqToRawLineMap.get(seq);
			String line = getFullInsertLine(deployingObject.getName(), seq, rawLine);
			cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
		}	
	}
	
	protected void generateDeleteCliLines(DeltaCliRuntime deltaCliRuntime) {
		// One removal of the whole list is enough; its entries are not removed one by one.
		String line = getDeleteListLine(deployedObject.getName());
		deltaCliRuntime.getCliLines().add(new CliLine(0, line, CommandType.REMOVE_FILTER_ENTRY));
	}
	
	private void generateEditCliLines(DeltaCliRuntime deltaCliRuntime) {
		// If the deployingObject prefix list's name is same with the deployedObject's name
		// we need to sync each entry
		if(equalStrings(deployingObject.getName(), deployedObject.getName(), false)) {
			diffCliLinesForEdit(deltaCliRuntime);
		} else {
			// The names differ, so delete the deployed prefix list and create the deploying one.
			generateDeleteCliLines(deltaCliRuntime); // delete the current IPV[46]PrefixList instance
			generateCreateCliLines(deltaCliRuntime); // create the deployingObject IPV[46]PrefixList instance
		}
	}
	
	protected LinkedHashMap<Long, String> generateSequenceToRawLineMap(T ipPrefixList) {
		Set<String> rawLines = new HashSet<String>();
		// entries need to keep their natural order
		LinkedHashMap<Long, String> seqToRawLineMap = new LinkedHashMap<Long, String>();
		for(IPPrefixEntry entry : ipPrefixList.getEntries()) {
			Long seq = entry.getSequence();
			if(seqToRawLineMap.containsKey(seq)) {
				// Sequence number should be unique in one fixed IPV[46]PrefixList
				logger.error("Duplicate sequence number {} found in prefix-list {}", seq, ipPrefixList.toString());
				continue;
			}
			Integer minLen = entry.getMinPrefixLength();
			Integer maxLen = entry.getMaxPrefixLength();
			String rawLine = null;
			// A null length leaves its ge or le clause out, so a missing length never prints as
			// "null".
			if(minLen == null && maxLen == null) {
				rawLine = String.format(RAW_LINE_FORMAT_NO_GE_LE, entry.getIpAddress());
			} else if(minLen == null) {
				rawLine = String.format(RAW_LINE_FORMAT_NO_GE, entry.getIpAddress(), maxLen);
			} else if(maxLen == null) {
				rawLine = String.format(RAW_LINE_FORMAT_NO_LE, entry.getIpAddress(), minLen);
			} else {
				rawLine = String.format(RAW_LINE_FORMAT, entry.getIpAddress(), minLen, maxLen);
			}
			// prefix-list entries can't have exactly the same values (i.e. ipAddress/prefixLength + ge + le)
			if(rawLines.contains(rawLine)) {
				// if the value of rawLine is equal to an existing entry in current IPV[46]Prefixlist 
				logger.error("Duplicate entry value '{}' is found in prefix-list {}", rawLine, ipPrefixList.toString());
				continue;
			}
			rawLines.add(rawLine);
			// The action token goes in the map value, so a change of action alone counts as a
			// changed line.
			seqToRawLineMap.put(seq, entry.getAction().getCommandToken() + " " + rawLine);
		}
		return seqToRawLineMap;
	}
	
	protected void diffCliLinesForEdit(DeltaCliRuntime deltaCliRuntime) {
		// map deployingObject sequences to their raw lines
		LinkedHashMap<Long, String> seqToRawLineMapDeploying = generateSequenceToRawLineMap(deployingObject);
		// map deployedObject sequences to their raw lines
		LinkedHashMap<Long, String> seqToRawLineMapDeployed = generateSequenceToRawLineMap(deployedObject);
		// Each sequence ends up in at most one of the delete, insert or same lists.
		List<Long> deleteSeqs = new ArrayList<Long>(seqToRawLineMapDeployed.size());
		List<Long> insertSeqs = new ArrayList<Long>(seqToRawLineMapDeploying.size());
		List<Long> sameSeqs = new ArrayList<Long>(seqToRawLineMapDeploying.size());
		// traverse the deployedObject entries and compare against deployingObject entries
		// delete all entries that do not exactly exist in deployingObject, and the sequence number
		// couldn't be editted if its corresponding raw entry already exists in the other sequence.
		// e.g. deployingObjet seq-to-rawline: {1->rawline_1, 5->rawline_5}
		// deployedObject seq-to-rawline: {1->rawline_1, 6->rawline_5}
		// then we need to delete the '6->rawline_5' entry to avoid conflict, instead of editting entry sequence 
		for(Long seq : seqToRawLineMapDeployed.keySet()) {
			if(seqToRawLineMapDeploying.containsKey(seq)) {
				if(seqToRawLineMapDeploying.get(seq).equals(seqToRawLineMapDeployed.get(seq))) {
					// if exact same raw line is found in both deployingObject and deployedObject set,
					// nothing to do, just keep the same
					sameSeqs.add(seq);
				} else {
					// if the same sequence number has different entity in both sets, mark it as deleting
					deleteSeqs.add(seq);
				}
			} else {
				// the sequence doesn't exist in deployingObject, delete it
				deleteSeqs.add(seq);
			}
		}
		// A sequence whose line changed is deleted in the first loop and re-inserted here at the
		// same number.
		for(Long seq : seqToRawLineMapDeploying.keySet()) {
			if(seqToRawLineMapDeployed.containsKey(seq)) {
				// If the sequence already exists in deployedObject IPV[46]PrefixExpression set,
				// and the raw line is changed, then we should delete and re-insert this entry
				if(!seqToRawLineMapDeploying.get(seq).equals(seqToRawLineMapDeployed.get(seq))) {
					insertSeqs.add(seq);
				}
				// else since the deployingObject and deployedObject already have same entry, just do nohting.
			} else {
				// If the sequence entity doesn't exist in current IPV[46]PrefixEntry set,
				// just re-insert this entry
				insertSeqs.add(seq);
			}
		}
		// At least one unchanged entry stays in the list the whole time, so deletes can run before
		// inserts without emptying it.
		if(sameSeqs.size() > 0) {
			// Case1: there are still some unchanged entries in the two sequence sets, update entries by
			// deleting the entries with seqs in deleteSeqs list and inserting the entries with seqs in insertSeqs list.
			simpleDeleteAndInsertEntries(deltaCliRuntime, seqToRawLineMapDeploying, seqToRawLineMapDeployed, deleteSeqs, insertSeqs);
		} else {
			// Case2: all entries in the conflict entries of two sequences sets, should check their sequence numbers
			// before deleting and inserting IPV[46]PrefixEntry
			complexDeleteAndInsertEntries(deltaCliRuntime, seqToRawLineMapDeploying, seqToRawLineMapDeployed);
		}
	}
	
	/**
	 * All deletes are emitted before all inserts, which frees a changed sequence before it is
	 * reused.
	 */
	protected void simpleDeleteAndInsertEntries(DeltaCliRuntime deltaCliRuntime,
			LinkedHashMap<Long, String> seqToRawLineMapDeploying, LinkedHashMap<Long, String> seqToRawLineMapDeployed,
			List<Long> deleteSeqs, List<Long> insertSeqs) {
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		// If the deleting sequence exists in deployedObject IPV[46]PrefixEntry set, delete it
		for(Long seq : deleteSeqs) {
			String rawLine = seqToRawLineMapDeployed.get(seq);
			String line = getFullRemoveLine(deployedObject.getName(), seq, rawLine);
			cliLines.add(new CliLine(0, line, CommandType.REMOVE_FILTER_ENTRY));
		}
		// If the inserting sequence entity doesn't exist in current IPV[46]PrefixEntry set, insert it
		for(Long seq : insertSeqs) {
			String rawLine = seqToRawLineMapDeploying.get(seq);
			String line = getFullInsertLine(deployingObject.getName(), seq, rawLine);
			cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
		}
	}
	
	private void complexDeleteAndInsertEntries(DeltaCliRuntime deltaCliRuntime,
			LinkedHashMap<Long, String> seqToRawLineMapDeploying, LinkedHashMap<Long, String> seqToRawLineMapDeployed) {
		// Scan the deployedObject sequence to raw lines mapping to find a sequence
		// that doesn't conflict with deployingObject's sequences or raw values.
		// That entry is kept while all other entries are replaced, and removed last.
		Long nonConflictSeqDeployed = null;
		// The kept entry must differ from every deploying entry in both sequence and value, so the
		// inserts cannot clash with it.
		for(Long seq : seqToRawLineMapDeployed.keySet()) {
			String rawLine = seqToRawLineMapDeployed.get(seq);
			if(!seqToRawLineMapDeploying.containsKey(seq)
					&& !seqToRawLineMapDeploying.values().contains(rawLine)) {
				nonConflictSeqDeployed = seq;
				break;
			}
		}
		// Every deployed entry clashes with some deploying sequence or value. An empty deployed
		// map also lands here.
		if(nonConflictSeqDeployed == null) {
			if(seqToRawLineMapDeployed.isEmpty()) {
				// nothing is deployed yet: just insert all deploying entries
				generateCreateCliLines(deltaCliRuntime);
			} else if(seqToRawLineMapDeploying.size() == 1 && seqToRawLineMapDeployed.size() == 1) {
				// a single entry on each side: replace it through a temporary entry
				replaceSequenceWithSingleRawLine( deltaCliRuntime, seqToRawLineMapDeploying, seqToRawLineMapDeployed);
			} else {	
				// every entry conflicts: replace all entries around one kept conflicting entry
				allConflictDeleteAndInsertEntries(deltaCliRuntime, seqToRawLineMapDeploying, seqToRawLineMapDeployed);
			}
			return;
		}
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		// Remove all deployedObject entries except the non-conflict one
		for(Long seq : seqToRawLineMapDeployed.keySet()) {
			// Sequences are compared by intValue, so two longs that differ only above 32 bits
			// count as equal.
			if(seq.intValue() == nonConflictSeqDeployed.intValue()) {
				continue;
			}
			String rawLine = seqToRawLineMapDeployed.get(seq);
			String line = getFullRemoveLine(deployedObject.getName(), seq, rawLine);
			cliLines.add(new CliLine(0, line, CommandType.REMOVE_FILTER_ENTRY));
		}
		// Insert all entries of deployingObject into deployedObject
		for(Long seq : seqToRawLineMapDeploying.keySet()) {
			String rawLine = seqToRawLineMapDeploying.get(seq);
			String line = getFullInsertLine(deployingObject.getName(), seq, rawLine);
			cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
		}
		// Finally remove the kept non-conflict entry
		String rawLine = seqToRawLineMapDeployed.get(nonConflictSeqDeployed);
		String line = getFullRemoveLine(deployedObject.getName(), nonConflictSeqDeployed, rawLine);
		cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
	}

	private void replaceSequenceWithSingleRawLine(DeltaCliRuntime deltaCliRuntime,
			LinkedHashMap<Long, String> seqToRawLineMapDeploying,
			LinkedHashMap<Long, String> seqToRawLineMapDeployed) {
		// Only reached when each map holds exactly one entry.
		long seqDeployed = seqToRawLineMapDeployed.keySet().iterator().next();
		long seqDeploying = seqToRawLineMapDeploying.keySet().iterator().next();
		String deployingRawLine = seqToRawLineMapDeploying.get(seqDeploying);
		String deployedRawLine = seqToRawLineMapDeployed.get(seqDeployed);
		long bigSeq = seqDeployed > seqDeploying ? seqDeployed : seqDeploying;
		long smallSeq = seqDeployed > seqDeploying ? seqDeploying : seqDeployed;	
		// A temporary entry is inserted at a sequence different from both entries, with the
		// deploying raw line's action token switched, so the list is never empty while the
		// deployed entry is replaced.
		long tmpSeq = -1;
		String tmpRawLine = null;
		// Example: seqs 5 and 6 give tmpSeq 4; seqs 1 and 2 give 3; seqs 5 and 9 give 6. The
		// result never equals either sequence.
		if(bigSeq - smallSeq == 1) {
			tmpSeq = smallSeq == 1 ? 3 : smallSeq - 1;
		} else {
			tmpSeq = smallSeq + 1;
		}
		// Flipping the action keeps the value but makes the temporary line differ from the
		// deploying one. The else branch assumes the line starts with "deny ".
		if(deployingRawLine.startsWith(PERMIT_SPACE)) {
			tmpRawLine = DENY_SPACE + deployingRawLine.substring(PERMIT_SPACE.length());
		} else {
			tmpRawLine = PERMIT_SPACE + deployingRawLine.substring(DENY_SPACE.length());
		}
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		// insert the temporary entry
		String tmpLine = getFullInsertLine(deployingObject.getName(), tmpSeq, tmpRawLine);
		cliLines.add(new CliLine(0, tmpLine, CommandType.ADD_FILTER_ENTRY));
		// delete the deployed entry
		tmpLine = getFullRemoveLine(deployedObject.getName(), seqDeployed, deployedRawLine);
		cliLines.add(new CliLine(0, tmpLine, CommandType.ADD_FILTER_ENTRY));
		// insert the deploying entry
		tmpLine = getFullInsertLine(deployingObject.getName(), seqDeploying, deployingRawLine);
		cliLines.add(new CliLine(0, tmpLine, CommandType.ADD_FILTER_ENTRY));
		// now remove the temporary entry to complete conflict solving
		tmpLine = getFullRemoveLine(deployedObject.getName(), tmpSeq, tmpRawLine);
		cliLines.add(new CliLine(0, tmpLine, CommandType.ADD_FILTER_ENTRY));
	}

	private void allConflictDeleteAndInsertEntries(DeltaCliRuntime deltaCliRuntime,
			LinkedHashMap<Long, String> seqToRawLineMapDeploying, LinkedHashMap<Long, String> seqToRawLineMapDeployed) {
		// Keep the first deployedObject entry and find the deployingObject entry with the same raw line
		Long conflictSeqDeployed = seqToRawLineMapDeployed.keySet().iterator().next();
		String conflictRawLine = seqToRawLineMapDeployed.get(conflictSeqDeployed);
		// This stays null when no deploying entry has the kept raw line.
		Long conflictSeqDeploying = null;
		for(Long seq : seqToRawLineMapDeploying.keySet()) {
			String rawLine = seqToRawLineMapDeploying.get(seq);
			if(rawLine.equals(conflictRawLine)) {
				conflictSeqDeploying = seq;
				break; // don't need to search more
			}
		}
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		// remove all other deployedObject entries
		for(Long seq : seqToRawLineMapDeployed.keySet()) {
			if(seq.intValue() == conflictSeqDeployed.intValue()) {
				continue;
			}
			String rawLine = seqToRawLineMapDeployed.get(seq);
			String line = getFullRemoveLine(deployedObject.getName(), seq, rawLine);
			cliLines.add(new CliLine(0, line, CommandType.REMOVE_FILTER_ENTRY));
		}
		// insert all other deployingObject entries
		for(Long seq : seqToRawLineMapDeploying.keySet()) {
			if(seq.equals(conflictSeqDeployed)
					|| (conflictSeqDeploying != null && seq.intValue() == conflictSeqDeploying.intValue())) {
				continue;
			}
			String rawLine = seqToRawLineMapDeploying.get(seq);
			String line = getFullInsertLine(deployingObject.getName(), seq, rawLine);
			cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
		}
		// remove the kept conflict element
		String line = getFullRemoveLine(deployedObject.getName(), conflictSeqDeployed, conflictRawLine);
		cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
		// insert the deploying entry that uses the kept sequence, if any
		String keptSeqRawLine = seqToRawLineMapDeploying.get(conflictSeqDeployed);
		if(keptSeqRawLine != null) {
			line = getFullInsertLine(deployingObject.getName(), conflictSeqDeployed, keptSeqRawLine);
			cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
		}
		// insert the deploying side conflict element
		if(conflictSeqDeploying != null) {
			line = getFullInsertLine(deployingObject.getName(), conflictSeqDeploying, conflictRawLine);
			cliLines.add(new CliLine(0, line, CommandType.ADD_FILTER_ENTRY));
		}
	}
	
	public abstract String getDeleteListLine(String prefixName);
	
	/**
	 * The raw line is included so the removal names the exact entry at that sequence.
	 */
	public abstract String getFullRemoveLine(String prefixName, long sequence, String rawLine);
	
	public abstract String getFullInsertLine(String prefixName, long sequence, String rawLine);
	
	public abstract int getDefaultMaxPrefixLength();
}
