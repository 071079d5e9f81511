/*
 * Key-value store that hands values back first in, first out; the map holds the values and the
 * stack holds key order, so both change together.
 */
package rs.lib;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class InsertionQueue {

	private Map<Object, Object> map;
	private Stack<Object> order;

	public InsertionQueue() {
		this.map = new LinkedHashMap<>();
		this.order = new Stack<>();
	}

	public void add(Object key, Object value) {
		// A repeated key keeps its first value and place.
		if (this.map.containsKey(key)) return;
		this.map.put(key, value);
		this.order.push(key);
	}

	public Object poll() {
		// firstElement throws on an empty queue.
		Object key = this.order.firstElement();
		Object value = this.map.get(key);
		this.map.remove(key);
		this.order.removeElementAt(0);
		return value;
	}

	public int size() {
		return this.order.size();
	}

	public Object get(Object key) {
		return this.map.get(key);
	}

	public List<Object> keys() {
		return this.order;
	}

	public void put(Object key, Object value) {
		add(key, value);
	}
}
