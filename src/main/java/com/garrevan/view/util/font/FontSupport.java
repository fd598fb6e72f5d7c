/*
 * Contract for widgets whose font can be switched at runtime by file name.
 */
package com.garrevan.view.util.font;

/**
 * 可以指定字体文件(assets/fonts/下)的文字控件。
 */
public interface FontSupport {

	void setFont(String pathName);
}
