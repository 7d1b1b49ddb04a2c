package com.cisco.ngfw.onbox.cli.deltagen.common;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps {@link LCSDiffer} so that the LCS matrix never exceeds maxMatrixSize elements. When the product of
 * the input array lengths is larger than maxMatrixSize, both arrays are split into sub-arrays of length
 * sqrt(maxMatrixSize), each pair of sub-arrays is diffed separately and the resulting indexes are shifted
 * back to positions in the input arrays.
 * 
 * When the product of the input array lengths fits in maxMatrixSize, this class behaves the same as {@link LCSDiffer}.
 */

public class AdjustedLengthLCSDiffer<T>{
	private static Logger logger = LoggerFactory.getLogger(AdjustedLengthLCSDiffer.class);
	
	public static final int MAX_MATRIX_SIZE = 1000000;
	
	private int maxMatrixSize = MAX_MATRIX_SIZE;
	private int maxSubArrayLength = -1;
	private T[] inputOldArray = null;
	private T[] inputNewArray = null;
	
	private int oldSubArrayLength = -1;
	private int newSubArrayLength = -1;
	private int numSubArrays = -1;
	
	public AdjustedLengthLCSDiffer(T[] oldArray, T[] newArray) {
		this(oldArray, newArray, MAX_MATRIX_SIZE);
	}
	
	public AdjustedLengthLCSDiffer(T[] oldArray, T[] newArray, int maxMatrixSize) {
		inputOldArray = oldArray;
		inputNewArray = newArray;
		if (maxMatrixSize < 1) {
			// cannot do an LCS on an empty array, the matrix has to be at least 1x1
			logger.error("Invalid maxMatrixSize, it must be >= 1!");
			throw new ApplicationException("GENERAL.unknownError");
		}
		
		this.maxMatrixSize = maxMatrixSize;
		// Truncated square root, e.g. 1,000,000 gives 1000 and 10 gives 3, so a chunk pair never
		// exceeds maxMatrixSize cells.
		this.maxSubArrayLength = new Double(Math.sqrt(maxMatrixSize)).intValue();
	}

	@SuppressWarnings("unchecked")
	public DiffEntry<T>[] generateDiff() {
		// Both empty returns at once; with one side empty the product is 0, so one LCS pass still
		// reports every element as added or removed.
		if (inputOldArray.length == 0 && inputNewArray.length == 0) {
			return new DiffEntry[0];
		}
		
		ajustSubArrayParams();
		
		List<DiffEntry<T>> diffEntries = new ArrayList<>();
		// Chunk i of the old array is paired only with chunk i of the new array, so matches across
		// chunk borders are not found and the result may be longer than a true LCS diff.
		for (int i = 0; i < numSubArrays; i++) {
			int startIdxOld = i * oldSubArrayLength;
			int endIdxOld = startIdxOld + oldSubArrayLength;
			if (endIdxOld > inputOldArray.length) {
				endIdxOld = inputOldArray.length;
			}
			
			int startIdxNew = i * newSubArrayLength;
			int endIdxNew = startIdxNew + newSubArrayLength;
			if (endIdxNew > inputNewArray.length) {
				endIdxNew = inputNewArray.length;
			}		
			
			// When one array has fewer chunks, its later chunks are empty, so the leftover
			// elements of the other array come out as pure adds or deletes.
			T[] oldSubArray = (startIdxOld < inputOldArray.length) ? Arrays.copyOfRange(inputOldArray, startIdxOld, endIdxOld) : Arrays.copyOf(inputOldArray, 0);
			T[] newSubArray = (startIdxNew < inputNewArray.length) ? Arrays.copyOfRange(inputNewArray, startIdxNew, endIdxNew) : Arrays.copyOf(inputNewArray, 0);
			
			LCSDiffer<T> differ = new LCSDiffer<>(oldSubArray, newSubArray);
			
			DiffEntry<T>[] thisDiffEntries = differ.generateDiff();
			
			addRawDiffEntries(diffEntries, thisDiffEntries, i);
		}

		// Entries keep chunk order, and each chunk's indexes are shifted to absolute positions.
		return (DiffEntry<T>[]) diffEntries.toArray(new DiffEntry[diffEntries.size()]);
	}
	
	private void addRawDiffEntries(List<DiffEntry<T>> allDiffEntries, DiffEntry<T>[] rawDiffEntries, int subArrayIndex) {
		int offsetOld = subArrayIndex * oldSubArrayLength;
		if (offsetOld > inputOldArray.length) {
			offsetOld = inputOldArray.length;
		}
		
		int offsetNew = subArrayIndex * newSubArrayLength;
		if (offsetNew > inputNewArray.length) {
			offsetNew = inputNewArray.length;
		}
		
		for (DiffEntry<T> diffEntry : rawDiffEntries) {
			// Negative indexes mean no position in that array and must stay negative, so they are
			// not shifted.
			if (diffEntry.indexInOldArray >= 0) {
				diffEntry.indexInOldArray += offsetOld;
			}
			
			if (diffEntry.indexInNewArray >= 0) {
				diffEntry.indexInNewArray += offsetNew;
			}
			
			allDiffEntries.add(diffEntry);
		}
	}
	
	private void ajustSubArrayParams() {
		// Cast to long so lengths like 50,000 x 50,000 cannot overflow int and wrongly pass the
		// limit.
		if ((long) inputOldArray.length * inputNewArray.length <= maxMatrixSize) {
			numSubArrays = 1;
			oldSubArrayLength = inputOldArray.length;
			newSubArrayLength = inputNewArray.length;
			return;
		}
		
		// Ceiling division, e.g. length 2500 with chunk length 1000 gives 3 chunks.
		int oldSubCount = inputOldArray.length / maxSubArrayLength;
		if (oldSubCount * maxSubArrayLength < inputOldArray.length) {
			oldSubCount++;
		}
		
		int newSubCount = inputNewArray.length / maxSubArrayLength;
		if (newSubCount * maxSubArrayLength < inputNewArray.length) {
			newSubCount++;
		}
		
		numSubArrays = (oldSubCount > newSubCount) ? oldSubCount : newSubCount;
		oldSubArrayLength = maxSubArrayLength;
		newSubArrayLength = maxSubArrayLength;
	}
}
