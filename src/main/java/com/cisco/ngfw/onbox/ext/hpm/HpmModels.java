/*
 * Groups the field types of the health monitor's items; used as T in HpmResponse.
 */
package com.cisco.ngfw.onbox.ext.hpm;

/**
 * The health monitor's answer items, as the metric services read them.
 */
class HpmModels {

	/**
	 * The fields of one metric item: its value.
	 */
	static class MetricValueEntity {
		/**
		 * A boxed Double, so it stays null when an item carries no value.
		 */
		private Double value;

		public Double getValue() {
			return value;
		}

		public void setValue(Double value) {
			this.value = value;
		}
	}
}
