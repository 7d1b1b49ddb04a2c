package com.cisco.ngfw.onbox.cli.deltagen.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts an in-memory list of CliLines by the command type and rank of each
 * line's top parent, keeping the original order otherwise.
 *
 * Each CliLine is wrapped into an internal sortable object carrying the
 * information of its top parent, and the CliLines are read back in sorted order.
 */
public class CliLinesInMemorySorter {
    /**
     * Returns a new list with the given lines sorted. Sub-commands stay with their top level command.
     *
     * @return the sorted list
     */
    public static List<CliLine> sortCliLines(List<CliLine> origCliLines) {
        // Generate wrapper list
        List<CliLineWrapperForSort> sortableList = toWrapperList(origCliLines);

        // Sort the sortable list
        Collections.sort(sortableList, new CliLineWrapperSortComparator());

        // Output array
        List<CliLine> output = new ArrayList<>(origCliLines.size());

        // Add CliLine objects to the output
        for (CliLineWrapperForSort wrapper: sortableList) {
            output.add(wrapper.getCliLine());
        }

        return output;
    }

    /**
     * Wraps each line together with the command type and rank of its top parent
     * and its position in the input.
     *
     * @param origCliLines
     * @return the wrappers
     */
    protected static List<CliLineWrapperForSort> toWrapperList(List<CliLine> origCliLines) {
        // Initialize wrapper array
        List<CliLineWrapperForSort> wrappers = new ArrayList<>(origCliLines.size());

        // Top parent command type
        CliLine.CommandType topParentCommandType = null;
        int topParentRank = 0;
        int insertionIndex = -1;

        // Iterate over list
        for (CliLine cliLine: origCliLines) {
            insertionIndex++;

            // A top-level line starts a new group; each deeper line that follows takes the type
            // and rank of this line.
            if (cliLine.getModeLevel() == 0) {
                topParentCommandType = cliLine.getCommandType();
                topParentRank = cliLine.getRank();
            }

            // Validate to see if the list starts from a top parent
            if (topParentCommandType == null) {
                throw new IllegalStateException("Invalid input - first CliLine element's modeLevel is not 0 - " +
                                                cliLine.getModeLevel() + ", line=" + cliLine.getCommandLine());
            }

            // Add current line into the list
            CliLineWrapperForSort wrapper = new CliLineWrapperForSort(cliLine, topParentCommandType, topParentRank, insertionIndex);
            // A line is never reordered apart from its parent, because all lines of one group
            // share the same type index and rank and keep their input order.
            wrappers.add(wrapper);
        }

        return wrappers;
    }

    /**
     * CliLine wrapper for sorting purpose. Notice that it doesn't make a copy of the wrapped
     * CliLine so that they must be read-only after creation
     */
    public static class CliLineWrapperForSort {
        private CliLine cliLine = null;
        private int topParentCommandTypeIndex = -1;

        /**
         * Tie-breaker for lines whose top parent types are the same;
         * a lower rank is sorted earlier.
         */
        private int topParentRank = 0;

        private int insertionIndex = -1;

        public CliLineWrapperForSort(CliLine cliLine, CliLine.CommandType topParentCommandType,
                                     int topParentRank, int insertionIndex) {
            this.cliLine = cliLine;
            // The type is turned into an index once here so that compare does not look it up on
            // every call.
            this.topParentCommandTypeIndex = CliDependencyProcessor.getCommandTypeIndex(topParentCommandType);
            this.topParentRank = topParentRank;
            this.insertionIndex = insertionIndex;
        }

        public CliLine getCliLine() {
            return cliLine;
        }

        public int getTopParentCommandTypeIndex() {
            return topParentCommandTypeIndex;
        }

        public int getTopParentRank() {
            return topParentRank;
        }

        public int getInsertionIndex() {
            return insertionIndex;
        }
    }

    public static class CliLineWrapperSortComparator implements Comparator<CliLineWrapperForSort> {
        @Override
        public int compare(CliLineWrapperForSort lineA, CliLineWrapperForSort lineB) {
            if (lineA.getTopParentCommandTypeIndex() == lineB.getTopParentCommandTypeIndex()) {
                // If the rank of lineA and lineB are equal then compare insertion index,
                // else compare ranks
                if (lineA.getTopParentRank() == lineB.getTopParentRank()) {
                    // Insertion index makes the order total and stable, so sub-commands stay after
                    // their parent in the order they came in.
                    return lineA.getInsertionIndex() - lineB.getInsertionIndex();
                } else {
                    return lineA.getTopParentRank() - lineB.getTopParentRank();
                }
            }
            else {
                // Subtraction is used; the indexes are small and non-negative, so it cannot
                // overflow.
                return lineA.getTopParentCommandTypeIndex() - lineB.getTopParentCommandTypeIndex();
            }
        }
    }
}
