/*
 * Constrains a field of a query record to a set of allowed strings. match() compares the field's
 * display string with each value, ignoring case, and passes whether any matched to the inherited
 * shouldMatch. toLuceneQuery() builds one single-term query per value, keyed by the field id in
 * hex, and combines them with makeFinalLuceneQueryObject.
 */
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.QueryField;

import org.apache.lucene.search.Query;

public class StringConstraint extends FieldConstraint {

	private String[] values;

	public StringConstraint(long id, Inclusion included, String... values) {
		super(id, included);
		this.values = values;
	}

	@Override
	public String toString() {
		String ret = "STRING_CONSTRAINT ("+super.toString()+")";
		for(String value: values){
			ret += value.toString()+",";
		}
		ret += "}";
		return ret;
	}

	@Override
	public boolean match(QueryRecord record) {
		if (record == null) {
			return false;
		}
		QueryField field = record.getField(getFieldID());
		boolean found = false;
		if(field != null){
			String val = field.getDisplayString();
			for(String v : values){
				// The call is made on the constraint value, so a field whose display string is
				// null equals no value and leaves found false.
				if(v.equalsIgnoreCase(val)){
					found = true;
					break;
				}
			}
		}
		return shouldMatch(found);
	}

	@Override
	public Query toLuceneQuery() {
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		EvFieldDef fieldDef = catalog.getEvFieldDef((int)getFieldID());

		Query[] terms = new Query[this.values.length];
		for(int i =0; i< terms.length; i++){
			terms[i] = fieldDef.getIndexer().constructSingleTermQuery(Long.toHexString(getFieldID()), fieldDef.getType(),values[i]);
		}
		return makeFinalLuceneQueryObject(terms);
	}
}
