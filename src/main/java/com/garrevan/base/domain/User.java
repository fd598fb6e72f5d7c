/*
 * Holds the logged-in account as the rest of the app loads and saves it. The two-argument
 * constructor fills only loginName and password, which is all canLogin needs, while uid, API key
 * and profile fields are set afterwards through the setters.
 */
package com.garrevan.base.domain;

import android.text.TextUtils;

import com.ixritec.machtalk.util.export.Constant;

/**
 * The logged-in user as the app keeps it (database table USER, preferences).
 */
public class User {
	private String uid;
	private String username;
	private String nickname;
	private String telephone;
	private String password;
	private String subscribe;
	private String avatar;
	private String email;
	private String extend;
	private String APIkey;
	private String loginName;
	/**
	 * Login channel from the SDK's USER_LOGIN_TYPE enum; null until setType is called.
	 */
	private Constant.USER_LOGIN_TYPE type;

	/**
	 * Leaves every field null, for filling through the setters.
	 */
	public User() {
	}

	public User(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
	}

	/** Both the login name and the password are known. */
	public boolean canLogin() {
		// TextUtils.isEmpty treats null and zero-length strings alike, so a User from the
		// no-argument constructor, or with either value empty, cannot log in; whitespace-only
		// values still pass.
		return !TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(password);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getAPIkey() {
		return APIkey;
	}

	public void setAPIkey(String APIkey) {
		this.APIkey = APIkey;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setType(Constant.USER_LOGIN_TYPE type) {
		this.type = type;
	}
}
