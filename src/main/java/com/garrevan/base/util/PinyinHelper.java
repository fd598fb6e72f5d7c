package com.garrevan.base.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits a text into tokens, one a character: a Chinese character becomes a PINYIN token whose
 * target is its pinyin (plain ASCII, lowercase), any other character a LATIN token.
 */
public class PinyinHelper {

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;

		public int type;
		public String source;
		public String target;

		Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private static PinyinHelper instance;
	private final Transliterator toPinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");

	public static synchronized PinyinHelper getInstance() {
		if (instance == null) {
			instance = new PinyinHelper();
		}
		return instance;
	}

	public ArrayList<Token> getTokens(String text) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (text == null) {
			return tokens;
		}
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			String ch = new String(Character.toChars(cp));
			if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
				tokens.add(new Token(Token.PINYIN, ch, toPinyin.transliterate(ch)));
			} else {
				tokens.add(new Token(Token.LATIN, ch, ch));
			}
			i += Character.charCount(cp);
		}
		return tokens;
	}
}
