/*
 * Appends a value already held in the parser block to a vector kept in another object slot,
 * creating and storing that vector on first use. It reads no token, consumes nothing and always
 * returns true.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

import java.util.Vector;

public class ExpectMoveToVector implements ExpectToken {

	int whatIsIt;
	int whereIsIt;
	int whereToMove;

	public ExpectMoveToVector(int whatIsIt, int whereIsIt, int whereToMove) {
		this.whatIsIt     = whatIsIt;
		this.whereIsIt    = whereIsIt;
		this.whereToMove  = whereToMove;
	}

	@Override
	public boolean accept(ParserBlock csb) {
		// The vector lives in object slot whereToMove, so later accepts keep appending to the same
		// list until that slot is replaced.
		Vector holder = (Vector) csb.getObject(whereToMove);
		if (holder == null) {
			holder = new Vector();
			csb.setObject(whereToMove, holder);
		}
		// 0: int value, 1: string value, 3: stored object
		switch (whatIsIt) {
		// A whatIsIt value other than 0, 1 or 3 still creates the vector but adds nothing to it.
		case 0:
			// The int is boxed because a Vector holds objects.
			holder.addElement(new Integer(csb.getIntValue(whereIsIt)));
			break;
		case 1:
			holder.addElement(csb.getStringValue(whereIsIt));
			break;
		case 3:
			holder.addElement(csb.getObject(whereIsIt));
			break;
		}
		return true;
	}
}
