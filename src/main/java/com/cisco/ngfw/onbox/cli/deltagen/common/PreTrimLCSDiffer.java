package com.cisco.ngfw.onbox.cli.deltagen.common;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A differ that first trims off the common prefix and suffix of the two arrays,
 * diffs the remaining parts with an AdjustedLengthLCSDiffer, and then pads the
 * common prefix/suffix items as SAME entries to complete the diff.
 */
public class PreTrimLCSDiffer<T> {
    private static Logger LOGGER = LoggerFactory.getLogger(PreTrimLCSDiffer.class);

    /**
     *  Set it to 1M by default
     */
    private int maxMatrixSize = 1 * 1000 * 1000;

    private T[] inputOldArray = null;

    private T[] inputNewArray = null;

    private int commonPrefixLength = -1;

    private int commonSuffixLength = -1;

    public PreTrimLCSDiffer(T[] oldArray, T[] newArray) {
        this(oldArray, newArray, 1 * 1000 * 1000);
    }

    public PreTrimLCSDiffer(T[] oldArray, T[] newArray, int maxMatrixSize) {
        this.inputOldArray = oldArray;
        this.inputNewArray = newArray;

        // Values below 1 are refused at construction so that a bad size never reaches
        // AdjustedLengthLCSDiffer.
        if (maxMatrixSize < 1) {
            LOGGER.error("Invalid maxMatrixSize, it must be >= 1!");
            throw new ApplicationException("GENERAL.unknownError");
        }
        this.maxMatrixSize = maxMatrixSize;
    }

    /**
     * Generate the diff between the old and new input arrays.
     * @return the diff entries in order
     */
    public DiffEntry<T>[] generateDiff() {
    	
    	// Two empty inputs return no entries without running the differ.
    	if ((inputOldArray.length == 0) && (inputNewArray.length == 0)) {
    		return new DiffEntry[0];
    	}
    	
        initPrefixSuffix();

        T[] trimmedOldArray = Arrays.copyOfRange(inputOldArray, commonPrefixLength, inputOldArray.length - commonSuffixLength);
        T[] trimmedNewArray = Arrays.copyOfRange(inputNewArray, commonPrefixLength, inputNewArray.length - commonSuffixLength);

        AdjustedLengthLCSDiffer<T> differ = new AdjustedLengthLCSDiffer<T>(trimmedOldArray, trimmedNewArray, maxMatrixSize);
        DiffEntry<T>[] trimmedEntries = differ.generateDiff();

        List<DiffEntry<T>> allDiffEntries = new ArrayList<DiffEntry<T>>(trimmedEntries.length + commonPrefixLength + commonSuffixLength);

        makeAllDiffEntries(allDiffEntries, trimmedEntries);

        return allDiffEntries.toArray(new DiffEntry[allDiffEntries.size()]);
    }

    /**
     * Finds commonPrefixLength and commonSuffixLength.
     */
    private void initPrefixSuffix() {
        commonPrefixLength = 0;
        commonSuffixLength = 0;

        for (int i = 0; i < inputOldArray.length && i < inputNewArray.length && inputOldArray[i].equals(inputNewArray[i]); i++) {
            commonPrefixLength++;
        }

        // If one array is entirely the common prefix, there is no separate suffix
        if (commonPrefixLength == inputOldArray.length || commonPrefixLength == inputNewArray.length) {
            return;
        }

        // The suffix must not overlap the prefix
        for (int i = inputOldArray.length - 1, j = inputNewArray.length - 1; i >= commonPrefixLength && j >= commonPrefixLength && inputOldArray[i].equals(inputNewArray[j]); i--, j--) {
            commonSuffixLength++;
        }
    }

    /**
     * Pads the common prefix and suffix entries around the trimmed diff entries,
     * shifting the trimmed entries' indexes back to the input arrays.
     */
    private void makeAllDiffEntries(List<DiffEntry<T>> allDiffEntries, DiffEntry<T>[] trimmedEntries) {
        // Add prefix entries
        for (int i = 0; i < commonPrefixLength; i++) {
            DiffEntry<T> entry = new DiffEntry<T>(inputOldArray[i], i, i, DiffEntry.DiffAction.SAME);
            allDiffEntries.add(entry);
        }

        // Add all trimmed entries
        for (DiffEntry<T> entry : trimmedEntries) {
            // Negative indexes mark the side an INSERT or DELETE is missing from, so only
            // non-negative ones are shifted.
            if (entry.indexInNewArray >= 0) {
                // This changes the entries returned by the inner differ in place instead of
                // copying them.
                entry.indexInNewArray += commonPrefixLength;
            }

            if (entry.indexInOldArray >= 0) {
                entry.indexInOldArray += commonPrefixLength;
            }

            allDiffEntries.add(entry);
        }

        // Add the final suffix
        for (int i = 0; i < commonSuffixLength; i++) {
            // Old and new suffix items line up from the end, e.g. lengths 5 and 3 with suffix 2
            // pair old 3 with new 1 and old 4 with new 2.
            int indexInOldArray = inputOldArray.length - commonSuffixLength + i;
            int indexInNewArray = inputNewArray.length - commonSuffixLength + i;

            DiffEntry<T> entry = new DiffEntry<T>(inputOldArray[indexInOldArray], indexInOldArray, indexInNewArray, DiffEntry.DiffAction.SAME);
            allDiffEntries.add(entry);
        }
    }
}
