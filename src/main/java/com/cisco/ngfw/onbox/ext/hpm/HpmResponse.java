/*
 * A generic wrapper for a metric answer: the type argument fixes what each item's fields hold.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import java.util.List;
import java.util.Map;

/**
 * The health monitor's answer to a metric query: a list of items, each with its name, timestamp
 * (epoch seconds), typed fields and string tags.
 */
class HpmResponse<T> {

	/**
	 * Stays null until setItems runs, so a reader must allow a missing list.
	 */
	private List<EntityWrapper<T>> items;

	public List<EntityWrapper<T>> getItems() {
		return items;
	}

	public void setItems(List<EntityWrapper<T>> items) {
		this.items = items;
	}

	/**
	 * One item; for example, with HpmResponse<MetricValueEntity> each item's getFields() returns a
	 * MetricValueEntity.
	 */
	static class EntityWrapper<T> {
		private String name;
		private Long timestamp;
		/**
		 * Typed by T so one wrapper serves every metric kind.
		 */
		private T fields;
		/**
		 * Free-form string labels of the item, next to its typed fields.
		 */
		private Map<String, String> tags;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(Long timestamp) {
			this.timestamp = timestamp;
		}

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
