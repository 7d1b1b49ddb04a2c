/*
 * Adjusts the top-N bucket rotator so that key fields SF_Connection_Block_Type and
 * SF_IPS_Block_Type are passed over, both when a parent report's single key field is chosen and
 * when report query record key fields are checked.
 */
package com.cisco.sensor.reporting;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.topn.RotatorParams;
import com.cisco.smx.reporting.topn.TopNBucketRotator;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;

public class SensorTopNBucketRotator extends TopNBucketRotator {

	public SensorTopNBucketRotator(ReportEngineManager rm, RotatorParams rp) {
		super(rm, rp);
	}

	/*
	 * Returns the id of the first key field other than 30175 and 30167.
	 */
	protected Long getSingleKeyFieldIdFromParentReport(TopNReportEngine parent) {
		Long ret = null;
		for (ItemSetDescriptor.KeyField keyField : parent.getKeyFields()) {
			// The long id is narrowed to int to compare with the int constants.
			int fieldId = Long.valueOf(keyField.getId()).intValue();
			if (fieldId != EvFieldCatalogConsts.SF_Connection_Block_Type 
					&& fieldId != EvFieldCatalogConsts.SF_IPS_Block_Type
					) {
				ret = keyField.getId(); // found

				break;
			}
		}

		// Null results when the parent has no key fields or only block-type ones.
		return ret;
		
	}
	
	@Override
	protected boolean shouldSkipReportQueryRecordKeyField(Long keyFieldId) {
		// Whatever the base rotator already skips stays skipped, and the block-type check only
		// adds to it.
		if (super.shouldSkipReportQueryRecordKeyField(keyFieldId)) {
			
			
			return true;
		}
		
		// the key fields 30175 and 30167 are skipped as well
		return (keyFieldId.intValue() == EvFieldCatalogConsts.SF_Connection_Block_Type
				|| keyFieldId.intValue() == EvFieldCatalogConsts.SF_IPS_Block_Type);
	}

}
