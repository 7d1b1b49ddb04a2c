/*
 * Carries one report filter condition: a field name, its field type, an include flag, a type and
 * an operator, plus a default value and a value that are set after construction.
 * getConstraintDetails exposes it as a flat string map, and toString renders it as a JSON-style
 * string with a single item.
 */
package com.cisco.smx.ui.report.descriptor;

import java.util.HashMap;
import java.util.Map;

public class ReportConstraint {
   private String name = null;
   private String fieldType = null;
   private boolean include = false;
   private String type = null;
   private String op = null;
   private String defValue = null;
   private String value = null;

   public ReportConstraint(String name, String fieldType, boolean include, String type, String op) {
      this.name = name;
      this.fieldType = fieldType;
      this.include = include;
      this.type = type;
      this.op = op;
   }

   /**
    * The "value" entry uses defValue when it is set and falls back to value only when defValue is
    * null. The op field is not put into the map.
    */
   public Map<String, String> getConstraintDetails() {
      Map<String, String> constraintDetails = new HashMap<String, String>();
      constraintDetails.put("name", this.name);
      constraintDetails.put("field_type", fieldType);
      constraintDetails.put("include", String.valueOf(include));
      constraintDetails.put("type", type);
      if(defValue != null) {
          constraintDetails.put("value", defValue);
      } else {
          constraintDetails.put("value", value);
      }
      return constraintDetails;
   }
   
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      // Unlike getConstraintDetails, this always writes value rather than defValue. The outer "op"
      // is the fixed string ALL, not the op field, and each field is inserted as-is between
      // quotes.
      sb.append("{\"items\":[{\"include\":[\"")
      .append(include)
      .append("\"], \"type\":[\"")
      .append(type)
      .append("\"], \"name\": [\"")
      .append(name)
      .append("\"], \"value\": [\"")
      .append(getValue())
      .append("\"], \"field_type\": [\"")
      .append(fieldType)
      .append("\"]}], \"op\": \"ALL\"}");
      return sb.toString();
   }

public String getName() {
	return name;
}

public void setName(String name) {
	this.name = name;
}

public String getFieldType() {
	return fieldType;
}

public void setFieldType(String fieldType) {
	this.fieldType = fieldType;
}

public boolean isInclude() {
	return include;
}

public void setInclude(boolean include) {
	this.include = include;
}

public String getType() {
	return type;
}

public void setType(String type) {
	this.type = type;
}

public String getOp() {
	return op;
}

public void setOp(String op) {
	this.op = op;
}

public String getDefValue() {
	return defValue;
}

public void setDefValue(String defValue) {
	this.defValue = defValue;
}

public String getValue() {
	return value;
}

public void setValue(String value) {
	this.value = value;
}
   
   

}
