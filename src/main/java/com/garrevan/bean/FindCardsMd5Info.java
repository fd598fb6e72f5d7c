package com.garrevan.bean;

/**
 * MD5 of the cards package of the "find" page on the server.
 */
public class FindCardsMd5Info {
	private String md5;

	public String getMd5() {
		return md5;
	}
}
