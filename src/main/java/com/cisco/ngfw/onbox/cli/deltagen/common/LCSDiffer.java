package com.cisco.ngfw.onbox.cli.deltagen.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generates a diff between two arrays using a longest common subsequence matrix,
 * after trimming off the common prefix and suffix.
 */
public class LCSDiffer<T> {
    private T[] inputOldArray = null;

    private T[] inputNewArray = null;

    private int commonPrefixLength = 0;

    private int commonSuffixLength = 0;

    private T[] oldArray = null;

    private T[] newArray = null;

    private int[][] lengthMatrix = null;

    List<DiffEntry<T>> finalDiffResult = null;

    public LCSDiffer(T[] oldArray, T[] newArray) {
        inputOldArray = oldArray;
        inputNewArray = newArray;
    }

    private void findCommonPrefixSuffix() {
        commonPrefixLength = 0;
        while (commonPrefixLength < inputOldArray.length && commonPrefixLength < inputNewArray.length &&
                inputOldArray[commonPrefixLength].equals(inputNewArray[commonPrefixLength])) {
            commonPrefixLength++;
        }

        // now for the same thing in the reverse case
        commonSuffixLength = 0;
        while (commonSuffixLength < inputOldArray.length && commonSuffixLength < inputNewArray.length &&
                inputOldArray[inputOldArray.length - commonSuffixLength - 1].equals(inputNewArray[inputNewArray.length - commonSuffixLength - 1])) {
            commonSuffixLength++;
        }

        // Make sure prefix and suffix don't overlap; keep the longer one
        if (commonPrefixLength + commonSuffixLength > inputOldArray.length || commonPrefixLength + commonSuffixLength > inputNewArray.length) {
            if (commonPrefixLength >= commonSuffixLength) {
                commonSuffixLength = 0;
            } else {
                commonPrefixLength = 0;
            }
        }

        oldArray = Arrays.copyOfRange(inputOldArray, commonPrefixLength, inputOldArray.length - commonSuffixLength);
        newArray = Arrays.copyOfRange(inputNewArray, commonPrefixLength, inputNewArray.length - commonSuffixLength);
    }

    /**
     * Generate the diff between the old and new input arrays.
     * @return the diff entries in order
     */
    public DiffEntry<T>[] generateDiff() {
        findCommonPrefixSuffix();

        populateMatrix();

        populateDiffResult();

        // Returns a raw-typed array, so the cast to DiffEntry<T>[] is unchecked.
        return finalDiffResult.toArray(new DiffEntry[finalDiffResult.size()]);
    }

    /*
     * lengthMatrix[i][j] holds the LCS length of oldArray[0..i-1] and newArray[0..j-1].
     */
    private void populateMatrix() {
        // The extra row and column hold 0 for an empty side. Memory grows as old length times new
        // length.
        lengthMatrix = new int[oldArray.length + 1][newArray.length + 1];
        for (int i = 0; i < oldArray.length; i++) {
            for (int j = 0; j < newArray.length; j++) {
                if (oldArray[i].equals(newArray[j])) {
                    lengthMatrix[i + 1][j + 1] = lengthMatrix[i][j] + 1;
                } else {
                    lengthMatrix[i + 1][j + 1] = Math.max(lengthMatrix[i + 1][j], lengthMatrix[i][j + 1]);
                }
            }
        }
    }

    private void populateDiffResult() {
        List<DiffEntry<T>> diffResult = new ArrayList<>();

        int oldIdx = oldArray.length - 1;
        int newIdx = newArray.length - 1;

        // The loop also runs at -1, so leftover items on one side come out as INSERT or DELETE. It
        // stops when both sides are done.
        while (oldIdx >= -1 && newIdx >= -1) {
            DiffEntry<T> entry = null;
            if (oldIdx > -1 && newIdx > -1 && oldArray[oldIdx].equals(newArray[newIdx])) {
                // Indexes are shifted by the prefix length so they point into the input arrays,
                // not the trimmed ones.
                entry = new DiffEntry<T>(oldArray[oldIdx], oldIdx + commonPrefixLength, newIdx + commonPrefixLength, DiffEntry.DiffAction.SAME);
                diffResult.add(entry);
                oldIdx--;
                newIdx--;
            } else if (newIdx > -1 && (oldIdx == -1 || lengthMatrix[oldIdx + 1][newIdx] >= lengthMatrix[oldIdx][newIdx + 1])) {
                entry = new DiffEntry<T>(newArray[newIdx], -1, newIdx + commonPrefixLength, DiffEntry.DiffAction.INSERT);
                diffResult.add(entry);
                newIdx--;
            } else if (oldIdx > -1 && (newIdx == -1 || lengthMatrix[oldIdx + 1][newIdx] < lengthMatrix[oldIdx][newIdx + 1])) {
                entry = new DiffEntry<T>(oldArray[oldIdx], oldIdx + commonPrefixLength, -1, DiffEntry.DiffAction.DELETE);
                diffResult.add(entry);
                oldIdx--;
            } else {
                break;
            }
        }

        // The diff result was collected backwards; it is reversed into the final list below
        finalDiffResult = new ArrayList<DiffEntry<T>>(commonPrefixLength + diffResult.size() + commonSuffixLength);

        _addCommonPrefixDiffs();

        // Entries were added from the end backwards, so they are read in reverse to give forward
        // order.
        for (int i = diffResult.size() - 1; i >= 0; i--) {
            finalDiffResult.add(diffResult.get(i));
        }

        _addCommonSuffixDiffs();
    }

    /**
     * Create a SAME DiffEntry for each item in the common prefix part.
     */
    private void _addCommonPrefixDiffs() {
        for (int i = 0; i < commonPrefixLength; i++) {
            DiffEntry<T> entry = new DiffEntry<T>(inputOldArray[i], i, i, DiffEntry.DiffAction.SAME);
            finalDiffResult.add(entry);
        }
    }

    /**
     * Create a SAME DiffEntry for each item in the common suffix part.
     */
    private void _addCommonSuffixDiffs() {
        // Suffix items are added from the earliest to the last, so the output stays in array
        // order.
        for (int i = commonSuffixLength; i >= 1; i--) {
            int oldIdx = inputOldArray.length - i;
            int newIdx = inputNewArray.length - i;

            DiffEntry<T> entry = new DiffEntry<T>(inputOldArray[oldIdx], oldIdx, newIdx, DiffEntry.DiffAction.SAME);
            finalDiffResult.add(entry);
        }
    }
}
