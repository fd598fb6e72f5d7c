/*
 * Checked base exception; CalcException and ExpressionException extend it, so a single catch
 * handles both.
 */
package com.garrevan.view.exception;

/**
 * 界面引擎的异常基类（表达式计算、XML配置错误）。
 */
public class CloudWindowException extends Exception {
	private static final long serialVersionUID = 1L;

	public CloudWindowException() {
		super();
	}

	public CloudWindowException(String message) {
		super(message);
	}
}
