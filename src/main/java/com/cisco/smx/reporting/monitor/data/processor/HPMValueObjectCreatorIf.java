/*
 * Creator contract: from the collection object, which gives the poll key, and the keys still
 * lacking, it returns the built value objects as HPMDataIf.
 */
package com.cisco.smx.reporting.monitor.data.processor;

import com.cisco.smx.reporting.monitor.shared.data.HPMDataIf;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;

import java.util.Collection;

/**
 * Builds the value objects of a poll, of the keys still missing, from its cached attributes.
 * The inventory names the generator class.
 */
public interface HPMValueObjectCreatorIf {

    Collection<HPMDataIf> creteValueObjects(HPMDataCollectionObj dataCollectionObj, Collection<HPMValueObjectKeys> valueObjectsKeyList);
}
