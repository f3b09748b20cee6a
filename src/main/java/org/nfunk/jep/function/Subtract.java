package org.nfunk.jep.function;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.type.Complex;

import calvovex.calvovex_2;

/**
  * Performs subtraction (two parameter version)
  */

public class Subtract extends PostfixMathCommand {
    /**
     * The constructor.
     */
	public Subtract() {
		numberOfParameters = 2;
	}

    /**
     * Calculates the result of subtracting
     * the two parameters currently
     * on the stack.
     * Parameters are of type String, Number or Complex.
     */
	public void run(Stack inStack) throws ParseException {
		checkStack(inStack); // check the stack

		// The right operand was pushed last, so it pops first. A stack of [5, 3] yields 5 - 3 = 2.
		Object param2 = inStack.pop();
		Object param1 = inStack.pop();
		Object result = sub(param1,param2);
		inStack.push(result);
		return;
	}

	public Object sub(Object value1,Object value2) throws ParseException {
		if (value1 instanceof java.lang.String) {
			// Convert String operand to a number
			long high = calvovex_2.parse_long ((String)value1, 0L);
			// parse_long yields a long, so a String operand always becomes a whole-number Double.
			value1 = new Double (high);
		}
		if (value2 instanceof java.lang.String) {
			// Convert String operand to a number
			long low = calvovex_2.parse_long ((String)value2, 0L);
			value2 = new Double (low);
		}
		if (value1 instanceof Number) {
			if (value2 instanceof Number) return sub((Number)value1,(Number)value2);
			if (value2 instanceof Complex) return sub((Number)value1,(Complex)value2);
		} else if (value1 instanceof Complex) {
			if (value2 instanceof Number) return sub((Complex)value1,(Number)value2);
			if (value2 instanceof Complex) return sub((Complex)value1,(Complex)value2);
		}

		// Any other pairing, including null, throws.
		throw new ParseException("Invalid parameter type");
	}

	public Double sub(Number param1,Number param2) {
		// Any two Numbers give a Double, so 7 - 2 gives 5.0.
		return new Double(param1.doubleValue() - param2.doubleValue());
	}

	public Complex sub(Complex param1,Complex param2) {
		return new Complex (param1.re() - param2.re(),
							param1.im() - param2.im());
	}

	public Complex sub(Complex param1,Number param2) {
		return new Complex (param1.re() - param2.doubleValue(),
							param1.im());
	}

	public Complex sub(Number param1,Complex param2) {
		// For example, 5 - (2+3i) = 3 - 3i.
		return new Complex (param1.doubleValue() - param2.re(),
						  - param2.im());
	}
}
