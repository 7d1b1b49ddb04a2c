/*
 * Base for constraints on one field identified by a stored id, with an include or exclude flag.
 * Subclasses test records in match and produce Lucene queries in toLuceneQuery. The shared helpers
 * apply the inclusion flag, so EXCLUDE inverts both in-memory matching and the final query.
 */
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.QueryField;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Represents base class for describing queries.
 *
 */
public abstract class FieldConstraint
{
	public enum Operator
	{
		LT("<"), GT(">"), LTE("<="), GTE(">="), RNG("-"), NOOPR("");

		private String operator;

		private Operator(String operator)
		{
			setOperator(operator);
		}

		/**
		 * Enum constants are single shared instances, so changing an operator's text affects every
		 * reader, including the prefix checks in ConstraintDescriptor.
		 */
		public void setOperator(String operator)
		{
			this.operator = operator;
		}

		public String getOperator()
		{
			return this.operator;
		}
	};

	public enum Inclusion
	{
		INCLUDE, EXCLUDE
	};

	protected FieldConstraint(long fieldID, Inclusion included)
	{
		_fieldID = fieldID;
		_included = included;
	}

	public abstract boolean match(QueryRecord record);

	public abstract Query toLuceneQuery();

	public String toString()
	{
		return "Field = " + EvFieldCatalog.getInstance().getEvFieldDef((int) _fieldID);
	}

	public long getFieldID()
	{
		return _fieldID;
	}

	/**
	 * Returns found for INCLUDE and its negation for EXCLUDE.
	 */
	protected boolean shouldMatch(boolean found)
	{
		if (_included == Inclusion.INCLUDE && found)
			return true;
		if (_included == Inclusion.EXCLUDE && !found)
			return true;
		return false;
	}

	/**
	 * Several queries are OR-ed together as SHOULD clauses, while a single query is used as it is.
	 * EXCLUDE wraps the result with a MatchAllDocsQuery MUST clause, because in Lucene a
	 * BooleanQuery holding only a MUST_NOT clause matches no documents.
	 */
	protected Query makeFinalLuceneQueryObject(Query[] qs)
	{
		Object o = null;
		if (qs.length == 1)
		{
			o = qs[0];
		}
		else
		{
			BooleanQuery bq = new BooleanQuery();
			for (int i = 0; i < qs.length; i++)
				bq.add(qs[i], BooleanClause.Occur.SHOULD);
			o = bq;
		}
		if (_included == Inclusion.EXCLUDE)
		{
			BooleanQuery bq = new BooleanQuery();
			bq.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
			bq.add((Query) o, BooleanClause.Occur.MUST_NOT);
			o = bq;
		}
		return (Query) o;
	}

	public boolean isIndexed()
	{
		// Catalog fields use their definition's indexed flag, keys always count as indexed, and
		// any other id type does not.
		QueryField.Type fieldType = QueryField.Type.getTypeFromId(_fieldID);
		switch (fieldType)
		{
		case EVENT_CATALOG_FIELD:
			EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDef((int) _fieldID);
			return def.isIndexedField();
		case KEY:
			return true;
		default:
			return false;
		}
	}

	private long _fieldID;
	private Inclusion _included;
}
