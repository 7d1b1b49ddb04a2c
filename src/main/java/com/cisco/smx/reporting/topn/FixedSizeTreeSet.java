/*
 * Keeps the best maxSize elements by the comparator in a TreeSet. When a better element arrives,
 * the current last element is evicted.
 */
package com.cisco.smx.reporting.topn;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * Sorted set that holds at most a fixed number of elements: once full, an added element that
 * sorts before the last one pushes the last one out.
 */
public class FixedSizeTreeSet<T> {

	private final TreeSet<T> _treeSet;
	private final int _maxSize;

	public FixedSizeTreeSet(Comparator<? super T> comparator, int maxSize) {
		_treeSet = new TreeSet<T>(comparator);
		_maxSize = maxSize;
	}

	public boolean add(T element) {
		// A zero or negative limit makes the set refuse every element.
		if (_maxSize <= 0) {
			return false;
		}
		if (_treeSet.size() >= _maxSize) {
			T last = _treeSet.last();
			// Elements that tie with the last one are refused, so a full set never swaps between
			// equals.
			if (_treeSet.comparator().compare(element, last) >= 0) {
				return false;
			}
			// The eviction happens only when the add succeeds, so an element already present
			// leaves a full set untouched.
			if (!_treeSet.add(element)) {
				return false;
			}
			_treeSet.pollLast();
			return true;
		}
		return _treeSet.add(element);
	}

	public void addAll(Collection<? extends T> elements) {
		for (T element : elements) {
			add(element);
		}
	}

	public TreeSet<T> getTreeSet() {
		return _treeSet;
	}
}
