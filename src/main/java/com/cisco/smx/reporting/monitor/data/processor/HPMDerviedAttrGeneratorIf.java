/*
 * Generator contract: given the poll key prefix and the derived keys still missing, it returns
 * derived attributes by key.
 */
package com.cisco.smx.reporting.monitor.data.processor;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * Works out the complex derived attributes of a poll from the attributes already cached under
 * its poll key. The inventory names the generator class.
 */
public interface HPMDerviedAttrGeneratorIf {

    HashMap<String, Serializable> generateDerivedAttrs(String cacheKeyPrefix, Collection<String> remainingDerAttrkeyList);
}
