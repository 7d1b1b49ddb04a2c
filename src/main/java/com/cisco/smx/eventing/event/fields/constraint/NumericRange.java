/*
 * Describes a closed numeric span or a one-sided bound and tests values against it. The operator
 * factory turns LT/LTE into a span from the type's minimum up to the value, and GT/GTE into one
 * from the value up to the type's maximum, so query builders always receive two finite ends. Other
 * operators give a single value. contains() picks an int, float or long comparison from the
 * candidate's runtime type, and the bounds are converted to that same type before the comparison
 * the operator selects.
 */
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.event.fields.constraint.FieldConstraint.Operator;

public class NumericRange {

	private Number mLow;
	private Number mHigh;
	private Operator op;

    public static NumericRange allocateRange(Number value, Operator op) {
        NumericRange range;
        switch (op) {
            case LT:
            case LTE:
                // Example: LT with Integer 10 gives low Integer.MIN_VALUE, high 10 and op LT;
                // contains(9) is true and contains(10) false.
                range = new NumericRange(NumericRange.getMinValue(value), value);
                range.setOp(op);
                return range;
            case GT:
            case GTE:
                range = new NumericRange(value, NumericRange.getMaxValue(value));
                range.setOp(op);
                return range;
            default:
                return new NumericRange(value);
        }
    }

    public static NumericRange allocateRange(Number value) {
		return new NumericRange(value);
	}

	public static NumericRange allocateRange(Number low, Number high) {
		return new NumericRange(low, high);
	}

	private NumericRange(Number value) {
		mLow = value;
		mHigh = value;
        op = Operator.RNG;
	}

	private NumericRange(Number low, Number high) {
		mLow = low;
		mHigh = high;
        op = Operator.RNG;
	}

    public boolean contains(Number value) {
        // Short and Double fall into the long branch, so a Double 2.7 is truncated to 2 before
        // comparing.
        if (value instanceof Byte || value instanceof Integer) {
            return compareValue(value.intValue());
        } else if (value instanceof Float) {
            return compareValue(value.floatValue());
        } else {
            return compareValue(value.longValue());
        }
    }

	public Number getLow(){
		return mLow;
	}
	
	public Number getHigh(){
		return mHigh;
	}

    public void setOp(Operator op) {
        this.op = op;
    }

    public Operator getOp() {
        return op;
    }

	/**
	 * Only GT excludes the low end and only LT the high end; RNG, LTE and GTE report both ends
	 * inclusive.
	 */
	public boolean includeLow(){
        return !op.equals(Operator.GT);
    }
	public boolean includeHigh(){
        return !op.equals(Operator.LT);
    }

    /**
     * Byte and Integer share the int limits because contains() compares both as ints; every other
     * non-float type gets the long limits.
     */
    private static Number getMinValue(Number value) {
        if (value instanceof Integer || value instanceof Byte) {
            return Integer.MIN_VALUE;
        } else if (value instanceof Float) {
            // Float.MIN_VALUE is the smallest positive float, not the lowest one
            return -Float.MAX_VALUE;
        } else {
            return Long.MIN_VALUE;
        }
    }

    private static Number getMaxValue(Number value) {
        if (value instanceof Integer || value instanceof Byte) {
            return Integer.MAX_VALUE;
        } else if (value instanceof Float) {
            return Float.MAX_VALUE;
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The three compareValue overloads share one rule: LT/LTE test only mHigh, GT/GTE only mLow,
     * and any other operator tests both ends inclusively.
     */
    private boolean compareValue(int intValue) {
        switch (op) {
            case LT:
                return intValue < mHigh.intValue();
            case LTE:
                return intValue <= mHigh.intValue();
            case GT:
                return intValue > mLow.intValue();
            case GTE:
                return intValue >= mLow.intValue();
            default:
                return (intValue >= mLow.intValue() && intValue <= mHigh.intValue());
        }
    }

    private boolean compareValue(long intValue) {
        switch (op) {
            case LT:
                return intValue < mHigh.longValue();
            case LTE:
                return intValue <= mHigh.longValue();
            case GT:
                return intValue > mLow.longValue();
            case GTE:
                return intValue >= mLow.longValue();
            default:
                return (intValue >= mLow.longValue() && intValue <= mHigh.longValue());
        }
    }

    private boolean compareValue(float intValue) {
        switch (op) {
            case LT:
                return intValue < mHigh.floatValue();
            case LTE:
                return intValue <= mHigh.floatValue();
            case GT:
                return intValue > mLow.floatValue();
            case GTE:
                return intValue >= mLow.floatValue();
            default:
                return (intValue >= mLow.floatValue() && intValue <= mHigh.floatValue());
        }
    }

    /**
     * Float bounds are compared as floats, all others after conversion to long; e.g. Integer 3..3
     * gives false, Integer 3..7 true.
     */
    public boolean isRange() {
        if (mLow instanceof Float)
            return mLow.floatValue() != mHigh.floatValue();
        return mLow.longValue() != mHigh.longValue();
    }

    @Override
    public String toString() {
        return "(" + mLow + "-" + mHigh + ")";
	}
}
