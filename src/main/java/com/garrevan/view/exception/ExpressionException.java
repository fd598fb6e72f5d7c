/*
 * Carries only a fixed message, so the offending value is not included.
 */
package com.garrevan.view.exception;

/**
 * 表达式中的值无法按数字解析。
 */
public class ExpressionException extends CloudWindowException {
	private static final long serialVersionUID = 1L;

	public ExpressionException() {
		super("expression error");
	}
}
