/*
 * JAXB-bound field type read from catalog XML: a name, a virtual flag that defaults to false, an
 * optional operator type, literal values and argument field names. Argument names are resolved to
 * numeric field IDs against an EvFieldCatalog on the first request, and the result is cached.
 */
package com.cisco.smx.eventing.event.typecatalog;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.operators.FieldOperator;
import com.cisco.smx.eventing.event.fields.operators.FieldOperatorFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLEventFieldType  implements EventFieldType  {
    private static Logger logger = LoggerFactory.getLogger(XMLEventFieldType.class);
    
    @XmlAttribute(name="name")
    public String _name;
 
    @XmlAttribute(name="virtual")
    public boolean _isVirtual = false;
    

    @XmlAttribute(name="operatorType", required=false)
    public String _operatorType;

    @XmlElement(name="value", required=false)
    private List<String> _values;

    @XmlElement(name="argumentField", required=false)
    private List<String> _argumentFields;
    
    /**
     * Not bound to XML; it is filled by the first getArgumentFieldIds call that gets past the null
     * checks.
     */
    private List<Integer> _argumentFieldIds;

    /**
     * Each call looks the operator up again through FieldOperatorFactory using the raw attribute,
     * which is null when the XML omits operatorType.
     */
    public FieldOperator getOperator(){
        return FieldOperatorFactory.getOperator(_operatorType);
    }

    public List<String> getValues(){
        return _values;
    }

    /**
     * Returns null for non-virtual fields or when no argumentField elements were given. Unknown
     * names are logged and skipped, so for names [a, b, c] with b unknown, the list holds only the
     * IDs of a and c. The first result is cached and returned afterwards, even if a different
     * catalog is passed.
     */
    public List<Integer> getArgumentFieldIds(EvFieldCatalog catalog) {
        if (!_isVirtual || _argumentFields == null) {
            return null;
        }
        if (_argumentFieldIds != null) {
            return _argumentFieldIds;
        }

        List<Integer> argumentFieldIds = new ArrayList<Integer>(_argumentFields.size());
        for (String argName : _argumentFields) {
            EvFieldDef argDef = catalog.getEvFieldDefByName(argName);
            if (argDef == null) {
               logger.error("Could not find "+argName+" in catalog for FieldType " + _name);
               continue;
            }
            argumentFieldIds.add(argDef.getId());
        }
        _argumentFieldIds = argumentFieldIds;
        return _argumentFieldIds;
    }

    @Override
    public String getName() {

	return _name;
    }

    @Override
    public boolean isVirtual() {
	return _isVirtual;
    }
   
}
