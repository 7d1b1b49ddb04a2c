/*
 * A generic holder for a response made of items. Each item pairs a fields value of type T with a
 * map of string tags, and the classes only store and return what their setters are given.
 */
package com.cisco.sensor.reporting.hpm.model;

import java.util.List;
import java.util.Map;

public class HpmResponse<T> {

	private List<HPMEntityWrapper<T>> items;

	public List<HPMEntityWrapper<T>> getItems() {
		return items;
	}

	public void setItems(List<HPMEntityWrapper<T>> items) {
		this.items = items;
	}

	public static class HPMEntityWrapper<T> {
		private T fields;
		private Map<String, String> tags;

		public T getFields() {
			return fields;
		}

		public void setFields(T fields) {
			this.fields = fields;
		}

		public Map<String, String> getTags() {
			return tags;
		}

		public void setTags(Map<String, String> tags) {
			this.tags = tags;
		}

	}

}
