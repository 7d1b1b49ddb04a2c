/*
 * Wraps one value in the public field result, which callers read and may overwrite directly.
 */
package com.cisco.ngfw.onbox.procedures.results;

/**
 * Single-column procedure output row, yielded as "result": a count, an id, a list or a map.
 */
public class ProcedureResult {

	public Object result;

	public ProcedureResult(Object result) {
		this.result = result;
	}

}
