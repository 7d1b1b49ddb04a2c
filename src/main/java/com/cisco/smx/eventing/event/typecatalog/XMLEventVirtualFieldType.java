/*
 * Holds one virtual-field definition that JAXB unmarshals from a VirtualFieldType element: its
 * name, the operator and condition class names, value strings and argument field names. Operator
 * and condition objects are fetched from their factories by name on each request, while argument
 * names are resolved to field-definition IDs once and cached. Instances sort by name, which sets
 * their order in the catalog's priority queue.
 */
package com.cisco.smx.eventing.event.typecatalog;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.conditions.ConditionMatcher;
import com.cisco.smx.eventing.event.fields.conditions.ConditionMatcherFactory;
import com.cisco.smx.eventing.event.fields.operators.FieldOperator;
import com.cisco.smx.eventing.event.fields.operators.FieldOperatorFactory;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLEventVirtualFieldType implements
		Comparable<XMLEventVirtualFieldType>, EventVirtualFieldType {

	private static Logger logger = LoggerFactory
			.getLogger(XMLEventVirtualFieldType.class);

	@XmlAttribute(name = "name")
	public String _name;

	@XmlAttribute(name = "operatorType", required = false)
	public String _operatorType;

	@XmlAttribute(name = "type", required = false)
	public String _type;

	@XmlAttribute(name = "conditionClass", required = false)
	public String _conditionClass;

	@XmlElement(name = "conditionField", required = false)
	private List<String> _conditionFields;

	@XmlElement(name = "value", required = false)
	private List<String> _values;

	@XmlElement(name = "argumentField", required = false)
	private List<String> _argumentFields;
	/**
	 * Cache for getArgumentFieldIds; null until the first call that finds argument names.
	 */
	private List<Integer> _argumentFieldIds;

	/**
	 * When false, getReverseTranslator yields null instead of asking the operator.
	 */
	@XmlElement(defaultValue = "true")
	private boolean _reverseTranslate = true; 

	@Override
	public ReverseFieldTranslator getReverseTranslator() {
		if (!_reverseTranslate) {
			return null;
		}
		return getOperator().getReverseFieldTranslator(_values);
	}

	@Override
	public FieldOperator getOperator() {
		return FieldOperatorFactory.getOperator(_operatorType);
	}

	@Override
	public boolean isCommon() {
		// Matches a type attribute of "common" in any letter case; a missing attribute means not
		// common.
		return _type != null && _type.equalsIgnoreCase("common");
	}

	@Override
	public List<String> getValues() {
		return _values;
	}

	@Override
	public List<String> getConditionFields() {
		return _conditionFields;
	}

	public boolean hasCondition() {
		return _conditionClass != null;
	}

	@Override
	public ConditionMatcher getConditionClass() {
		ConditionMatcher cc = hasCondition() ? ConditionMatcherFactory
				.getInstance().getConditionMatcher(_conditionClass) : null;
		return cc;
	}

	/**
	 * Resolves each argument name through the given catalog, in order, and caches the list on the
	 * first call; later calls return the cache no matter which catalog is passed. Names not found
	 * are logged and dropped, so names [a, x, b] with x unknown give only the IDs of a and b.
	 * Returns null when no argumentField elements were given.
	 */
	@Override
	public List<Integer> getArgumentFieldIds(EvFieldCatalog catalog) {
		if (_argumentFields == null) {
			return null;
		} else if (_argumentFieldIds != null) {
			return _argumentFieldIds;
		}
		List<Integer> argumentFieldIds = new ArrayList<Integer>(
				_argumentFields.size());
		for (String argName : _argumentFields) {
			EvFieldDef argDef = catalog.getEvFieldDefByName(argName);
			if (argDef == null) {
				logger.error("Could not find " + argName
						+ " in catalog for FieldType " + _name);
				continue;
			}
			argumentFieldIds.add(argDef.getId());
		}
		_argumentFieldIds = argumentFieldIds;
		return _argumentFieldIds;
	}

	@Override
	public List<String> getArgumentFieldNames() {
		return _argumentFields;
	}

	@Override
	public String getName() {
		return _name;
	}

	/**
	 * Orders by name alone, so two definitions with the same name compare as equal.
	 */
	@Override
	public int compareTo(XMLEventVirtualFieldType type) {
		return getName().compareTo(type.getName());
	}
}
