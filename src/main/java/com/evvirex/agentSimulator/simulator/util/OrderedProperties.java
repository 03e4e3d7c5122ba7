/*
 * Keeps a LinkedHashMap beside the inherited Properties table and updates both in put, remove and
 * clear. Key enumeration, property names, the key and entry sets and toString read the linked map,
 * so they follow insertion order.
 */
package com.evvirex.agentSimulator.simulator.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that give their keys back in the order they were put, which is file order for load().
 */
public class OrderedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Must stay in step with the inherited table. Each overridden mutator updates it before the
	 * table.
	 */
	private final LinkedHashMap<Object, Object> ordered = new LinkedHashMap<Object, Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		ordered.put(key, value);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		ordered.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		ordered.clear();
		super.clear();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(ordered.keySet());
	}

	@Override
	public Enumeration<?> propertyNames() {
		return keys();
	}

	/**
	 * Lists only entries whose key and value are both strings, in insertion order. Defaults are
	 * not included, because only the linked map is read.
	 */
	@Override
	public Set<String> stringPropertyNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (Map.Entry<Object, Object> entry : ordered.entrySet()) {
			if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
				names.add((String) entry.getKey());
			}
		}
		return names;
	}

	@Override
	public Set<Object> keySet() {
		// Read-only views, so removing through them cannot make the two maps differ.
		return Collections.unmodifiableSet(ordered.keySet());
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return Collections.unmodifiableSet(ordered.entrySet());
	}

	@Override
	public synchronized String toString() {
		return ordered.toString();
	}
}
