/*
 * Turns a SmartCLI's ordered Line list into a tree of blocks, validating it along the way. Each
 * line nests under the nearest earlier line whose level is exactly one lower, and the checks cover
 * comments, blank lines, levels and exit commands. parseLines builds and checks the tree.
 * collectEnabledBlocksForCli then keeps only enabled blocks and prunes disabled subtrees, giving
 * the forward command list. collectEnabledBlocksForNegateCli instead reorders the enabled peers
 * for the negate lines. Both entry points reparse on every call and report problems as
 * InvalidSmartLineException, which carries the offending line position and whether the negate line
 * was at fault.
 */
package com.cisco.ngfw.onbox.backend.cli.smartcli;

import com.cisco.ngfw.onbox.backend.cli.flexconfig.FlexConfigLineParser;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean whose scope annotation asks for a class-based proxy; all parsing
 * state lives in local variables, so calls share no data through the instance.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartCliLineParser {
    private static Logger logger = LoggerFactory.getLogger(SmartCliLineParser.class);

    private static final String EXIT = "exit";
    private static final String QUIT = "quit";
    private static final String ERROR_FMT = "SmartCLI {} has invalid line: {}";

    /**
     * Matches only a whole command of exit or quit, ignoring surrounding whitespace and case: "
     * Quit " is true, while "exit now" and null are false. It is applied both to head CLI lines
     * and to negate lines.
     */
    public static boolean isExitCommand(String cmd) {

        return cmd != null && (EXIT.equalsIgnoreCase(cmd.trim()) || QUIT.equalsIgnoreCase(cmd.trim()));
    }

    /**
     * Go through {@link Line} list and collect all enabled CLI blocks.
     * All CLI blocks that are disabled will not be included in returned list.
     * The lines for a sub-block will not be included if parent block is disabled.
     * @throws InvalidSmartLineException if any block line is invalid. See {@link #parseLines} for details.
     */
    public List<SmartLineBlock> collectEnabledBlocksForCli(SmartCLI smartCli) throws InvalidSmartLineException {
        // Only top-level enabled blocks are gathered here; collectEnabledBlocksFromBlock prunes
        // their descendants in place, so each returned block carries a tree of enabled blocks
        // only. A disabled top-level block is dropped with its whole subtree, even where its
        // children are enabled.
        List<SmartLineBlock> enabledBlocks = new ArrayList<>();
        List<SmartLineBlock> lineBlocks = parseLines(smartCli);

        for (SmartLineBlock lineBlock : lineBlocks) {
            if (lineBlock.isEnabled()) {
                enabledBlocks.add(lineBlock);
                collectEnabledBlocksFromBlock(lineBlock);
            }
        }

        // it is invalid if it has no enabled line, or last line is comment if we have some enabled lines
        if (enabledBlocks.isEmpty() || FlexConfigLineParser
                .isLinaCommentLine(enabledBlocks.get(enabledBlocks.size() - 1).getHeadLine().getCliLine())) {
            // parseLines keeps comment blocks only ahead of the first command, so a trailing
            // comment block means every enabled block is a comment. The index -1 marks a problem
            // with the list as a whole, and false marks it as a CLI-side problem.
            String msg = "No CLI-line is found after removing disabled or blank CLI blocks";
            logger.error(ERROR_FMT, smartCli.getName(), msg);
            throw new InvalidSmartLineException(msg, -1, false);
        }

        return enabledBlocks;
    }

    /**
     * Rebuilds the child list in place. The copy is taken first because the live list is cleared
     * and refilled in its original order with only the enabled children, recursing into each child
     * it keeps. A disabled child goes away with all its descendants, which are never visited. Leaf
     * blocks return at once.
     */
    protected void collectEnabledBlocksFromBlock(SmartLineBlock smartLineBlock) {
        if (smartLineBlock.getChildBlocks().isEmpty()) {
            return;
        }
        // remove disabled blocks
        List<SmartLineBlock> thisChildBlocks = new ArrayList<>(smartLineBlock.getChildBlocks());
        smartLineBlock.getChildBlocks().clear();

        for (SmartLineBlock childBlock : thisChildBlocks) {
            if (childBlock.isEnabled()) {
                smartLineBlock.getChildBlocks().add(childBlock);
                //recursively call for children
                collectEnabledBlocksFromBlock(childBlock);
            }
        }
    }

    /**
     * Go through {@link Line} list and collect all enabled blocks that have a non-blank negate CLI line.
     * Peer blocks are returned in reverse order; comment blocks come first and exit blocks keep
     * their original order at the end of their peer list.
     * @throws InvalidSmartLineException if any block line is invalid. See {@link #parseLines} for details.
     */
    public List<SmartLineBlock> collectEnabledBlocksForNegateCli(SmartCLI smartCli) throws
            InvalidSmartLineException {
        // parseLines validates the whole tree, disabled blocks included, before anything is
        // filtered. The reordering below then drops disabled and negate-blank blocks at every
        // level it visits.
        List<SmartLineBlock> lineBlocks = parseLines(smartCli);
        reversePeerBlocksForNegate(lineBlocks);

        // it is invalid if it has no enabled line, or last line is comment if we have some enabled lines
        if (lineBlocks.isEmpty() || FlexConfigLineParser
                .isLinaCommentLine(lineBlocks.get(lineBlocks.size() - 1).getHeadLine().getNegateCliLine())) {
            // After reordering, comment blocks sit at the front, so a comment as the last block
            // means only comment negate lines survived.
            String msg = "No negate CLI-line is found after removing disabled or blank negate lines";
            logger.error(ERROR_FMT, smartCli.getName(), msg);
            throw new InvalidSmartLineException(msg, -1, true);
        }

        return lineBlocks;
    }

    /**
     * Rewrites the list in place: disabled blocks and blocks with a blank negate line are dropped.
     * What remains is emitted as comment blocks in original order, then ordinary blocks reversed,
     * then exit blocks in original order. For example, enabled peers c1 (comment), A, B, exit
     * become c1, B, A, exit. Only ordinary blocks have their children reordered recursively;
     * comment blocks never get children from parseLines, and exit blocks with children are
     * rejected there.
     */
    private void reversePeerBlocksForNegate(List<SmartLineBlock> blocks) {
        if (blocks.isEmpty()) {
            return;
        }

        List<SmartLineBlock> cmtBlocks = new ArrayList<>(blocks.size());
        List<SmartLineBlock> nonCmtBlocks = new ArrayList<>(blocks.size());

        for (SmartLineBlock block : blocks) {
            if (!block.isEnabled() || StringUtils.isBlank(block.getHeadLine().getNegateCliLine())) {
                continue; // ignore disabled and non-generated lines
            }
            if (FlexConfigLineParser.isLinaCommentLine(block.getHeadLine().getNegateCliLine())) {
                cmtBlocks.add(block);
            } else if (block.isExitCommand()) {
                nonCmtBlocks.add(block);
            } else {
                // Inserting at the front reverses ordinary peers, and an exit appended at the end
                // stays after them because parseLines requires an exit to be the last peer.
                nonCmtBlocks.add(0, block);
                reversePeerBlocksForNegate(block.getChildBlocks());
            }
        }

        // Clearing and refilling the same list object is what lets the recursive call rewrite a
        // parent's child list directly.
        blocks.clear();
        blocks.addAll(cmtBlocks);
        blocks.addAll(nonCmtBlocks);
    }

    /**
     * It parses smartCli.lines into a logical block list.
     * @return a list of parsed hierarchical blocks, or null if smartCli has no lines
     * @throws InvalidSmartLineException if invalid format (indentation or block requirement) on line list
     */
    public List<SmartLineBlock> parseLines(SmartCLI smartCli) throws InvalidSmartLineException {
        Collection<Line> lines = smartCli.getLines();
        if (lines == null) {
            return null;
        }

        List<SmartLineBlock> blocks = new ArrayList<>();
        // Holds the path from the current top-level block down to the most recently added command
        // block. It always has consecutive levels starting at 0, and its top is the reference
        // point for placing the next line.
        List<SmartLineBlock> parentChildStack = new ArrayList<>(10);
        SmartLineBlock block = null;
        // Counts every line in the collection, skipped blank ones included, so exception indexes
        // point at the original position.
        int index = -1;
        // Stays true until the first command line; only comments seen before that point become
        // blocks.
        boolean inCommentMode = true; // during beginning of the list

        for (Line line : lines) {
            index += 1;

            // Negative levels are rejected before any other check.
            if (line.getLevel() < 0) {
                String msg = String
                        .format("At line %d level cannot be %d, line is: %s", index, line.getLevel(), line.getCliLine());
                logger.error(ERROR_FMT, smartCli.getName(), msg);
                throw new InvalidSmartLineException(msg, index, false);
            }

            // A line with both CLI and negate blank is treated as not generated and skipped. A
            // negate line without a CLI line is an error flagged on the negate side.
            if (StringUtils.isBlank(line.getCliLine())) {
                if (StringUtils.isBlank(line.getNegateCliLine())) {
                    continue; //ignore non-generated lines
                }

                String msg = String.format("At line %d CLI line is blank but negateCliline is not: %s", index,
                        line.getNegateCliLine());
                logger.error(ERROR_FMT, smartCli.getName(), msg);
                throw new InvalidSmartLineException(msg, index, true);
            }

            // A comment line's negate must be blank or also a comment, and neither side may be one
            // of the delimiter comments reserved by LinaCliDelimiterUtils.
            if (FlexConfigLineParser.isLinaCommentLine(line.getCliLine())) {
                if (StringUtils.isNotBlank(line.getNegateCliLine()) && !FlexConfigLineParser
                        .isLinaCommentLine(line.getNegateCliLine())) {
                    String msg = String.format("At line %d CLI line is comment but negateCliline is not comment: %s", index,
                            line.getNegateCliLine());
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, index, true);
                }
                if (LinaCliDelimiterUtils.isReservedCmdForDelimiter(line.getCliLine())) {
                    String msg = String
                            .format("Cannot have FDM reserved comment line in CLI line at index %d: %s", index,
                                    line.getCliLine());
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, index, false);
                }
                if (StringUtils.isNotBlank(line.getNegateCliLine()) && LinaCliDelimiterUtils
                        .isReservedCmdForDelimiter(line.getNegateCliLine())) {
                    String msg = String
                            .format("Cannot have FDM reserved comment line in negate CLI line at index %d: %s",
                                    index, line.getNegateCliLine());
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, index, true);
                }

                // Leading comments become top-level blocks and must be at level 0. Comments after
                // the first command get only a debug log and never enter the tree, and they are
                // never pushed on the stack, so they never get children.
                if (inCommentMode) {
                    SmartLineBlock cmtBlock = new SmartLineBlock(line, index);
                    if (cmtBlock.getLevel() != 0) {
                        String msg = String
                                .format("Comment line cannot have non-zero level at index %d: %s", index,
                                        line.getCliLine());
                        logger.error(ERROR_FMT, smartCli.getName(), msg);
                        throw new InvalidSmartLineException(msg, index, false);
                    }
                    blocks.add(cmtBlock);
                } else {
                    logger.debug("Skip comment line in middle of command-block, index={}, line={}", index, line.getCliLine());
                }
                continue;
            }

            // Mirror of the comment rule above: a command line cannot have a comment as its negate
            // line.
            if (StringUtils.isNotBlank(line.getNegateCliLine()) && FlexConfigLineParser
                    .isLinaCommentLine(line.getNegateCliLine())) {
                String msg = String.format("At line %d CLI line is non-comment but negateCliline is comment: %s", index,
                        line.getNegateCliLine());
                logger.error(ERROR_FMT, smartCli.getName(), msg);
                throw new InvalidSmartLineException(msg, index, true);
            }

            block = new SmartLineBlock(line, index);

            // The first command opens the tree, so it must be at level 0; later level-0 lines
            // start new top-level blocks.
            if (inCommentMode) {
                // parsed first non-comment line
                inCommentMode = false;
                if (block.getLevel() > 0) {
                    // the first non-comment line must be at level 0
                    String msg = String
                            .format("The first non-comment line at index %d has non-zero mode: \"%s\"", index,
                                    line.getCliLine());
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, index, false);
                }
            }

            // The stack is empty only before the first command, since every later branch pushes
            // the new block after any popping.
            if (parentChildStack.isEmpty()) { //start the list
                blocks.add(block);
                parentChildStack.add(block);
                continue;
            }

            SmartLineBlock lastBlock = parentChildStack.get(parentChildStack.size() - 1);

            // A block one level deeper than the top of the stack becomes its child; for example,
            // last level 1 and new level 2.
            if (lastBlock.getLevel() == block.getLevel() - 1) {
                // if this is a child, then its level must be exactly 1 more than last block
                lastBlock.getChildBlocks().add(block);
                parentChildStack.add(block);
                continue;
            }

            // Skipping levels, such as level 0 followed by level 2, leaves no parent to attach to.
            // This path logs without the SmartCLI name.
            if (lastBlock.getLevel() < block.getLevel()) {
                // if lastBlock.level is less than this block.level, this block is invalid
                String msg = String
                        .format("Line level mismatch, line at index %d has level %d, but previous line's level is %d: %s",
                                index, block.getLevel(), lastBlock.getLevel(), line.getCliLine());
                logger.error(msg);
                throw new InvalidSmartLineException(msg, index, false);
            } else { // block.level <= lastBlock.level, need to find the peer block
                // Pops until the top of the stack is one level above the new block. Worked
                // example: stack levels [0,1,2] and new level 1 give a gap of 2-1+1 = 2, and two
                // pops leave [0], so the block joins the level-0 block's children. A new level 0
                // gives a gap of 3 and an empty stack, so the block becomes top-level.
                int levelGap = lastBlock.getLevel() - block.getLevel() + 1;
                for (int i = 0; i < levelGap; i++) {
                    parentChildStack.remove(parentChildStack.size() - 1);
                }
                SmartLineBlock thisParent =
                        parentChildStack.isEmpty() ? null : parentChildStack.get(parentChildStack.size() - 1);
                if (thisParent == null) {
                    blocks.add(block);
                } else {
                    thisParent.getChildBlocks().add(block);
                }
                parentChildStack.add(block);
            } //end else block.level<= lastBlock.level
        } //end -- for all lines

        // if we are in comment mode after parsing the list, then it is invalid because of all comment lines
        if (inCommentMode) {
            // Reached when every line was a comment or blank.
            String msg = "No non-comment or non-blank line is found in CLI lines";
            logger.error(ERROR_FMT, smartCli.getName(), msg);
            throw new InvalidSmartLineException(msg, -1, false);
        }

        //now ready for "exit" line validation
        checkExitLineInPeerBlocks(blocks, smartCli);

        return blocks;
    }

    // peerBlocks are siblings to each other
    private void checkExitLineInPeerBlocks(List<SmartLineBlock> peerBlocks, SmartCLI smartCli) throws
            InvalidSmartLineException {
        // Walks the whole tree depth first and enforces the exit rules per sibling list. An exit
        // block needs a blank or exit negate line, must sit below level 0, must have no children,
        // must be the last of its peers, and cannot be the only peer. A non-exit line may not have
        // exit as its negate line. index is the position among peers, while messages report the
        // original line index. For example, peers "x", "exit" pass, but "exit", "x" fails on
        // position.
        int index = -1;

        for (SmartLineBlock block : peerBlocks) {
            index += 1;
            if (block.isExitCommand()) {
                if (StringUtils.isNotBlank(block.getHeadLine().getNegateCliLine()) && !isExitCommand(block.getHeadLine().getNegateCliLine())) {
                    String msg = String
                            .format("At index %d cliLine is exit but negate-line is neither blank nor exit: %s",
                                    block.getOrigHeadLineIndex(), block.getHeadLine().getNegateCliLine());
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, block.getOrigHeadLineIndex(), true);
                }

                if (block.getLevel() == 0) {
                    String msg = "Cannot have command exit as global level command at line index " + block.getOrigHeadLineIndex();
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, block.getOrigHeadLineIndex(), false);
                }

                if (block.getChildBlocks().size() > 0) {
                    String msg = "An exit command can never have its own submode commands, line index is " + block
                            .getOrigHeadLineIndex();
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, block.getOrigHeadLineIndex(), false);
                }

                if (index != peerBlocks.size() - 1) {
                    String msg = "Cannot have command exit in the middle of a submode block at line index " + block
                            .getOrigHeadLineIndex();
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, block.getOrigHeadLineIndex(), false);
                }

                // a submode block body cannot consist of the "exit" command alone
                if (peerBlocks.size() == 1) {
                    String msg =
                            "A submode block cannot have only one sub-command 'exit' in its block body, line index is "
                                    + block.getOrigHeadLineIndex();
                    logger.error(ERROR_FMT, smartCli.getName(), msg);
                    throw new InvalidSmartLineException(msg, block.getOrigHeadLineIndex(), false);
                }
            } else if (StringUtils.isNotBlank(block.getHeadLine().getNegateCliLine()) && isExitCommand(block.getHeadLine().getNegateCliLine())) {
                String msg = String.format("At index %d cliLine is not-exit but negate-line is exit: %s",
                block.getOrigHeadLineIndex(), block.getHeadLine().getCliLine());
                logger.error(ERROR_FMT, smartCli.getName(), msg);
                throw new InvalidSmartLineException(msg, block.getOrigHeadLineIndex(), true);
            }
            checkExitLineInPeerBlocks(block.getChildBlocks(), smartCli);
        }

    }

    /**
     * A head line plus the blocks nested under it. childBlocks is a live mutable list that the
     * collect and reverse methods rewrite in place. origHeadLineIndex is the head line's position
     * in the SmartCLI line collection.
     */
    public static class SmartLineBlock {
        private Line headLine;
        private int origHeadLineIndex = -1;
        private List<SmartLineBlock> childBlocks;

        public SmartLineBlock(Line headLine, int origHeadLineIndex) {
            this.headLine = headLine;
            this.origHeadLineIndex = origHeadLineIndex;
            this.childBlocks = new ArrayList<>();
        }

        public Line getHeadLine() {
            return headLine;
        }

        public List<SmartLineBlock> getChildBlocks() {
            return childBlocks;
        }

        /**
         * A non-blank branchOn disables the line outright. Otherwise a line with no variable sets
         * is always enabled, and one with sets is enabled when at least one set's flag is TRUE,
         * with a null flag counting as off. For example, sets with flags null and false make the
         * line disabled.
         */
        public boolean isEnabled() {
            if (StringUtils.isNotBlank(headLine.getBranchOn())) {
                return false; // a line with branchOn is always disabled
            }

            if (headLine.getSmartCLIVariableSets() == null || headLine.getSmartCLIVariableSets().isEmpty()) {
                return true; // if no varset is present, then it is simply a must-have line in CLI file
            }

            for (SmartCLIVariableSet varSet : headLine.getSmartCLIVariableSets()) {
                if (varSet.getEnabled() != null && varSet.getEnabled()) { // if even one of them is enabled, this is true
                    return true;
                }
            }
            return false;
        }

        public int getLevel() {
            return headLine.getLevel();
        }

        public int getOrigHeadLineIndex() {
            return origHeadLineIndex;
        }

        /**
         * Checks only the head line's CLI text; checkExitLineInPeerBlocks checks the negate line
         * separately.
         */
        public boolean isExitCommand() {
            return SmartCliLineParser.isExitCommand(headLine.getCliLine());
        }
    }

    public static class InvalidSmartLineException extends Exception {
        /**
         * Position in the SmartCLI line collection, or -1 when the problem concerns the list as a
         * whole.
         */
        private int lineIndex = -1;
        /**
         * True when the negate side of the line caused the failure.
         */
        private boolean negateLine = false;

        public InvalidSmartLineException(String msg, int lineIndex, boolean negateLine) {
            super(msg);
            this.lineIndex = lineIndex;
            this.negateLine = negateLine;
        }

        public int getLineIndex() {
            return lineIndex;
        }

        public boolean isNegateLine() {
            return negateLine;
        }
    }

}
