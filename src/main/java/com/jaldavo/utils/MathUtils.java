package com.jaldavo.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {
	/**
	 * Rounds half up to the given number of decimal digits.
	 */
	public static float roundFloat(float value,int digits) {
		return new BigDecimal(Float.toString(value)).setScale(digits, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * Fixed decimal digits, rounded half up: 12.345 with 2 gives "12.35".
	 */
	public static String dblFormat(double value,int digits) {
		return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}
}
