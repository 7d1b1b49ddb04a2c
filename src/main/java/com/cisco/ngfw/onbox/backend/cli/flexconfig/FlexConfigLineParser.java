package com.cisco.ngfw.onbox.backend.cli.flexconfig;

import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for parse lines in FlexConfig object, generate expanded lines for CLI and negate-CLI
 */
public class FlexConfigLineParser {
    private static Logger logger = LoggerFactory.getLogger(FlexConfigLineParser.class);

    private static final String EXIT ="exit";
    private static final String QUIT ="quit";
    private static final String BAN = "!";
    private static final String ERROR_FMT = "Invalid line with FlexConfigObject {} - {}";
    private static final String ERROR_FMT_NEGATE = "Invalid negate-line with FlexConfigObject {} - {}";

    /**
     * Collects the expanded CLI lines given in this FlexConfigObject, these lines will be submitted to Lina CLI.
     * If the parse fails, this method will throw InvalidFlexLineException, which contains error message and line
     * info
     */
    public List<String> collectLinesForCli(FlexConfigObject flexConfigObject) throws InvalidFlexLineException {
        List<FlexLineBlock> lineBlocks = parseLines(flexConfigObject);
        List<String> cliLines = new ArrayList<>();

        for (FlexLineBlock lineBlock : lineBlocks) {
            collectLinesFromBlock(cliLines, lineBlock);
        }

        return cliLines;
    }

    /**
     * Collects the expanded negate-CLI lines given in this FlexConfigObject, these lines will be submitted to Lina CLI.
     * If the parse fails, this method will throw InvalidFlexLineException, which contains error message and negate-line
     * info
     */
    public List<String> collectLinesForNegateCli(FlexConfigObject flexConfigObject) throws InvalidFlexLineException {
        List<FlexLineBlock> lineBlocks = parseNegateLines(flexConfigObject);
        List<String> negateLines = new ArrayList<>();

        for (FlexLineBlock lineBlock : lineBlocks) {
            collectLinesFromBlock(negateLines, lineBlock);
        }

        return negateLines;
    }


    private void collectLinesFromBlock(List<String> lines, FlexLineBlock lineBlock) {
        lines.add(lineBlock.getHeadLine());
        for (FlexLineBlock childBlock : lineBlock.getChildBlocks()) {
            collectLinesFromBlock(lines, childBlock);
        }
    }

    /**
     * parse CLI lines in flex config object, only check syntax and return structured line blocks
     */
    public List<FlexLineBlock> parseLines(FlexConfigObject flexConfigObject) throws InvalidFlexLineException {
        List<String> lines = flexConfigObject.getLines();

        if (lines == null || lines.isEmpty()) {
            String msg = "FlexConfigObject cannot have empty CLI lines";
            logger.error("Empty FlexConfigObject {}: {}", flexConfigObject.getName(), msg);
            throw new InvalidFlexLineException(msg, -1, false);
        }

        return doParseLines(flexConfigObject, lines, false);
    }

    /**
     * parse negate CLI lines in flex config object, only check syntax and return structured line blocks
     */
    public List<FlexLineBlock> parseNegateLines(FlexConfigObject flexConfigObject) throws InvalidFlexLineException {
        List<String> lines = flexConfigObject.getNegateLines();

        if (lines == null || lines.isEmpty()) {
            return new ArrayList<>(0);
        }

        return doParseLines(flexConfigObject, lines, true);
    }

    /**
     * Perform certain validation checks on lines for CLI or negate-CLI and build the line blocks
     */
    protected List<FlexLineBlock> doParseLines(FlexConfigObject flexConfigObject, List<String> lines, boolean isNegate)
            throws InvalidFlexLineException {

        // Lines are grouped into a tree by leading spaces, one space per level; leading comment
        // lines become their own top-level blocks.
        List<FlexLineBlock> blocks = new ArrayList<>(lines.size());
        // Stays true until the first command line, so comments before it are kept and comments
        // after it are dropped.
        boolean inCommentMode = true;
        int index = -1;
        FlexLineBlock block = null;

        List<FlexLineBlock> parentChildStack = new ArrayList<>(10);

        for (String line: lines) {
            ++ index;
            // Blank lines are treated as comments, so they are kept in the header and skipped in
            // the body.
            if (StringUtils.isBlank(line)) {
                line = BAN;
            }

            if (isLinaCommentLine(line)) {
                // Reserved delimiter comments are rejected anywhere, including the header.
                if (LinaCliDelimiterUtils.isReservedCmdForDelimiter(line)) {
                    String msg = String.format("Cannot have FDM reserved comment line in CLI body at index %d: %s", index, line);
                    logger.error((isNegate ? ERROR_FMT_NEGATE : ERROR_FMT), flexConfigObject.getName(), msg);
                    throw new InvalidFlexLineException(msg, index, isNegate);
                }
                if (inCommentMode) {
                    // in header part, keep the comment line as its own block
                    FlexLineBlock cmtBlock = new FlexLineBlock(line.trim(), index);
                    blocks.add(cmtBlock);
                    continue;
                }
                else {
                    // just skip the comment line in the middle of CLI body line
                    logger.debug("Skip comment line in the middle of command body: {}", line);
                    continue;
                }
            }

            // current line is not blank or commented
            block = new FlexLineBlock(line, index);
            if (inCommentMode) {
                inCommentMode = false;
                // is header line, so level must be 0
                if (block.getLevel() > 0) {
                    String msg = String.format("The first non-comment line at index %d has non-zero mode: \"%s\"", index, line);
                    logger.error((isNegate ? ERROR_FMT_NEGATE : ERROR_FMT), flexConfigObject.getName(), msg);
                    throw new InvalidFlexLineException(msg, index, isNegate);
                }
            }

            // current line is a top-level line
            if (parentChildStack.isEmpty()) {
                blocks.add(block);
                parentChildStack.add(block);
                continue;
            }

            // current parent stack is not empty
            FlexLineBlock lastBlock = parentChildStack.get(parentChildStack.size() - 1);

            // is the child of last block
            if (lastBlock.getLevel() == block.getLevel() - 1) {
                lastBlock.getChildBlocks().add(block);
                parentChildStack.add(block);
                continue;
            }

            // This block is not a child of the last block, it is either sibling or "uncle-level" of last block

            // first check for invalid sudden changes of levels
            if (lastBlock.getLevel() < block.getLevel()) {
                String msg = String.format("Line level mismatch, line at index %d has level %d, but previous line's level is %d: '%s'",
                        index, block.getLevel(), lastBlock.getLevel(), block.getHeadLine());
                logger.error((isNegate ? ERROR_FMT_NEGATE : ERROR_FMT), flexConfigObject.getName(), msg);
                throw new InvalidFlexLineException(msg, index, isNegate);
            }

            // Pops the previous line and every level down to the new one, e.g. previous level 3
            // and new level 1 pops 3 entries, leaving the level-0 parent on top.
            int levelGap = lastBlock.getLevel() - block.getLevel() + 1;

            for (int i = 0; i < levelGap; ++i) {
                parentChildStack.remove(parentChildStack.size() - 1);
            }

            FlexLineBlock thisParent = parentChildStack.isEmpty() ? null : parentChildStack.get(parentChildStack.size() - 1);
            if (thisParent == null) {
                blocks.add(block);
            }
            else {
                thisParent.getChildBlocks().add(block);
            }
            parentChildStack.add(block);
        }

        // Input made only of comments or blank lines is rejected, even for negate lines.
        if (inCommentMode) {
            String msg = "No non-comment or non-blank line is found in CLI lines";
            logger.error((isNegate ? ERROR_FMT_NEGATE : ERROR_FMT), flexConfigObject.getName(), msg);
            throw new InvalidFlexLineException(msg, -1, isNegate);
        }
        checkExitLineInPeerBlocks(blocks, flexConfigObject, isNegate);

        return blocks;
    }

    /**
     * Checks each sibling list recursively; the index is the position among siblings, not in the
     * input.
     */
    private void checkExitLineInPeerBlocks(List<FlexLineBlock> peerBlocks, FlexConfigObject flexConfigObject, boolean isNegate)
            throws InvalidFlexLineException {

        int index = -1;
        for (FlexLineBlock block: peerBlocks) {
            ++ index;
            // check 'exit' or 'quit'
            if (block.isExitCommand()){
                // exit/quit cannot be a global level command
                if (block.getLevel() == 0) {
                    String msg = "Cannot have command exit as global level command at line index " + block.getOrigHeadLineIndex();
                    logger.error((isNegate ? ERROR_FMT_NEGATE : ERROR_FMT), flexConfigObject.getName(), msg);
                    throw new InvalidFlexLineException(msg, block.getOrigHeadLineIndex(), isNegate);
                }
                // exit/quit should not have its own children
                if (block.getChildBlocks().size() > 0) {
                    String msg = "An exit command can never have its own submode commands, line index is " + block.getOrigHeadLineIndex();
                    logger.error((isNegate ? ERROR_FMT_NEGATE : ERROR_FMT), flexConfigObject.getName(), msg);
                    throw new InvalidFlexLineException(msg, block.getOrigHeadLineIndex(), isNegate);
                }
                // exit/quit should not in the middle of a sub-mode, it must be the last line
                if (index != peerBlocks.size() - 1) {
                    String msg = "Cannot have command exit in the middle of a submode block at line index " + block.getOrigHeadLineIndex();
                    logger.error((isNegate ? ERROR_FMT_NEGATE : ERROR_FMT), flexConfigObject.getName(), msg);
                    throw new InvalidFlexLineException(msg, block.getOrigHeadLineIndex(), isNegate);
                }
                // don't give user unnecessary command lines
                if (peerBlocks.size() == 1) {
                    String msg = "A submode block cannot have only one sub-command 'exit' in its block body, line index is " + block.getOrigHeadLineIndex();
                    logger.error((isNegate ? ERROR_FMT_NEGATE : ERROR_FMT), flexConfigObject.getName(), msg);
                    throw new InvalidFlexLineException(msg, block.getOrigHeadLineIndex(), isNegate);
                }
            }// end of if exit/quit command

            // recursive call for its own child block
            checkExitLineInPeerBlocks(block.getChildBlocks(), flexConfigObject, isNegate);
        }
    }


    public static boolean isLinaCommentLine(String line) {
        return (line != null && line.trim().startsWith(BAN));
    }



    /**
     * A command line with its nested submode lines; the level is set once from leading spaces.
     */
    public static class FlexLineBlock {
        private String headLine = null;
        private int origHeadLineIndex = -1;
        private int level = 0;

        private List<FlexLineBlock> childBlocks = new ArrayList<>();

        public FlexLineBlock(String headLine, int origLineIndex) {
            this.headLine = headLine;
            origHeadLineIndex = origLineIndex;
            countLevel();
        }

        /**
         * Counts leading spaces only; a tab ends the count, so tab indentation gives level 0.
         */
        private void countLevel() {
            level = 0;
            for (int i = 0; i < headLine.length(); ++i) {
                char c = headLine.charAt(i);
                if (c == ' ') {
                    ++ level;
                    continue;
                }
                break;
            }
        }

        public String getHeadLine() {
            return headLine;
        }

        public int getOrigHeadLineIndex() {
            return origHeadLineIndex;
        }

        public List<FlexLineBlock> getChildBlocks() {
            return childBlocks;
        }

        public int getLevel() {
            return level;
        }

        public boolean isExitCommand() {
            return (headLine != null && (EXIT.equalsIgnoreCase(headLine.trim()) || QUIT.equalsIgnoreCase(headLine.trim())));
        }
    } // end of class FlexLineBlock


    public static class InvalidFlexLineException extends Exception {
        private int lineIndex = -1;
        private boolean negateLine = false;

        public InvalidFlexLineException(String msg, int lineIndex, boolean negateLine) {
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
