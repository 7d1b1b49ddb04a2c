package com.cisco.smx.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Queue (circular) implementation where the max size can be declared. Insertion
 * and removal follows FIFO. The oldest items will get overwritten if the max
 * size is reached and more items get added to it.
 */
public class CircularFifoQueue<E> {
	enum Mode {
		EMPTY, ADDING
	};

	/**
	 * EMPTY tells an empty queue from a full one, since _head == _tail in both cases.
	 */
	private Mode _mode = Mode.EMPTY;
	private final int _size;
	private int _head = 0;
	private int _tail = 0;
	private final E[] _elements;

	public CircularFifoQueue(int size) {
		_size = size;
		// java doesn't allow for instantiations of generic arrays
		_elements = (E[]) new Object[_size];
		Arrays.fill(_elements, null);
	}

	public synchronized boolean put(E obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
		// The queue is full, so _tail moves past the oldest slot before _head overwrites it.
		if (_head == _tail && _mode != Mode.EMPTY) {
			_tail++;
			if (_tail == _size) {
				_tail = 0;
			}
		}
		// true only if an existing element gets overwritten
		boolean result = (_elements[_head] != null);
		_elements[_head++] = obj;
		if (_head == _size) {
			_head = 0;
		}
		_mode = Mode.ADDING;
		return result;
	}

	public synchronized E get() {
		if (_mode == Mode.EMPTY) {
			return null;
		}
		E currElement = _elements[_tail];
		_elements[_tail++] = null;
		if (_tail == _size) {
			_tail = 0;
		}
		// _tail has caught up with _head, so the last element was just taken.
		if (_tail == _head) {
			_mode = Mode.EMPTY;
		}
		return currElement;
	}

	public synchronized E peek() {
		return (_mode == Mode.EMPTY) ? null : _elements[_tail];
	}

	public synchronized boolean remove(E item) {
		// Matches by reference and only at the oldest position; elements further back cannot be
		// removed.
		if (_mode != Mode.EMPTY && _elements[_tail] == item) {
			get();
			return true;
		}
		return false;
	}

	public synchronized List<E> peek(int maxItems) {
		List<E> retVal = new Vector<>(Math.min(maxItems, this.size()));
		int currentTail = _tail;
		boolean terminate = false;
		int itemcount = 0;
		// Walks from _tail without changing state and stops on reaching _head. When full, _head ==
		// _tail, so a full pass ends after _size items.
		while (_mode != Mode.EMPTY && !terminate && itemcount < maxItems) {
			retVal.add(_elements[currentTail]);
			itemcount++;
			if (++currentTail == _size) {
				currentTail = 0;
			}
			if (currentTail == _head) {
				terminate = true;
			}
		}
		return retVal;
	}

	public synchronized List<E> get(int numElements) {
		List<E> retVal = new Vector<>(Math.min(numElements, this.size()));
		for (int i = 0; i < numElements && _mode != Mode.EMPTY; i++) {
			retVal.add(get());
		}
		return retVal;
	}

	public synchronized int size() {
		if (_mode == Mode.EMPTY) {
			return 0;
		}
		// With _mode not EMPTY, equal indexes mean the queue is full.
		if (_head == _tail) {
			return _size;
		}
		// Wrapped case, e.g. _size 5, _tail 3, _head 1 gives 5 - 3 + 1 = 3.
		if (_head < _tail) {
			return _size - _tail + _head;
		} else {
			return _head - _tail;
		}
	}
}
