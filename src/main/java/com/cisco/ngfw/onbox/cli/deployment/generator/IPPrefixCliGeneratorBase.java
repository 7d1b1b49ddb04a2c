/*
 * Turns a prefix-list model into ordered device CLI commands that add or remove numbered entries.
 * Subclasses supply the exact command text through three abstract line builders. Creating a list
 * emits one insert per entry, deleting emits one whole-list removal, and renaming deletes the
 * deployed list and then recreates the committed one. An edit that keeps the name reduces both
 * versions to sequence-to-line maps and diffs them. If any sequence is unchanged, only the
 * differing sequences are removed and reinserted; otherwise one deployed entry is held back while
 * the committed entries go in.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixEntry;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixListBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IPPrefixCliGeneratorBase<T extends IPPrefixListBase> extends ConfigEntityCliGenerator<T> {
    private static Logger logger = LoggerFactory.getLogger(IPPrefixCliGeneratorBase.class);

    /**
     * The "ge" value is the minimum prefix length and the "le" value is the maximum; an address a
     * with minimum 16 and maximum 24 gives "a ge 16 le 24".
     */
    private static final String RAW_LINE_FORMAT = "%s ge %d le %d";
    private static final String RAW_LINE_FORMAT_NO_GE = "%s le %d";
    private static final String RAW_LINE_FORMAT_NO_LE = "%s ge %d";
    private static final String RAW_LINE_FORMAT_NO_GE_LE = "%s";
    /**
     * Only replaceSequenceWithSingleRawLine uses these two prefixes, to flip the action at the
     * start of a full entry line.
     */
    private static final String PERMIT_SPACE = "permit ";
    private static final String DENY_SPACE = "deny ";

    /**
     * Emits one ADD_FILTER_ENTRY per mapped sequence, in the order of the model's entries, because
     * the map is a LinkedHashMap; entries dropped as duplicates produce no command.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(T committedObject, DeltaGenContext context) {
        Map<Long, String> ipPrefixToCommand = generateIpPrefixToCommand(committedObject);
        return ipPrefixToCommand.entrySet().stream().map(entry ->
                CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY,
                        getFullInsertLine(committedObject.getName(), entry.getKey(), entry.getValue()))
        ).collect(Collectors.toList());
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(T committedObject, T deployedObject, DeltaGenContext context) {
        // A rename can't be patched entry by entry, so the deployed list is removed under its old
        // name before the committed list is built under the new one.
        if (StringUtils.equals(committedObject.getName(), deployedObject.getName())) {
            return diffCliLinesForEdit(committedObject, deployedObject);
        } else {
            return concatCommands(generateDeleteCliCommands(deployedObject, context),
                    generateCreateCliCommands(committedObject, context));
        }
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(T deployedObject, DeltaGenContext context) {
        // Removes the whole list by name in one command instead of removing each entry.
        return Collections.singletonList(
                CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_FILTER_ENTRY,
                    getDeleteListLine(deployedObject.getName())));
    }

    /**
     * The rawLine passed to these builders is the action token plus the raw line, for example
     * "permit a le 24", exactly as stored in the sequence map.
     */
    abstract String getDeleteListLine(String prefixName);

    abstract String getFullRemoveLine(String prefixName, long sequence, String rawLine);

    abstract String getFullInsertLine(String prefixName, long sequence, String rawLine);

    /**
     * Maps each sequence to "action rawLine" in entry order, so an empty entry list gives an empty
     * map. When a sequence repeats, the first entry wins and later ones are logged and skipped.
     */
    private Map<Long, String> generateIpPrefixToCommand(T ipPrefixes) {
        Set<String> rawLines = new HashSet<>();
        Map<Long, String> ipPrefixToCommand = new LinkedHashMap<>();
        for (IPPrefixEntry entry : ipPrefixes.getEntries()) {
            Long seq = entry.getSequence();
            if (ipPrefixToCommand.containsKey(seq)) {
                logger.error("Duplicate sequence number {} found in prefix-list {}", seq, ipPrefixes.toString());
                continue;
            }
            Integer minLen = entry.getMinPrefixLength();
            Integer maxLen = entry.getMaxPrefixLength();
            String rawLine = null;
            // Only the bounds that are set are written: with no minimum and a maximum of 24 the
            // line is "a le 24", and with neither bound it is just the address.
            if (minLen == null && maxLen == null) {
                rawLine = String.format(RAW_LINE_FORMAT_NO_GE_LE, entry.getIpAddress());
            } else if (minLen == null) {
                rawLine = String.format(RAW_LINE_FORMAT_NO_GE, entry.getIpAddress(), maxLen);
            } else if (maxLen == null) {
                rawLine = String.format(RAW_LINE_FORMAT_NO_LE, entry.getIpAddress(), minLen);
            } else {
                rawLine = String.format(RAW_LINE_FORMAT, entry.getIpAddress(), minLen, maxLen);
            }
            // This check ignores the action, so "permit a" followed by "deny a" keeps only the
            // permit entry, even at a different sequence.
            if (rawLines.contains(rawLine)) {
                logger.error("Duplicate entry value '{}' is found in prefix-list {}", rawLine, ipPrefixes.toString());
                continue;
            } else {
                rawLines.add(rawLine);
            }
            ipPrefixToCommand.put(seq, entry.getAction().getCommandToken() + " " + rawLine);
        }
        return ipPrefixToCommand;
    }

    /**
     * Sorts every sequence into one of three groups. A sequence that is only deployed, or has a
     * different line, goes to deletes; one that is only committed, or has a different line, goes
     * to inserts; a sequence with an equal line goes to same. For example, deployed {5: permit a,
     * 10: deny b} and committed {5: permit a, 10: permit b, 15: deny c} give same [5], delete [10]
     * and insert [10, 15].
     */
    private List<CliCommand> diffCliLinesForEdit(T committedObject, T deployedObject) {
        Map<Long, String> ipPrefixToCommandForCommittedObject = generateIpPrefixToCommand(committedObject);
        Map<Long, String> ipPrefixToCommandForDeployedObject = generateIpPrefixToCommand(deployedObject);
        List<Long> deleteSeqs = new ArrayList<>(ipPrefixToCommandForDeployedObject.size());
        List<Long> insertSeqs = new ArrayList<>(ipPrefixToCommandForCommittedObject.size());
        List<Long> sameSeqs = new ArrayList<>(ipPrefixToCommandForCommittedObject.size());
        for (Long seq : ipPrefixToCommandForDeployedObject.keySet()) {
            if (ipPrefixToCommandForCommittedObject.containsKey(seq)) {
                if (ipPrefixToCommandForCommittedObject.get(seq).equals(ipPrefixToCommandForDeployedObject.get(seq))) {
                    sameSeqs.add(seq);
                } else {
                    deleteSeqs.add(seq);
                }
            } else {
                deleteSeqs.add(seq);
            }
        }
        for (Long seq : ipPrefixToCommandForCommittedObject.keySet()) {
            if (ipPrefixToCommandForDeployedObject.containsKey(seq)) {
                if (!ipPrefixToCommandForCommittedObject.get(seq).equals(ipPrefixToCommandForDeployedObject.get(seq))) {
                    insertSeqs.add(seq);
                }
            } else {
                insertSeqs.add(seq);
            }
        }

        // If at least one entry survives unchanged, plain removals and inserts are enough; if none
        // does, every deployed entry differs and the ordered complex path runs.
        if (sameSeqs.size() > 0) {
            return simpleDeleteAndInsertEntries(committedObject, deployedObject,
                    ipPrefixToCommandForCommittedObject, ipPrefixToCommandForDeployedObject,
                    deleteSeqs, insertSeqs);
        } else {
            return complexDeleteAndInsertEntries(committedObject, deployedObject,
                    ipPrefixToCommandForCommittedObject, ipPrefixToCommandForDeployedObject);
        }
    }

    /**
     * Issues every removal before any insert, each group in list order, so a changed sequence is
     * first removed with its old line and then inserted with its new one.
     */
    private List<CliCommand> simpleDeleteAndInsertEntries(
            T committedObject, T deployedObject,
            Map<Long, String> ipPrefixToCommandForCommittedObject,
            Map<Long, String> ipPrefixToCommandForDeployedObject,
            List<Long> deleteSeqs,
            List<Long> insertSeqs) {
        List<CliCommand> cliCommands = new ArrayList<>();
        for (Long seq : deleteSeqs) {
            String rawLine = ipPrefixToCommandForDeployedObject.get(seq);
            String line = getFullRemoveLine(deployedObject.getName(), seq, rawLine);
            cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_FILTER_ENTRY, line));
        }
        for (Long seq : insertSeqs) {
            String rawLine = ipPrefixToCommandForCommittedObject.get(seq);
            String line = getFullInsertLine(committedObject.getName(), seq, rawLine);
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        }
        return cliCommands;
    }

    private List<CliCommand> complexDeleteAndInsertEntries(
            T committedObject, T deployedObject,
            Map<Long, String> ipPrefixToCommandForCommittedObject,
            Map<Long, String> ipPrefixToCommandForDeployedObject) {
        // find a deployed seq with non conflict raw line: the sequence doesn't exist in committed object, and its raw line also doesn't exist in committed object
        Long nonConflictSeqDeployed = null;
        // The spare is the first deployed entry whose sequence is not used in the committed map
        // and whose full line is not any committed value. With deployed {10: permit a, 20: permit
        // b} and committed {20: permit a}, 10 fails because its line is committed, and 20 fails
        // because its sequence is committed, so no spare exists.
        for (Long seq : ipPrefixToCommandForDeployedObject.keySet()) {
            String rawLine = ipPrefixToCommandForDeployedObject.get(seq);
            if (!ipPrefixToCommandForCommittedObject.containsKey(seq) &&
                    !ipPrefixToCommandForCommittedObject.values().contains(rawLine)) {
                nonConflictSeqDeployed = seq;
                break;
            }
        }
        // if all entries are conflict
        // 1. if only one entry in each side, no matter it's conflict or not, we can pick arbitrary 2 garbage sequences
        // 2. if multiple entries are in at least one side, we need find a deployed line as spare object
        if (nonConflictSeqDeployed == null) {
            // With exactly one entry on each side, a temporary entry stands in instead of a spare.
            if (ipPrefixToCommandForCommittedObject.size() == 1 && ipPrefixToCommandForDeployedObject.size() == 1) {
                return replaceSequenceWithSingleRawLine(committedObject, deployedObject,
                        ipPrefixToCommandForCommittedObject, ipPrefixToCommandForDeployedObject);
            } else {
                return allConflictDeleteAndInsertEntries(committedObject, deployedObject,
                        ipPrefixToCommandForCommittedObject, ipPrefixToCommandForDeployedObject);
            }
        }
        // Abandon the existing lines in deployed object and use the 'spare' entry
        // to add new lines from committed object first.

        List<CliCommand> cliCommands = new ArrayList<>();
        // The spare stays in place while every other deployed entry is removed and every committed
        // entry is inserted. Its sequence and line both differ from all committed entries, so
        // these inserts can't collide with it, and it is removed last.
        for (Long seq : ipPrefixToCommandForDeployedObject.keySet()) {
            if (seq.intValue() == nonConflictSeqDeployed.intValue()) continue;
            String rawLine = ipPrefixToCommandForDeployedObject.get(seq);
            String line = getFullRemoveLine(deployedObject.getName(), seq, rawLine);
            cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_FILTER_ENTRY, line));
        }

        for (Long seq : ipPrefixToCommandForCommittedObject.keySet()) {
            String rawLine = ipPrefixToCommandForCommittedObject.get(seq);
            String line = getFullInsertLine(committedObject.getName(), seq, rawLine);
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        }
        String rawLine = ipPrefixToCommandForDeployedObject.get(nonConflictSeqDeployed);
        String line = getFullRemoveLine(deployedObject.getName(), nonConflictSeqDeployed, rawLine);
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));

        return cliCommands;
    }

    private List<CliCommand> replaceSequenceWithSingleRawLine(
            T committedObject, T deployedObject,
            Map<Long, String> ipPrefixToCommandForCommittedObject,
            Map<Long, String> ipPrefixToCommandForDeployedObject) {
        // Each map holds exactly one entry here, so the first key is the only key.
        long seqDeployed = ipPrefixToCommandForDeployedObject.keySet().iterator().next();
        long seqDeploying = ipPrefixToCommandForCommittedObject.keySet().iterator().next();
        String deployingRawLine = ipPrefixToCommandForCommittedObject.get(seqDeploying);
        String deployedRawLine = ipPrefixToCommandForDeployedObject.get(seqDeployed);
        long bigSeq = (seqDeployed > seqDeploying) ? seqDeployed : seqDeploying;
        long smallSeq = (seqDeployed > seqDeploying) ? seqDeploying : seqDeployed;
        long tmpSeq = -1;
        // generate a garbage sequence first
        if (bigSeq - smallSeq == 1) {
            tmpSeq = (smallSeq == 1) ? 3 : smallSeq - 1;
        } else {
            tmpSeq = smallSeq + 1;
        }
        // generate a garbage raw line to avoid conflict
        String tmpRawLine = deployingRawLine.startsWith(PERMIT_SPACE) ?
            DENY_SPACE + deployingRawLine.substring(PERMIT_SPACE.length()) :
            PERMIT_SPACE + deployingRawLine.substring(DENY_SPACE.length());
        // The commands run in this order: add the temporary entry, remove the deployed one, add
        // the committed one, then remove the temporary one.
        List<CliCommand> cliCommands = new ArrayList<>();
        String tmpLine = getFullInsertLine(committedObject.getName(), tmpSeq, tmpRawLine);
        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, tmpLine));
        tmpLine = getFullRemoveLine(deployedObject.getName(), seqDeployed, deployedRawLine);
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, tmpLine));
        tmpLine = getFullInsertLine(committedObject.getName(), seqDeploying, deployingRawLine);
        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, tmpLine));
        tmpLine = getFullRemoveLine(deployedObject.getName(), tmpSeq, tmpRawLine);
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, tmpLine));
        return cliCommands;
    }

    private List<CliCommand> allConflictDeleteAndInsertEntries(
            T committedObject, T deployedObject,
            Map<Long, String> ipPrefixToCommandForCommittedObject,
            Map<Long, String> ipPrefixToCommandForDeployedObject) {
        // Holds back the first deployed entry and looks for a committed sequence that carries the
        // same full line.
        Long conflictSeqDeployed = ipPrefixToCommandForDeployedObject.keySet().iterator().next();
        String conflictRawLine = ipPrefixToCommandForDeployedObject.get(conflictSeqDeployed);
        Long conflictSeqDeploying = null;
        for (Long seq : ipPrefixToCommandForCommittedObject.keySet()) {
            String rawLine = ipPrefixToCommandForCommittedObject.get(seq);
            // If no committed line matches, conflictSeqDeploying stays null.
            if (rawLine.equals(conflictRawLine)) {
                conflictSeqDeploying = seq;
                break;
            }
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        // Removes every deployed entry except the held one.
        for (Long seq : ipPrefixToCommandForDeployedObject.keySet()) {
            if (seq.intValue() == conflictSeqDeployed.intValue()) continue;
            String rawLine = ipPrefixToCommandForDeployedObject.get(seq);
            String line = getFullRemoveLine(deployedObject.getName(), seq, rawLine);
            cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_FILTER_ENTRY, line));
        }
        // These committed inserts are placed while the held entry still exists.
        for (Long seq : ipPrefixToCommandForCommittedObject.keySet()) {
            // The committed entries with the held line or at the held sequence are left out here
            // and inserted only after the held one is removed.
            if (seq.equals(conflictSeqDeploying) || seq.equals(conflictSeqDeployed)) continue;
            String rawLine = ipPrefixToCommandForCommittedObject.get(seq);
            String line = getFullInsertLine(committedObject.getName(), seq, rawLine);
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        }
        // Removes the held entry, then inserts its line at the committed sequence and any committed
        // line at the held sequence.
        String line = getFullRemoveLine(deployedObject.getName(), conflictSeqDeployed, conflictRawLine);
        // The held line is re-added at its committed sequence only when some committed entry
        // carries it.
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        if (conflictSeqDeploying != null) {
            line = getFullInsertLine(committedObject.getName(), conflictSeqDeploying, conflictRawLine);
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        }
        // A committed entry that reuses the held sequence can only go in after the held entry is
        // gone, so it is inserted last.
        String heldSeqRawLine = ipPrefixToCommandForCommittedObject.get(conflictSeqDeployed);
        if (heldSeqRawLine != null) {
            line = getFullInsertLine(committedObject.getName(), conflictSeqDeployed, heldSeqRawLine);
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        }
        return cliCommands;
    }
}
