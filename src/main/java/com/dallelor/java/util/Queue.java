package com.dallelor.java.util;

import java.util.Vector;

/**
 * A first in, first out queue of objects.
 */
public class Queue {
	private final Vector _items = new Vector();

	public void enqueue(Object item) {
		_items.addElement(item);
	}

	/**
	 * Removes and returns the oldest item. Throws ArrayIndexOutOfBoundsException when empty.
	 */
	public Object dequeue() {
		return _items.remove(0);
	}

	public Object elementAt(int index) {
		return _items.elementAt(index);
	}

	public int size() {
		return _items.size();
	}

	public boolean empty() {
		return _items.isEmpty();
	}
}
