/*
 * Converts Chinese numerals, in everyday or formal characters, to int values. A static table maps
 * each numeral character to its digit or unit value, and digitValue reads it. parseChineseNumber
 * splits the text at the last 亿, 万, 千, 百 and 十 in turn, parses the part before each unit
 * recursively, multiplies it by that unit, then reads what remains as positional digits.
 * parseDigits does only that final positional step.
 */
package com.garrevan.base.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 中文数字转换为阿拉伯数字
 */
public class ChineseNumberUtil {

	/**
	 * The two loops below read indices 0-8 and 9-17, so each digit group must keep nine entries in
	 * this order.
	 */
	private static final Character[] CHINESE_DIGITS = {
		'一', '二', '三', '四', '五', '六', '七', '八', '九', //  1~9

		'壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖', // 10~18

		'十', '百', '千',    '拾', '佰', '仟',  '万', '亿', '零' // 19~27
	};

	private static Map<Character, Integer> CHAR_VALUE_MAP = null;

	static {
		CHAR_VALUE_MAP = new HashMap<Character, Integer>(40, 0.85f);

		for (int i = 0; i < 9; i++) {
			CHAR_VALUE_MAP.put(CHINESE_DIGITS[i], i + 1);
		}

		for (int i = 9; i < 18; i++) {
			// i - 8 maps index 9 to 1 and index 17 to 9.
			CHAR_VALUE_MAP.put(CHINESE_DIGITS[i], i - 8);
		}

		CHAR_VALUE_MAP.put('零', 0);
		CHAR_VALUE_MAP.put('两', 2);

		// 设置10对应的大写和小写数字
		CHAR_VALUE_MAP.put('十', 10);
		CHAR_VALUE_MAP.put('拾', 10);

		// 设置100对应的大写和小写数字
		CHAR_VALUE_MAP.put('百', 100);
		CHAR_VALUE_MAP.put('佰', 100);

		// 设置1000对应的大写和小写数字
		CHAR_VALUE_MAP.put('千', 1000);
		CHAR_VALUE_MAP.put('仟', 1000);

		// 设置10000对应的数字
		CHAR_VALUE_MAP.put('万', 10000);
		// 设置100000000对应的数字
		CHAR_VALUE_MAP.put('亿', 100000000);

	}

	public static int digitValue(char ch) {
		Integer digit = CHAR_VALUE_MAP.get(ch);
		// Returns -1 for any character not in the table.
		return digit == null ? -1 : digit;
	}

	public static Integer parseChineseNumber(String chineseChar, boolean allowUpper) {
		Integer number = null;

		if (chineseChar == null) {
			return number;
		}

		String handledChar = chineseChar.trim();
		//单字符
		if (handledChar.length() == 1) {
			int singleNumber = digitValue(handledChar.charAt(0));
			// A lone character returns its table value, so 万 gives 10000 and 零 gives 0; a
			// character not in the table gives null.
			return singleNumber != -1 ? singleNumber : null;
		}

		// Formal unit characters are rewritten to the everyday ones that the unit searches below
		// look for. 零 becomes a space, which the trim before the digit loop removes. For example,
		// 一百零五 becomes 一百 五, which parses to 100 + 5 = 105.
		if (allowUpper) { // 大写数字转为小写
			handledChar = ("" + handledChar)
							.replace('佰', '百')
							.replace('仟', '千')
							.replace('拾', '十')
							.replace('零', ' ');
		}

		number = 0;
		int times = handledChar.lastIndexOf('亿');
		if (times > -1) {
			// A single character after the unit counts one place lower. In 三亿五, 三 gives 300000000
			// and the trailing 五 gives 5 × 10000000, for a total of 350000000.
			number += parseChineseNumber(handledChar.substring(0, times), false) * 100000000;
			handledChar = times < handledChar.length() - 1 ? handledChar.substring(times + 1, handledChar.length()) : "";
			if (handledChar.length() == 1) {
				int singleNumber = digitValue(handledChar.charAt(0));
				if (singleNumber <= 10) {
					number +=  singleNumber* 10000000;
				}
				handledChar = ""; //直接赋值空
			}
		}

		times = handledChar.lastIndexOf('万');
		if (times > -1) {
			number += parseChineseNumber(handledChar.substring(0, times), false) * 10000;
			handledChar = times < handledChar.length() - 1 ? handledChar.substring(times + 1, handledChar.length()) : "";
			if (handledChar.length() == 1) {
				int singleNumber = digitValue(handledChar.charAt(0));
				if (singleNumber <= 10) {
					number +=  singleNumber* 1000;
				}
				handledChar = ""; //直接赋值空
			}
		}

		times = handledChar.lastIndexOf('千');
		if (times > -1) {
			number += parseChineseNumber(handledChar.substring(0, times), false) * 1000;
			handledChar = times < handledChar.length() - 1 ? handledChar.substring(times + 1, handledChar.length()) : "";
			if (handledChar.length() == 1) {
				int singleNumber = digitValue(handledChar.charAt(0));
				if (singleNumber <= 10) {
					number +=  singleNumber* 100;
				}
				handledChar = ""; //直接赋值空
			}
		}

		times = handledChar.lastIndexOf('百');
		if (times > -1) {
			number += parseChineseNumber(handledChar.substring(0, times), false) * 100;
			handledChar = times < handledChar.length() - 1 ? handledChar.substring(times + 1, handledChar.length()) : "";
			if (handledChar.length() == 1) {
				int singleNumber = digitValue(handledChar.charAt(0));
				if (singleNumber <= 10) {
					number +=  singleNumber* 10;
				}
				handledChar = ""; //直接赋值空
			}
		}

		times = handledChar.lastIndexOf('十');
		if (times > -1) {
			// In 十五, 十 sits at index 0, so 10 is added directly and the remaining 五 adds 5, giving
			// 15.
			if (times == 0) { //十前无数字则增加10
				number +=  10;
			} else {
				number += parseChineseNumber(handledChar.substring(0, times), false) * 10;
			}
			handledChar = times < handledChar.length() - 1 ? handledChar.substring(times + 1, handledChar.length()) : "";
		}

		handledChar = handledChar.trim();
		for (int i = 0; i < handledChar.length(); i++) {
			// Each leftover character is weighted by its place from the right. In 三百二十五, 百 gives
			// 300, then 十 with prefix 二 gives 20, and the leftover 五 gives 5, for 325.
			number = (int) (number + digitValue(handledChar.charAt(i)) * Math.pow(10, handledChar.length() - i - 1));
		}

		// A total of zero comes back as null, the same as input that does not parse.
		return number == 0 ? null : number;
	}
	
	// 数字碎片转换
	public static int parseDigits(String chineseChar) {
		String handledChar = chineseChar.trim();
		int number = 0;
		for (int i = 0; i < handledChar.length(); i++) {
			// Positional only, with no unit handling: 一九 gives 1 × 10 + 9 = 19.
			number += digitValue(handledChar.charAt(i)) * Math.pow(10, handledChar.length() - i - 1);
		}
		return number;
	}

}
