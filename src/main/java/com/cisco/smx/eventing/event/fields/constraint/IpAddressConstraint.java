/*
 * Constrains an IP address field of a query record to one or more IpRange values, either by
 * testing a record in memory or by building a Lucene query. match() reads the field's raw address
 * bytes and checks each range in turn until one contains them, then hands that result to the
 * inherited shouldMatch, which applies the inclusion setting. toLuceneQuery() looks up the field
 * definition in the catalog and turns each range into a range or single-term query keyed by the
 * field id in hex. It then combines them through the inherited makeFinalLuceneQueryObject.
 */
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;

import java.net.InetAddress;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpAddressConstraint extends FieldConstraint {

    private static Logger logger = LoggerFactory.getLogger(IpAddressConstraint.class);
	private IpRange[] _ranges;

	/**
	 * Single-address constraint: start and end are equal, so isRange() is false and toLuceneQuery
	 * emits a single-term query.
	 */
	public IpAddressConstraint(long id, Inclusion included, InetAddress addr){
		super(id, included);
		this._ranges = new IpRange[1];
		this._ranges[0] = IpRange.allocateRange(addr, addr);
		
	}
	
    public IpAddressConstraint(long id, Inclusion included, byte[] bytes) {
        super(id, included);
        try {
            InetAddress addr = InetAddress.getByAddress(bytes);
            this._ranges = new IpRange[1];
            this._ranges[0] = IpRange.allocateRange(addr, addr);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }

	public IpAddressConstraint(long id, Inclusion included, IpRange... ranges) {
		super(id, included);
		_ranges = ranges;
	}

	@Override
	public String toString() {
		String ret = "IPADDR_CONSTRAINT {(" + super.toString() + ")";
		for(IpRange range: _ranges){
			ret += range.toString() + ",";
		}
		ret += "}";
		return ret;
	}
	
	@Override
	public boolean match(QueryRecord record) {
		if (record == null) {
			return false;
		}
		IpAddressEvField ipField = null;
		try{
			// A field of another type makes the cast fail; this is logged and the record does not
			// match, without consulting shouldMatch.
			ipField = (IpAddressEvField)record.getField(getFieldID());
		}catch(ClassCastException e){
            logger.error("non IpAddress field, in match function " + getFieldID());
			return false;
		}
		
		boolean found = false;
		// When the field is missing, found stays false and the outcome rests only on how
		// shouldMatch treats a not-found value.
		if(ipField != null){
            byte[] val = ((IpAddressEvField) record
                    .getField(getFieldID())).getBytes();
			for(IpRange r : _ranges){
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
        EvFieldDef fieldDef = catalog.getEvFieldDef((int) getFieldID());
		Query[] qs = new Query[_ranges.length];
        for (int i = 0; i < _ranges.length; i++) {
            IpRange range = _ranges[i];
            // Bounds are passed as address bytes; for a one-sided range built from GT or LT,
            // includeLow or includeHigh marks that end as excluded.
            if(range.isRange()){
            	qs[i] = fieldDef.getIndexer().constructRangeQuery(Long.toHexString(getFieldID()),fieldDef.getType(), 
            	        range.getStartAsInet().getAddress(), range.getEndAsInet().getAddress(), 
            	        range.includeLow(), range.includeHigh());
            } else {
                qs[i] = fieldDef.getIndexer().constructSingleTermQuery(Long.toHexString(getFieldID()),fieldDef.getType(), range.getStartAsInet().getAddress());
            }
        }
        return makeFinalLuceneQueryObject(qs);
	}
}
