/*
 * Carries the expression that failed, prefixed with "calculate error: ", in its message.
 */
package com.garrevan.view.exception;

/**
 * 无法计算的运算，如除数为0。
 */
public class CalcException extends CloudWindowException {
	private static final long serialVersionUID = 1L;

	public CalcException(String expression) {
		super("calculate error: " + expression);
	}
}
