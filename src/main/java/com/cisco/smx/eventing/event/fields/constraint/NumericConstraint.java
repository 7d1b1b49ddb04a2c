/*
 * Constrains a numeric field of a query record to one or more NumericRange values, both for
 * matching records in memory and for building a Lucene query. match() casts the field to
 * NumericField and reads it as a long, or as a float for a float field. It stops at the first
 * range that contains the value, and the inherited shouldMatch then applies the inclusion setting.
 * toLuceneQuery() turns every range, single value or not, into a range query keyed by the field id
 * in hex, with each end's inclusiveness taken from the range's operator.
 */
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.FloatEvField;
import com.cisco.smx.eventing.event.fields.NumericField;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumericConstraint extends FieldConstraint {

    private static Logger logger = LoggerFactory.getLogger(NumericConstraint.class);
	private NumericRange[] ranges;
	EvFieldDef.EvFieldType _type;

	public NumericConstraint(long fieldID, Inclusion included, Number value, EvFieldDef.EvFieldType type) {
		super(fieldID, included);
		this.ranges = new NumericRange[1];
		this.ranges[0] = NumericRange.allocateRange(value);
		_type = type;		
	}
	
	public NumericConstraint(long fieldID, Inclusion included, Number lowValue, Number highValue){
		super(fieldID, included);
		this.ranges = new NumericRange[1];
		this.ranges[0] = NumericRange.allocateRange(lowValue,
				highValue);
	}

	public NumericConstraint(long fieldID, Inclusion included,
			NumericRange... values) {
		super(fieldID, included);
		this.ranges = values;
	}

	public String toString() {
		String ret = "NUMERIC_CONSTRAINT ("+super.toString()+")";
		for(NumericRange range:ranges){
			ret += range.toString()+",";
		}
		ret +="}";
		return ret;
	}

	public boolean match(QueryRecord record) {
		if (record == null) {
			return false;
		}
		NumericField nf = null;
		try{
			// A non-numeric field fails the cast; this is logged and gives false without
			// consulting shouldMatch.
			nf = (NumericField)record.getField(getFieldID());
		}catch(ClassCastException e){
            logger.error("non numeric field, in match function " + getFieldID());
			return false;
		}
		
		boolean found = false;
		if(nf != null){
			// A float field is read as a float, so contains() compares it with the bounds as floats;
			// other fields are read as longs.
			Number val = nf.getLongValue();
			if (nf instanceof FloatEvField) {
				val = ((FloatEvField) nf).getFloatValue();
			}
			for(NumericRange r : ranges){
				if(r.contains(val)){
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
		Query qs[] = new Query[ranges.length];
		for(int i=0 ;i < ranges.length;i++){
			NumericRange r = ranges[i];
			// A single value becomes a range with equal ends, e.g. 5 gives bounds 5..5, both
			// inclusive.
			qs[i] = fieldDef.getIndexer().constructRangeQuery(Long.toHexString(getFieldID()), fieldDef.getType(), r.getLow(), r.getHigh(), r.includeLow(), r.includeHigh());
		}
		return makeFinalLuceneQueryObject(qs);
	}
}
