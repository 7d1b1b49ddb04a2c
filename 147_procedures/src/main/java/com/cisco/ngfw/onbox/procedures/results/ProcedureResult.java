package com.cisco.ngfw.onbox.procedures.results;

/**
 * Wraps one value (a list, map, number or node) as a procedure output row, yielded as "result".
 */
public class ProcedureResult {

	public Object result;
	public ProcedureResult(Object result) {
		this.result = result;
	}

}
