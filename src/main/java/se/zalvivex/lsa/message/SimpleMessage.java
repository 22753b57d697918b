/*
 * Holds string key-value pairs in insertion order, with lookups that either return null or throw
 * on a missing key; Builder collects pairs and copies them into a new message.
 */
package se.zalvivex.lsa.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple message representation consisting of key-value pairs.
 */
public class SimpleMessage {

	private Map<String, String> elements = new LinkedHashMap<String, String>();

	public SimpleMessage() {
	}

	/**
	 * Entries are copied, so later changes to the given map do not reach this message.
	 */
	public SimpleMessage(Map<String, String> elements) {
		this.elements.putAll(elements);
	}

	public String get(String key) {
		return elements.get(key);
	}

	/**
	 * Throws when the key is absent or mapped to null alike.
	 */
	public String require(String key) {
		String value = elements.get(key);
		if (value != null) {
			return value;
		}
		throw new IllegalArgumentException("Missing key: " + key);
	}

	/**
	 * Returns the live map, so changes made through it alter this message.
	 */
	public Map<String, String> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		return "SimpleMessage{" +
				"_elementMap=" + elements +
				'}';
	}

	public static class Builder {

		private Map<String, String> elements = new LinkedHashMap<String, String>();

		public Builder put(String key, String value) {
			elements.put(key, value);
			return this;
		}

		public Builder putAll(SimpleMessage message) {
			this.elements.putAll(message.elements);
			return this;
		}

		/**
		 * The builder's map is copied, so further puts do not change messages already built.
		 */
		public SimpleMessage build() {
			return new SimpleMessage(elements);
		}

	}
}
